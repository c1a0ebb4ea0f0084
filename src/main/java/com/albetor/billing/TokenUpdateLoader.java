/*
 * Sends the saved purchase token to the server on a loader's background thread, signed with the
 * stored OAuth token, and yields the server's Boolean answer.
 */
package com.albetor.billing;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;

public class TokenUpdateLoader extends AsyncTaskLoader<Boolean> {
	final private static String TAG = "TokenUpdateLoader";
	
	private Bundle bundle;

	public TokenUpdateLoader(Context context, Bundle param) {
		super(context);
		this.bundle = param;
	}

	@Override
	public Boolean loadInBackground() {

		SomApi api = new SomApi(getContext());
		api.setAccessToken(PrefUtils.getOAuthToken(getContext()), PrefUtils.getOAuthTokenSecret(getContext()));

		String purchase_token = bundle.getString("purchaseToken");
		// Only whether the token is present is logged, never its value.
		SomLog.d(TAG, "purchaseToken present: " + (purchase_token != null));
		// Starts as false, so any exception thrown by updateToken leaves the loader's result false
		// rather than null.
		Boolean result = false;
		try {
			result = api.updateToken(purchase_token);
		} catch (Exception e) {
			SomLog.e(TAG, "err " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
}
