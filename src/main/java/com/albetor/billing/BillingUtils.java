/*
 * Wraps a BillingManager to sell subscriptions: it looks up product details, launches the purchase
 * flow, reports the purchase to a server through a loader, then acknowledges it with the billing
 * client. Every purchase query answers through the single onPurchasesUpdated callback, so the
 * answer is routed by which one-shot listener field is set at that moment: the premium check
 * first, then the generic query listener, then a pending purchase and a pending acknowledgement.
 * These listener fields and pending values are shared and cleared after use, so a second request
 * of the same kind made before the first answers replaces the first one's listener. The activity
 * passed in must be a FragmentActivity for the loader steps, and acknowledgement works only after
 * the setup callback has run.
 */
package com.albetor.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.Pay;
import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;

import java.util.ArrayList;
import java.util.List;

public class BillingUtils {
    private static final String TAG = "BillingUtils";

    public static final String PRODUCT_ID_MONTH = "albetor.todo.premium.1.android";
    public static final String PRODUCT_ID_YEAR = "albetor.todo.premium.12.android";
    public static final String PRODUCT_ID_MONTH_EVENT1 = "albetor.todo.event1.1.android";

    /**
     * Mutable static list filled once by the static block with the three subscription IDs in
     * month, year, event order; every instance shares it.
     */
    public static ArrayList<String> PRODUCT_LIST_SUBS = new ArrayList<>();
    static {
        PRODUCT_LIST_SUBS.add(PRODUCT_ID_MONTH);
        PRODUCT_LIST_SUBS.add(PRODUCT_ID_YEAR);

        PRODUCT_LIST_SUBS.add(PRODUCT_ID_MONTH_EVENT1);
    }

    /**
     * Created once in the constructor and not reassigned here; all billing calls and queries go
     * through it.
     */
    public BillingManager mBillingManager;
    private Activity mActivity;
    /**
     * Product of the purchase flow in progress; onPurchasesUpdated uses it to pick the matching
     * purchase and then clears it, so a non-null value means a purchase is awaiting its result.
     */
    private ProductDetails mBillingSkuDetail = null;
    /**
     * Token of the pending acknowledgement, paired with mOnAcknowledgePurchase; the two are set
     * together in acknowledgePurchase and cleared together.
     */
    private String mPurchaseToken = null;
    /**
     * Becomes true only in the setup-finished callback; acknowledgePurchase refuses to run while
     * it is false.
     */
    private boolean isServiceConnected = false;

    public interface OnBillingClientInitListener {
        void onSetupFinished();
    }
    private OnBillingClientInitListener mBillingClientInitListener = null;

    public interface OnPurchaseFinishListener {
        void onFinish(Boolean result);
    }
    private OnPurchaseFinishListener mPurchaseFinishListener = null;

    public interface OnAcknowledgePurchase {
        void onResponse(Boolean okNg, Purchase purchase);
    }
    private OnAcknowledgePurchase mOnAcknowledgePurchase = null;

    public interface OnConsumeFinishListener {
        void onConsume(String purchaseToken, int responseCode);
    }
    private OnConsumeFinishListener mOnConsumeFinishListener = null;

    public interface OnQueryPurchasesListener {
        void onPurchaseList(List<Purchase> purchases);
    }
    private OnQueryPurchasesListener mOnQueryPurchaseListener = null;

    /**
     * Base loader ID for purchase reports; goPremium adds the size of mArlPurchase so later
     * reports get new IDs.
     */
    private static final int LOADER_PREMIUM = 337;
    private ProgressDialog mProgDlg;
    /**
     * Purchases found in the PURCHASED state by checkPurchaseItems; it only grows, and its size
     * offsets loader IDs.
     */
    protected ArrayList<Purchase> mArlPurchase;
    private Premium mPremium;


    /**
     * Throws instead of returning null when no activity is held; otherwise returns the application
     * context, not the activity.
     */
    private Context getContext() throws Exception {
        if (mActivity == null) {
            SomLog.e(TAG, "BillingUtils > > getContext >> mActivity is null.");
            throw new Exception("BillingUtils >> getContext >> mActivity is null.");
        }
        return mActivity.getApplicationContext();
    }

    //초기화
    public BillingUtils(Activity activity) {
        this(activity, null);
    }

    /**
     * The optional listener is told when the billing client is ready; until then onPay and
     * acknowledgePurchase answer with failure.
     */
    public BillingUtils(Activity activity, OnBillingClientInitListener onBillingClientInitListener) {
        mActivity = activity;
        mArlPurchase = new ArrayList<>();
        mBillingClientInitListener = onBillingClientInitListener;
        isServiceConnected = false;
        mBillingManager = new BillingManager(mActivity, new BillingManager.BillingUpdatesListener() {
            /**
             * Handler to billing updates
             */
            @Override
            public void onBillingClientSetupFinished() {
                SomLog.d(TAG, "onBillingClientSetupFinished >> ");
                // The flag is set before the listener runs so the listener can call
                // acknowledgePurchase straight away.
                isServiceConnected = true;
                if (mBillingClientInitListener != null) {
                    mBillingClientInitListener.onSetupFinished();
                }
                // Initial query; with no listener or pending purchase set, its result is only
                // logged, or it dismisses the dialog when the list is empty.
                mBillingManager.queryPurchases();
            }

            @Override
            public void onConsumeFinished(String token, @BillingResponseCode int result) {
                SomLog.d(TAG, "onConsumeFinished >> token: " + token + ", result: " + result);
                // Consume listener is one-shot: called once, then dropped.
                if (mOnConsumeFinishListener != null) {
                    mOnConsumeFinishListener.onConsume(token, result);
                    mOnConsumeFinishListener = null;
                }
            }

            @Override
            public void onPurchasesUpdated(@NonNull List<Purchase> purchases) {
                StringBuilder sb = new StringBuilder();
                sb.append("onPurchasesUpdated >> \n");

                for(int index = 0; index < purchases.size(); index++) {
                    final Purchase purchase = purchases.get(index);
                    sb.append("- ").append(purchase.toString()).append("\n");
                }
                SomLog.v(TAG, sb.toString());

                // Routing order matters: a premium check or a query listener takes the result and
                // returns early, so a pending purchase or acknowledgement is handled only when
                // neither listener is set.
                if (null != mCheckPremiumlistener) {
                    mCheckPremiumlistener.onCheckPremium(purchases);
                    mCheckPremiumlistener = null;
                } else if (null != mOnQueryPurchaseListener) {
                    mOnQueryPurchaseListener.onPurchaseList(purchases);
                    mOnQueryPurchaseListener = null;
                } else if (purchases.isEmpty()) {
                    setProgDlg(false);

                } else {
                    // Pending purchase: the first purchase whose product list contains the pending
                    // product ID is taken as the result of the flow.
                    if(mBillingSkuDetail != null) {
                        String productId = mBillingSkuDetail.getProductId();
                        Purchase targetPurchase = null;
                        for(Purchase purchase : purchases) {
                            if(purchase.getSkus().contains(productId)) {
                                targetPurchase = purchase;
                                break;
                            }
                        }
    
                        if(targetPurchase != null) {
                            // Only the three known subscription IDs start the server report; any
                            // other ID is left alone.
                            switch (productId) {
                                case PRODUCT_ID_MONTH:
                                case PRODUCT_ID_YEAR:
                                case PRODUCT_ID_MONTH_EVENT1:
                                    SomLog.d("V/TTTTBIL", "onPurchasesUpdated >> !!!!!!!!");
        
                                    goPremium(targetPurchase);
        
                                    break;
    
                                default:
                                    break;
                            }
                        }
                        // Cleared and the dialog dismissed even when no purchase matched, so a
                        // later result is not mistaken for this flow.
                        mBillingSkuDetail = null;
                        setProgDlg(false);
                    }
    
                    // After a successful acknowledgement the purchases are queried again; that
                    // result lands here and the callback gets true with the purchase whose token
                    // equals mPurchaseToken, otherwise false with null.
                    if (mOnAcknowledgePurchase != null) {
                        if (mPurchaseToken != null) {
                            Purchase purchase = findPurchaseFromPurchaseToken(purchases, mPurchaseToken);
                            if(purchase != null) {
                                mOnAcknowledgePurchase.onResponse(true, purchase);
                            } else {
                                mOnAcknowledgePurchase.onResponse(false, null);
                            }
                        } else {
                            mOnAcknowledgePurchase.onResponse(false, null);
                        }
        
                        mOnAcknowledgePurchase = null;
                        mPurchaseToken = null;
                    }
                }
            }
        });

        // If building the dialog fails, mProgDlg stays null and setProgDlg turns into a no-op.
        try {
            // 프로그레스 창 (구매처리 진행중...)
            mProgDlg = new ProgressDialog(mActivity);
            mProgDlg.setMessage(mActivity.getResources().getString(
                    R.string.loading_message_wait));
            mProgDlg.setCancelable(false);
        }catch (Exception e){

        }

    }

    /**
     * Safe to call repeatedly: it shows only a hidden dialog and dismisses only a showing one.
     */
    public void setProgDlg(boolean showFlag) {
        if (mProgDlg == null){
            return;
        }
        if (showFlag) {
            if (!mProgDlg.isShowing()) {
                SomLog.i(TAG, "setProgDlg show");
                mProgDlg.show();
            }
        } else {
            if (mProgDlg.isShowing()) {
                SomLog.i(TAG, "setProgDlg dismiss");
                mProgDlg.dismiss();
            }
        }
    }

    /**
     * First step of a purchase by ID: fetches the product details and, on a match, hands them to
     * onPay(ProductDetails, …); a client that is not ready gives false at once.
     */
    public void onPay(@NonNull final String productId, @NonNull final String productType, final OnPurchaseFinishListener onPurchaseFinishListener) {

        if (mBillingManager == null || mBillingManager.getBillingClientResponseCode() == -1) {
            SomLog.e(TAG, "onPay >> BillingManager is not initialized. ("+mBillingManager.getBillingClientResponseCode()+")");
            if (onPurchaseFinishListener != null) {
                onPurchaseFinishListener.onFinish(false);
            }
            return;
        }

        // The details query names a single product of the given type.
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());

        final ArrayList<String> productIdArray = new ArrayList<>();
        productIdArray.add(productId);

        try {
            // Dialog shown before the async query; on the success path it is dismissed once the
            // purchase result or the server report arrives.
            setProgDlg(true);
            mBillingManager.queryProductDetailsAsync(productList, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult querySkuDetails) {

                    List<ProductDetails> list = querySkuDetails.getProductDetailsList();
                    String productItem = "Null";

                    ProductDetails skuDetails = null;
                    // Accepted only when exactly one product comes back and its ID equals the
                    // request; two results, or one with another ID, leave skuDetails null and the
                    // listener gets false.
                    if(list.size() == 1 && list.get(0).getProductId().equals(productId)) {
                        skuDetails = list.get(0);
                        productItem = skuDetails.getProductId();
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("onPay >> querySkuDetailsAsync");
                    sb.append("\n## Request Product Info");
                    sb.append("\n- request productId: ").append(productId);
                    sb.append("\n- request productType: ").append(productType);
                    sb.append("\n## Response SkuDetails");
                    sb.append("\n- getResponseCode: ").append(billingResult.getResponseCode());
                    sb.append("\n- productItem: ").append(productItem != null ? productItem : "Null");
                    SomLog.d(TAG, sb.toString());

                    if (skuDetails != null) {
                        onPay(skuDetails, onPurchaseFinishListener);
                    } else {
                        if (onPurchaseFinishListener != null) {
                            onPurchaseFinishListener.onFinish(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            setProgDlg(false);
            SomLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Stores the listener and product, then starts the purchase UI; the outcome arrives later
     * through onPurchasesUpdated, goPremium and mPayCallbacks.
     */
    public void onPay(ProductDetails skuDetails, final OnPurchaseFinishListener onPurchaseFinishListener){

        if (mBillingManager == null || mBillingManager.getBillingClientResponseCode() == -1) {
            mBillingSkuDetail = null;
            SomLog.e(TAG, "onPay >> BillingManager is not initialized.");
            if (onPurchaseFinishListener != null) {
                onPurchaseFinishListener.onFinish(false);
            }
            return;
        }

        mPurchaseFinishListener = onPurchaseFinishListener;
        mBillingSkuDetail = skuDetails;
        mBillingManager.initiatePurchaseFlow(skuDetails);
        // await callback -> BillingUpdatesListener.onPurchasesUpdated
    }

    /**
     * Uses LOADER_PREMIUM as the base loader ID.
     */
    protected void goPremium(Purchase purchase) {

        SomLog.d(TAG, purchase.getSkus() + " Purchase successful.");

        goPremium(purchase, LOADER_PREMIUM);
    }

    /**
     * Sends the first product ID, order ID, time and token to the server through a loader. The ID
     * is payId plus the number of recorded purchases, e.g. 337 with none recorded gives 337.
     * initLoader reuses an existing loader with that ID without calling onCreateLoader, so the new
     * args are ignored; forceLoad starts the load. The cast throws if the activity is not a
     * FragmentActivity.
     */
    protected void goPremium(Purchase purchase, int payId) {

        SomLog.i(TAG, "프리미엄으로 변경");
        SomLog.i(TAG, payId + " goPremium " + purchase.getSkus());

        Bundle args = new Bundle();
        args.putString("productId", purchase.getSkus().get(0));
        args.putString("orderId", purchase.getOrderId());
        args.putLong("purchaseTime", purchase.getPurchaseTime());
        args.putString("purchaseToken", purchase.getPurchaseToken());
        ((FragmentActivity)mActivity).getSupportLoaderManager()
                .initLoader(payId + mArlPurchase.size(), args, mPayCallbacks)
                .forceLoad();
    }

    /**
     * 프리미엄 회원 데이터 구글인앱결제 회원으로 update
     * */
    private LoaderManager.LoaderCallbacks<Pay> mPayCallbacks = new LoaderManager.LoaderCallbacks<Pay>() {

        // Token of the most recently created loader; onLoadFinished acknowledges with this value,
        // not with the loader's own args.
        String purchaseToken = "";

        @Override
        public Loader<Pay> onCreateLoader(int id, Bundle arg1) {
            purchaseToken = arg1.getString("purchaseToken");
            SomLog.d(TAG, "onCreateLoader >> purchaseToken: "+purchaseToken);
            SomLog.d(TAG,
                    "LoaderCallbacks >> mPayCallbacks >> onCreateLoader");
            return new PayLoader(mActivity, arg1);
        }

        @Override
        public void onLoadFinished(Loader<Pay> arg0, Pay pay) {
            SomLog.d(TAG,
                    "LoaderCallbacks >> mPayCallbacks >> onLoadFinished ::\n"
                            + pay);
            // The dialog is dismissed first, whatever the server answered.
            setProgDlg(false);
            if (pay != null) {

                SomLog.e(TAG,"getCode(): " +pay.getCode());
                SomLog.e(TAG,"getMsg(): " +pay.getMsg());
                // Code 200 means the server accepted the purchase: the end date is stored, then
                // the subscription is acknowledged and the purchase listener is answered with the
                // acknowledgement result.
                if (pay.getCode() == 200) {
                    SomLog.d(TAG,"서버 전송 완료");

                    PrefUtils.putPremiumEndDate(mActivity,
                            pay.getEnddate());
                    acknowledgePurchaseSubs(purchaseToken, new OnAcknowledgePurchase() {
                        @Override
                        public void onResponse(Boolean okNg, Purchase purchase) {
                            if (mPurchaseFinishListener != null) {
                                mPurchaseFinishListener.onFinish(okNg);
                            }
                            mPurchaseFinishListener = null;
                        }
                    });
                } else {
                    // Any other code, or no response at all, reports failure and drops the
                    // listener.
                    SomLog.e(TAG,"서버 전송 에러");
                    if (mPurchaseFinishListener != null) {
                        mPurchaseFinishListener.onFinish(false);
                    }
                    mPurchaseFinishListener = null;
                }
            } else {
                SomLog.e(TAG,"서버 전송 에러 pay Null");
                if (mPurchaseFinishListener != null) {
                    mPurchaseFinishListener.onFinish(false);
                }
                mPurchaseFinishListener = null;
            }

            if (mPurchaseFinishListener != null) {
                mPurchaseFinishListener.onFinish(true);
                mPurchaseFinishListener = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Pay> arg0) {
            SomLog.d(TAG,
                    "LoaderCallbacks >> mPayCallbacks >> onLoaderReset");
        }
    };

    /**
     * 구글인앱결제 구매자 token 업데이트*/
    private void updateToken(Purchase purchase, int payId) {

        SomLog.i(payId + " updateToken");

        Bundle args = new Bundle();
        // Loader ID is recorded count times 100 plus the index, e.g. the second purchase with two
        // recorded gives 2*100+1 = 201, so it stays apart from the purchase-report IDs.
        args.putString("purchaseToken", purchase.getPurchaseToken());
        ((FragmentActivity)mActivity).getSupportLoaderManager()
                .initLoader(mArlPurchase.size() * 100 + payId, args,
                        mUpdateTokenCallbacks).forceLoad();
    }

    private LoaderManager.LoaderCallbacks<Boolean> mUpdateTokenCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle arg1) {
            return new TokenUpdateLoader(mActivity, arg1);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> arg0, Boolean isUpdate) {
            // The result is only logged; nothing else depends on it.
            if (isUpdate) {
                SomLog.i(TAG, "Update Token OK");
            } else {
                SomLog.e(TAG, "Update Token Err");
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> arg0) {
        }
    };

    /**
     * Checks stored subscriptions against the given premium state. The result arrives
     * asynchronously, so the premium value is held in mPremium until the check runs.
     */
    public void chkPremium(final Premium premium) {

        SomLog.i(TAG, "chkPremium");
        SomLog.v("TTTTBIL","--- chkPremium >> Start");

        mPremium = premium;

        // One-shot: it clears itself and mPremium after the check, so a later query result is
        // routed elsewhere.
        mCheckPremiumlistener = new OnCheckPremiumListener() {
            @Override
            public void onCheckPremium(List<Purchase> purchases) {
                SomLog.i(TAG, "chkPremium >> onCheckPremium\n"+ mBillingManager.convertPrintPurchaseList(purchases));
                SomLog.v("TTTTBIL","--- chkPremium >> onCheckPremium\n"+ mBillingManager.convertPrintPurchaseList(purchases));

                checkPurchaseItems(purchases);
                mCheckPremiumlistener = null;
                mPremium = null;
            }
        };
        // The subscription query result returns through onPurchasesUpdated, where this listener
        // has top priority.
        mBillingManager.queryPurchasesSubs();

    }

    /**
     * Walks the stored purchases and, for each one in the PURCHASED state, either reports a
     * missing token or sends the purchase to the server again, depending on the premium state.
     */
    private void checkPurchaseItems(List<Purchase> inventory) {

        SomLog.d(TAG, "Query inventory finished.");

        // An empty list or a missing premium value ends the check with no action.
        if (inventory.size() == 0) {
            SomLog.i(TAG, "구매내역 없음");
            return;
        }

        if (mPremium == null){
            SomLog.w(TAG, "Premium data is null.");
            return;
        }

        for (int i = 0; i < inventory.size(); i++) {
            Purchase purchase = inventory.get(i);
            SomLog.e(TAG, "purchase.getSku() " + purchase.getSkus());
            SomLog.e(TAG, mBillingManager.convertPrintPurchaseItem(purchase, false));
            SomLog.e(TAG, "----------------------");
            // 해당상품을 구매한 적이 있는지 검사
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Added before the branches so the new size is the offset in the loader ID, e.g.
                // index 0 with one recorded gives token ID 100 or purchase ID 1.
                mArlPurchase.add(purchase);

                SomLog.d(TAG, "isPremium " + mPremium.isPremium());
                // 프리미엄
                if (mPremium.isPremium()) {

                    SomLog.i(TAG, "Premium");
                    int userlvl = PrefUtils.getUserLevel(mActivity);

                    SomLog.i(TAG, "userlvl " + userlvl);

                    // Only a premium user at level 3 with no stored token gets the token update;
                    // every other premium user is left unchanged.
                    if (!mPremium.isExistToken() && userlvl == 3) {
                        SomLog.i(TAG, "토큰이 없는 프리미엄회원");
                        updateToken(purchase, i);
                    } else {
                        SomLog.i(TAG, "이벤트 회원 및 프리미엄 회원");
                    }

                } else {
                    // 프리미엄 해제
                    SomLog.i(TAG, "프리미엄 해제");
                    // Not premium while holding a purchase: the stored end date is cleared and the
                    // purchase is reported again, using its index as payId.
                    PrefUtils.putPremiumEndDate(mActivity, "");
                    goPremium(purchase, i);
                }

            }

        }
    }

    private interface OnCheckPremiumListener {
        void onCheckPremium(List<Purchase> purchases);
    }
    private OnCheckPremiumListener mCheckPremiumlistener = null;

    /**
     * Stores the callback and token, then asks the client to acknowledge the purchase. The
     * callback fires either here on failure or in onPurchasesUpdated after the follow-up query.
     */
    public void acknowledgePurchase(final String skuType, final String purchaseToken, final OnAcknowledgePurchase onAcknowledge) {

        if (!isServiceConnected) {
            SomLog.e(TAG, "acknowledgePurchase[" + skuType + "] isServiceConnected is not connected.");

            if (onAcknowledge != null) {
                onAcknowledge.onResponse(false, null);
            }

            return;
        }

        // Stored before the async call because the callback is answered from a later, separate
        // query result.
        mOnAcknowledgePurchase = onAcknowledge;
        mPurchaseToken = purchaseToken;

        SomLog.d(TAG, "acknowledgePurchase[" + skuType + "] >> purchaseToken:" + purchaseToken);

        if(mBillingManager == null) {
            SomLog.e(TAG, "acknowledgePurchase >> mBillingManager is null !!!!");
            return;
        }

        mBillingManager.acknowledgePurchase(purchaseToken, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                SomLog.d(TAG, "onAcknowledgePurchaseResponse >> getResponseCode : "+ billingResult.getResponseCode());

                // On success the matching type is queried again, and that result answers the
                // stored callback. A failure or an unknown type answers false here and clears both
                // fields.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (skuType.equals("inapp")) {
                        mBillingManager.queryPurchasesInapp();
                        return;
                    }
                    if (skuType.equals("subs")) {
                        mBillingManager.queryPurchasesSubs();
                        return;
                    }
                }

                if (mOnAcknowledgePurchase != null) {
                    mOnAcknowledgePurchase.onResponse(false, null);
                }
                mOnAcknowledgePurchase = null;
                mPurchaseToken = null;
            }
        });
    }

    /**
     * Linear scan returning the first purchase with an equal token, or null; the token passed in
     * is compared with equals on each purchase's token.
     */
    private Purchase findPurchaseFromPurchaseToken(List<Purchase> purchases, String purchaseToken) {
        Purchase targetPurchase = null;
        for(Purchase purchase : purchases) {
            if(purchase.getPurchaseToken().equals(purchaseToken)) {
                targetPurchase = purchase;
                break;
            }
        }
        return targetPurchase;
    }

    /**
     * Subscription form of acknowledgePurchase.
     */
    public void acknowledgePurchaseSubs(String purchaseToken, OnAcknowledgePurchase onAcknowledge) {
        acknowledgePurchase("subs", purchaseToken, onAcknowledge);
    }

    /**
     * One-time product form of acknowledgePurchase.
     */
    public void acknowledgePurchaseInapp(String purchaseToken, OnAcknowledgePurchase onAcknowledge) {
        acknowledgePurchase("inapp", purchaseToken, onAcknowledge);
    }

    /**
     * Dismisses the dialog before releasing the billing client, so no dialog outlives the screen.
     */
    public void onDestroy() {
        setProgDlg(false);

        SomLog.d(TAG, "Destroying BillingUtils...");
        mBillingManager.destroy();
    }

}
