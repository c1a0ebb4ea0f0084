/*
 * Drives subscription purchases through IabHelper and syncs them with the app's server through
 * loaders. The constructor starts helper setup asynchronously and records in isPaySupport whether
 * setup succeeded. onPay launches the purchase flow, and a successful purchase goes to goPremium,
 * which posts it via PayLoader; the reply saves the end date and reports to the listener.
 * chkPremium queries the inventory and, for each active purchase, asks the server via
 * PremiumLoader, then reports, uploads the token via TokenUpdateLoader, or registers the purchase
 * via goPremium. mContext must be a FragmentActivity because it is cast both to Activity and to
 * FragmentActivity.
 */
package com.albetor.somtodo.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.Pay;
import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class InappBilling {
	protected static final String TAG = "InappBilling";

	public static final String PRODUCT_ID_MONTH = "albetor.todo.premium.1.android";
	public static final String PRODUCT_ID_YEAR = "albetor.todo.premium.12.android";

	private Context mContext;
	private IabHelper mIabHelper;
	private ProgressDialog mProgDlg;
	/**
	 * Stays false until the setup callback reports success; chkPremium answers false while it is
	 * false.
	 */
	private boolean isPaySupport = false;
	/**
	 * Shared by both flows, and each of onPay and chkPremium replaces it, so only the most recent
	 * caller receives outcomes.
	 */
	private onFinishLisenter mFinishListener;

	/**
	 * Holds the purchases chkPremium found in state 0; its size also offsets the pay and token
	 * loader ids.
	 */
	protected ArrayList<Purchase> mArlPurchase;
	int mExitCnt;

	static final int RC_REQUEST = 10001;

	public InappBilling(Context context) {
		mContext = context;
		mArlPurchase = new ArrayList<Purchase>();
		mExitCnt = 0;
		mIabHelper = new IabHelper(mContext, IabHelper.base64EncodedPublicKey);
		mIabHelper.enableDebugLogging(true);

		// Setup completes asynchronously, so calls made right after construction can still see
		// isPaySupport as false.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				isPaySupport = result.isSuccess();
			}
		});

		// The dialog is not cancelable, so it stays up until setProgDlg(false) is called.
		mProgDlg = new ProgressDialog(mContext);
		mProgDlg.setMessage(mContext.getResources().getString(R.string.loading_message_wait));
		mProgDlg.setCancelable(false);
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}

	/**
	 * The isShowing checks make repeated show or dismiss calls harmless.
	 */
	public void setProgDlg(boolean set) {
		if (mProgDlg != null) {
			if (set) {
				if (!mProgDlg.isShowing())
					mProgDlg.show();
			} else {
				if (mProgDlg.isShowing())
					mProgDlg.dismiss();
			}
		}
	}

	public interface onFinishLisenter {
		public void onFinish(Boolean isSuccess);
	}

	/** 구매 **/
	public void onPay(String productId, final onFinishLisenter finishListener) {
		// The listener is set before the flow starts, because the purchase result comes back later
		// through mPurchaseFinishedListener.
		mFinishListener = finishListener;
		setProgDlg(true);
		getIabHelper().launchPurchaseFlow((Activity) mContext, productId, "subs", RC_REQUEST, mPurchaseFinishedListener, "");
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// On failure the dialog closes and the method returns; the listener is not called on
			// this path.
			if (result.isFailure()) {
				setProgDlg(false);
				// 7: item already owned
				if (result.getResponse() == 7) {
					Log.d(TAG, "already purchased item.");
				}
				return;
			}

			// Only the two known products are registered with the server.
			if (purchase.getSku().equals(PRODUCT_ID_MONTH) || purchase.getSku().equals(PRODUCT_ID_YEAR)) {
				Log.d(TAG, "Purchase successful.");
				goPremium(purchase);
			}
		}
	};

	/** 상품 제공 **/
	protected void goPremium(Purchase purchase) {
		// New purchases use position 0, so the loader id equals the current size of mArlPurchase.
		goPremium(purchase, 0);
	}

	protected void goPremium(Purchase purchase, int pos) {
		Log.i(TAG, pos + " goPremium " + purchase.getSku());

		Bundle bundle = new Bundle();
		bundle.putString("productId", purchase.getSku());
		bundle.putString("orderId", purchase.getOrderId());
		bundle.putLong("purchaseTime", purchase.getPurchaseTime());
		bundle.putString("purchaseToken", purchase.getToken());

		((FragmentActivity) mContext).getSupportLoaderManager().initLoader(mArlPurchase.size() + pos, bundle, mPayCallbacks).forceLoad();
	}

	private LoaderManager.LoaderCallbacks<Pay> mPayCallbacks = new LoaderManager.LoaderCallbacks<Pay>() {
		@Override
		public Loader<Pay> onCreateLoader(int id, Bundle bundle) {
			PayLoader loader = new PayLoader(mContext, bundle);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Pay> loader, Pay pay) {
			// The dialog is dismissed whatever the outcome, because onPay showed it.
			setProgDlg(false);
			if (pay != null) {
				Log.e(TAG, "getCode(): " + pay.getCode());
				Log.e(TAG, "getMsg(): " + pay.getMsg());
				// Only code 200 counts as success; any other code or a null Pay reports false.
				if (pay.getCode() == 200) {
					Log.d(TAG, "서버 전송 완료");
					PrefUtils.putPremiumEndDate(mContext, pay.getEnddate());
					if (mFinishListener != null)
						mFinishListener.onFinish(true);
				} else {
					Log.e(TAG, "서버 전송 에러");
					if (mFinishListener != null)
						mFinishListener.onFinish(false);
				}
			} else {
				Log.e(TAG, "서버 전송 에러 pay Null");
				if (mFinishListener != null)
					mFinishListener.onFinish(false);
			}
		}

		@Override
		public void onLoaderReset(Loader<Pay> loader) {
		}
	};

	/** 토큰 업데이트 **/
	private void updateToken(Purchase purchase, int pos) {
		Log.i(TAG, pos + " updateToken");

		Bundle bundle = new Bundle();
		bundle.putString("purchaseToken", purchase.getToken());

		((FragmentActivity) mContext).getSupportLoaderManager().initLoader(mArlPurchase.size() * 100 + pos, bundle, mUpdateTokenCallbacks).forceLoad();
	}

	LoaderManager.LoaderCallbacks<Boolean> mUpdateTokenCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
			TokenUpdateLoader loader = new TokenUpdateLoader(mContext, bundle);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, final Boolean isOk) {
			if (isOk)
				Log.i(TAG, "Update Token OK");
			else
				Log.e(TAG, "Update Token Err");

			// The token update result is passed through as the final outcome.
			finishCheck(isOk);
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
		}
	};

	/** 상품권자 여부 **/
	public void chkPremium(onFinishLisenter finishListener) {
		Log.i(TAG, "chkPremium");
		mFinishListener = finishListener;

		// Also reached when setup has not finished yet.
		if (!isPaySupport) {
			mFinishListener.onFinish(false);
			return;
		}

		mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "Query inventory finished.");
				if (result.isFailure()) {
					Log.d(TAG, "Query inventory Failure.");
					mFinishListener.onFinish(false);
					return;
				}

				Log.i(TAG, "==================================");
				Log.i(TAG, "Query inventory was successful.");
				Log.i(TAG, "result.isSuccess() " + result.isSuccess());
				Log.i(TAG, "result.getMessage() " + result.getMessage());
				Log.i(TAG, "result.getResponse() " + result.getResponse());

				List<Purchase> purchases = inventory.getAllPurchases();
				// No purchases at all still counts as a successful check.
				if (purchases.size() == 0) {
					mFinishListener.onFinish(true);
					return;
				}
				for (int i = 0; i < purchases.size(); i++) {
					Purchase purchase = purchases.get(i);
					Log.e(TAG, "----------------------");
					Log.e(TAG, "purchase.getSku() " + purchase.getSku());
					Log.e(TAG, "" + purchase.getOriginalJson());
					// Only purchases in state 0 are kept, and the loop index doubles as the loader
					// id and as the position PremiumLoader stamps on its result.
					if (purchase != null && purchase.getPurchaseState() == 0) {
						mArlPurchase.add(purchase);
						((FragmentActivity) mContext).getSupportLoaderManager().initLoader(i, null, mPremiumLoaderCallbacks).forceLoad();
					} else {
						// For a skipped purchase, the listener is told true only when it is the
						// last in the list.
						if (i == purchases.size() - 1)
							mFinishListener.onFinish(true);
					}
				}
			}
		});
	}

	private LoaderManager.LoaderCallbacks<Premium> mPremiumLoaderCallbacks = new LoaderManager.LoaderCallbacks<Premium>() {
		@Override
		public Loader<Premium> onCreateLoader(int id, Bundle bundle) {
			return new PremiumLoader(mContext, id);
		}

		@Override
		public void onLoadFinished(Loader<Premium> loader, Premium premium) {
			// A null Premium comes from a failed request or failed parse in PremiumLoader.
			if (premium == null) {
				finishCheck(false);
				return;
			}
			int pos = premium.getPos();
			Log.i(TAG, "onLoadFinished " + pos);
			if (premium.isPremium()) {
				Log.i(TAG, "Premium");
				// Example: premium with exist_token false and user level 3 uploads the purchase
				// token; premium with level 2 finishes at once.
				if (premium.isExistToken() || premium.getUserLevel() != 3)
					finishCheck(true);
				else
					updateToken(mArlPurchase.get(pos), pos);
			} else {
				// When the server does not show premium, the purchase at that position is
				// registered again through goPremium.
				goPremium(mArlPurchase.get(pos), pos);
			}
		}

		@Override
		public void onLoaderReset(Loader<Premium> loader) {
		}
	};

	/**
	 * Does nothing when no listener has been set.
	 */
	private void finishCheck(Boolean isSuccess) {
		if (mFinishListener != null) {
			mFinishListener.onFinish(isSuccess);
		}
	}

	/**
	 * After this call getIabHelper returns null, so no purchase or check should follow.
	 */
	public void onDestroy() {
		setProgDlg(false);
		Log.d(TAG, "Destroying helper.");
		if (mIabHelper != null)
			mIabHelper.dispose();
		mIabHelper = null;
	}
}
