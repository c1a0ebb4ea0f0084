/*
 * Wraps a single BillingClient, built in the constructor with this object as its purchase
 * listener, and reports through one BillingUpdatesListener. Each public request (purchase flow,
 * product-details query, acknowledge, purchase queries) is packed into a Runnable and given to
 * executeServiceRequest. That method runs it at once while mIsServiceConnected is true, and
 * otherwise hands it to startServiceConnection to run after a successful setup. Purchase-flow
 * results come back through onPurchasesUpdated, purchase queries answer through anonymous
 * PurchasesResponseListeners, and details and acknowledge results go to caller-supplied listeners.
 * The two convert methods build log text, and destroy ends the connection.
 */
package com.albetor.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.albetor.somtodo.util.SomLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Owns the Play Billing connection of one Activity. Every request waits for the connection
 * (reconnecting when it was lost), and every purchase list, whether from a purchase flow or a
 * query, goes to BillingUpdatesListener.onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Told when the first connection is set up and whenever a purchase list arrives.
     */
    public interface BillingUpdatesListener {
        /**
         * Called only by the Runnable that the constructor hands to its first
         * startServiceConnection, so it fires once, and only if that setup returns OK; later
         * reconnects made by executeServiceRequest never call it.
         */
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingResponseCode int result);

        /**
         * Receives an empty list for a cancelled or failed flow, the subscription-then-in-app list
         * from queryPurchases(), or one product type's list from queryPurchasesSubs or
         * queryPurchasesInapp.
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Not final because destroy sets it to null; no request may be made after destroy.
     */
    private BillingClient mBillingClient;
    /**
     * False until a setup answers OK, and false again after a disconnect; executeServiceRequest
     * reads it to choose between running a request directly and reconnecting first. A failed setup
     * leaves it false.
     */
    private boolean mIsServiceConnected;
    /** -1 until the first setup answers; BillingUtils treats -1 as "billing not ready". */
    private int mBillingClientResponseCode = -1;

    /**
     * Builds the client with this object as the purchase-flow listener and pending purchases
     * enabled, then starts connecting immediately, so a new manager begins billing setup as soon
     * as it is constructed.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // If this first setup fails, the listener is never told; only mBillingClientResponseCode
        // records the failure code.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Answer of a purchase flow. A cancelled or failed flow has no purchases; it is passed on as
     * an empty list, which lets BillingUtils close its progress dialog.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        SomLog.d(TAG, "onPurchasesUpdated >> responseCode: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            // The listener cannot tell a cancel from an error, since the response code is only
            // logged.
            mBillingUpdatesListener.onPurchasesUpdated(new ArrayList<Purchase>());
        }
    }

    /**
     * The outcome is not returned here: it reaches onPurchasesUpdated through the
     * PurchasesUpdatedListener set in the constructor.
     */
    public void initiatePurchaseFlow(final ProductDetails productDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.ProductDetailsParams.Builder params =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails);
                // Subscriptions are bought through an offer; the first offer is the base plan.
                List<ProductDetails.SubscriptionOfferDetails> offers =
                        productDetails.getSubscriptionOfferDetails();
                // In-app products have no subscription offers, so the list is null and the flow is
                // launched without an offer token.
                if (offers != null && !offers.isEmpty()) {
                    params.setOfferToken(offers.get(0).getOfferToken());
                }
                List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
                list.add(params.build());
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(list)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, flowParams);
            }
        });
    }

    /**
     * Results go straight to the given listener, not to BillingUpdatesListener.
     */
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList,
                                         final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(params, listener);
            }
        });
    }

    /**
     * The acknowledge result likewise goes only to the given listener.
     */
    public void acknowledgePurchase(final String purchaseToken,
                                    final AcknowledgePurchaseResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, listener);
            }
        });
    }

    /**
     * Subscriptions and in-app products together, reported as one list.
     */
    public void queryPurchases() {
        // The in-app query starts only inside the subscription callback, so both lists exist when
        // they are joined; for example, 1 subscription and 2 in-app purchases give a 3-element
        // list with the subscription first. If either query fails, only a warning is logged and
        // the listener hears nothing.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(newQueryPurchasesParams(BillingClient.ProductType.SUBS),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult subsResult,
                                                                 @NonNull final List<Purchase> subs) {
                                if (subsResult.getResponseCode() != BillingResponseCode.OK) {
                                    SomLog.w(TAG, "queryPurchases >> subs responseCode: " + subsResult.getResponseCode());
                                    return;
                                }
                                mBillingClient.queryPurchasesAsync(newQueryPurchasesParams(BillingClient.ProductType.INAPP),
                                        new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(@NonNull BillingResult inappResult,
                                                                                 @NonNull List<Purchase> inapps) {
                                                if (inappResult.getResponseCode() != BillingResponseCode.OK) {
                                                    SomLog.w(TAG, "queryPurchases >> inapp responseCode: " + inappResult.getResponseCode());
                                                    return;
                                                }
                                                // Copying into a new list appends the in-app
                                                // purchases without adding to the library's subs
                                                // list.
                                                List<Purchase> all = new ArrayList<>(subs);
                                                all.addAll(inapps);
                                                mBillingUpdatesListener.onPurchasesUpdated(all);
                                            }
                                        });
                            }
                        });
            }
        });
    }

    public void queryPurchasesSubs() {
        queryPurchases(BillingClient.ProductType.SUBS);
    }

    public void queryPurchasesInapp() {
        queryPurchases(BillingClient.ProductType.INAPP);
    }

    /**
     * A failed query reports nothing, so a pending BillingUtils listener keeps waiting.
     */
    private void queryPurchases(final String productType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(newQueryPurchasesParams(productType),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<Purchase> purchases) {
                                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                    SomLog.w(TAG, "queryPurchases[" + productType + "] >> responseCode: " + billingResult.getResponseCode());
                                    return;
                                }
                                mBillingUpdatesListener.onPurchasesUpdated(purchases);
                            }
                        });
            }
        });
    }

    private static QueryPurchasesParams newQueryPurchasesParams(String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    /**
     * On the first connection this is still -1 while onBillingClientSetupFinished runs, because
     * the code is stored only after the success Runnable has run.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Every call registers a fresh state listener; a disconnect only clears the flag and does not
     * reconnect, so reconnection waits for the next executeServiceRequest.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                SomLog.d(TAG, "onBillingSetupFinished >> responseCode: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored for every outcome, OK or not, and overwritten by each later reconnect.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * A Runnable passed while disconnected runs only if the reconnect answers OK; on any other
     * code it is dropped without retry or callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    public String convertPrintPurchaseList(List<Purchase> purchases) {
        StringBuilder sb = new StringBuilder();
        // For two purchases the text is "Purchases (2)" followed by each item on new lines,
        // indented two spaces.
        sb.append("Purchases (").append(purchases.size()).append(")");
        for (Purchase purchase : purchases) {
            sb.append("\n").append(convertPrintPurchaseItem(purchase, true));
        }
        return sb.toString();
    }

    /**
     * One purchase as readable lines for the log. isListItem indents the lines under a list
     * heading.
     */
    public String convertPrintPurchaseItem(Purchase purchase, boolean isListItem) {
        String indent = isListItem ? "  " : "";
        // A new formatter per call; Locale.US keeps the digits ASCII, and the purchase's epoch
        // milliseconds are shown in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("- products: ").append(purchase.getSkus()).append("\n");
        sb.append(indent).append("- orderId: ").append(purchase.getOrderId()).append("\n");
        sb.append(indent).append("- purchaseTime: ").append(format.format(new Date(purchase.getPurchaseTime()))).append("\n");
        sb.append(indent).append("- purchaseState: ").append(purchase.getPurchaseState()).append("\n");
        sb.append(indent).append("- purchaseToken: ").append(purchase.getPurchaseToken());
        return sb.toString();
    }

    public void destroy() {
        SomLog.d(TAG, "Destroying the manager.");
        // Only a ready client is ended and dropped; if it is not ready, the reference is kept as
        // is.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
