/*
 * Reports a completed in-app purchase to the server on a loader's background thread.
 * loadInBackground reads productId, orderId, purchaseTime and purchaseToken from the constructor's
 * Bundle. It picks an account email and builds an account summary from the device emails and the
 * stored external-login state, then maps the product id to an item id and a price. Everything goes
 * to SomApi.pay, signed with the stored OAuth token. The loader's result is the returned Pay, or
 * null when pay throws IOException.
 */
package com.albetor.billing;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.api.Pay;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class PayLoader extends AsyncTaskLoader<Pay> {
	final private static String TAG = PayLoader.class.getSimpleName();

	private Bundle bundle;

	public PayLoader(Context context, Bundle param) {
		super(context);
		this.bundle = param;
	}

	@Override
	public Pay loadInBackground() {

		SomApi api = new SomApi(getContext());
		api.setAccessToken(PrefUtils.getOAuthToken(getContext()), PrefUtils.getOAuthTokenSecret(getContext()));
		String product_id = bundle.getString("productId");
		String order_id = bundle.getString("orderId");
		long purchase_time = bundle.getLong("purchaseTime");
		String purchase_token = bundle.getString("purchaseToken");
		ArrayList<String> googlEmail = Utils.getGoogleEmail(getContext());
		String google_account = "";
		String mobile_network = "";
		boolean isFaceBook = false;

		// With an external login, the account is the second entry of the stored Facebook or Google
		// info. Otherwise it is the first device email, and it stays empty when there are no
		// device emails.
		if (LoginUtils.isExternalLogin(getContext())) {
			isFaceBook = PrefUtils.isFaceBookLogin(getContext());
			if (isFaceBook) {
				String[] external_result = PrefUtils.getExternalInfo(getContext(), "facebook");
				SomLog.d("facebook_email " + external_result[1]);
				google_account = external_result[1];
			} else {
				String[] external_result = PrefUtils.getExternalInfo(getContext(), "google");
				SomLog.d("googleplus_email " + external_result[1]);
				google_account = external_result[1];
			}
		} else {
			if (googlEmail.size() != 0) {
				google_account = googlEmail.get(0);
			}
		}

		StringBuilder sb = new StringBuilder();
		// Example: device emails a and b under a Facebook login give "a, b/facebook". A single
		// email is left out, so one email with no external login gives an empty string.
		if (googlEmail.size() > 1) {
			for (int i = 0; i < googlEmail.size(); i++) {
				sb.append(googlEmail.get(i));
				if (i != googlEmail.size() - 1)
					sb.append(", ");
			}
		}
		if (LoginUtils.isExternalLogin(getContext())) {
			sb.append("/");
			if (isFaceBook) {
				sb.append("facebook");
			} else {
				sb.append("google+");
			}
		}
		mobile_network = sb.toString();

		int item_id = 12;

		if (product_id.equals("albetor.todo.premium.1.android")) {
			item_id = 1;
		}

		int price = 39800;

		if (product_id.equals("albetor.todo.premium.1.android")) {
			price = 3900;
		}

		Pay result = null;
		try {
			result = api.pay(order_id, product_id, price, "KRW", Utils.getVersionName(getContext()), purchase_time,
					item_id, purchase_token, google_account, mobile_network);
		} catch (IOException e) {
			SomLog.e(TAG, "err " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
}
