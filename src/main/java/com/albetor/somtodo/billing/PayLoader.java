/*
 * Posts one completed purchase to the server on a background thread. It authenticates with the
 * stored OAuth token pair, reads the four purchase fields that goPremium put into the bundle, and
 * derives the month count and price from the product id. An IOException yields null, which the
 * caller reports as failure.
 */
package com.albetor.somtodo.billing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.albetor.somtodo.api.Pay;
import com.albetor.somtodo.api.SomTodoApi;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.Utils;

import java.io.IOException;

public class PayLoader extends AsyncTaskLoader<Pay> {
	private Bundle bundle;
	private static final String TAG = "PayLoader";

	public PayLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
	}

	@Override
	public Pay loadInBackground() {
		Pay result = null;

		SomTodoApi api = new SomTodoApi();
		String token = PrefUtils.getOAuthToken(getContext());
		String tokenSecret = PrefUtils.getOAuthTokenSecret(getContext());
		api.setAccessToken(token, tokenSecret);

		// These keys must match the ones goPremium writes; productId must be present because it is
		// compared below.
		String productId = bundle.getString("productId");
		String orderId = bundle.getString("orderId");
		long purchaseTime = bundle.getLong("purchaseTime");
		String purchaseToken = bundle.getString("purchaseToken");

		Log.d(TAG, "----------------------------------");
		Log.d(TAG, "productId: " + productId);
		Log.d(TAG, "orderId: " + orderId);
		Log.d(TAG, "purchaseTime: " + purchaseTime);
		Log.d(TAG, "purchaseToken: " + purchaseToken);
		Log.d(TAG, "----------------------------------");

		// The monthly product maps to 1 month and 3900; any other id maps to 12 months and 39800,
		// sent in KRW.
		int month = productId.equals(InappBilling.PRODUCT_ID_MONTH) ? 1 : 12;
		int price = productId.equals(InappBilling.PRODUCT_ID_MONTH) ? 3900 : 39800;

		try {
			result = api.pay(orderId, productId, price, "KRW", Utils.getVersionName(getContext()), purchaseTime, month, purchaseToken);
		} catch (IOException e) {
			Log.e(TAG, "err " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
}
