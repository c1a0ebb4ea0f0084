package com.albetor.somtodo.ad;

import android.app.Activity;
import android.content.Intent;

import com.tnkfactory.ad.AdListener;

public class InterstitialTnkUtils{
	public static final String TAG = CloseUtils.TAG + "_TnkUtils";
	/**
	 * Holds the activity from the last initCloseAd call until showAd finishes it. The listener
	 * argument is ignored, and showAd needs initCloseAd to have run.
	 */
	private static Activity mActivity;
	public static void initCloseAd(final Activity activity, AdListener listener) {
		mActivity = activity;
	}

	public static void showAd() {
		Intent intent = new Intent(mActivity, TnkExitAdActivity.class);
		mActivity.startActivity(intent);
		mActivity.finish();
		mActivity = null;
	}
}
