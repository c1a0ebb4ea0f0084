/*
 * Fetches the user's premium status from the server on a background thread, signing in with the
 * stored OAuth token pair. It stamps the result with its position so the callback can find the
 * matching stored purchase.
 */
package com.albetor.somtodo.billing;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.api.SomTodoApi;
import com.albetor.somtodo.util.PrefUtils;

public class PremiumLoader extends AsyncTaskLoader<Premium> {
	private int pos;

	public PremiumLoader(Context context, int pos) {
		super(context);
		this.pos = pos;
	}

	@Override
	public Premium loadInBackground() {
		SomTodoApi api = new SomTodoApi();
		String token = PrefUtils.getOAuthToken(getContext());
		String tokenSecret = PrefUtils.getOAuthTokenSecret(getContext());
		api.setAccessToken(token, tokenSecret);

		Premium result = null;
		try {
			result = api.premium();
			// Any exception, including a null reply reaching setPos, makes the loader return null.
			result.setPos(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
