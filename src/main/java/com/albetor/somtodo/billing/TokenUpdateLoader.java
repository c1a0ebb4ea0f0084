/*
 * Uploads one purchase token to the server on a background thread, signing in with the stored
 * OAuth token pair. Its Boolean result reports whether the server accepted the token.
 */
package com.albetor.somtodo.billing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.albetor.somtodo.api.SomTodoApi;
import com.albetor.somtodo.util.PrefUtils;

public class TokenUpdateLoader extends AsyncTaskLoader<Boolean> {
	private Bundle bundle;
	private static final String TAG = "TokenUpdateLoader";

	public TokenUpdateLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
	}

	@Override
	public Boolean loadInBackground() {
		SomTodoApi api = new SomTodoApi();
		String token = PrefUtils.getOAuthToken(getContext());
		String tokenSecret = PrefUtils.getOAuthTokenSecret(getContext());
		api.setAccessToken(token, tokenSecret);

		String purchaseToken = bundle.getString("purchaseToken");

		Log.d(TAG, "purchaseToken: " + purchaseToken);

		// The result starts as false, so any exception yields false rather than null. The callback
		// unboxes this value, and it is never null.
		Boolean isOk = false;
		try {
			isOk = api.updateToken(purchaseToken);
		} catch (Exception e) {
			Log.e(TAG, "err " + e.getMessage());
			e.printStackTrace();
		}
		return isOk;
	}
}
