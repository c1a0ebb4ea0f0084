/*
 * Decides what happens when an activity closes: premium members finish at once, and others get an
 * exit ad through InterstitialTnkUtils. That exit ad needs init to have run earlier with the same
 * activity.
 */
package com.albetor.somtodo.ad;

import android.app.Activity;

import com.albetor.somtodo.util.Utils;

public class CloseUtils {
	public static final String TAG = "CloseUtils";

	public static void showInterstitialAd(Activity activity) {
		if(Utils.isPremiumMember(activity)){
			activity.finish();
		}else{
			InterstitialTnkUtils.showAd();
		}
	}

	public static void init(Activity activity) {
		if(Utils.isPremiumMember(activity)){
			return;
		}

		InterstitialTnkUtils.initCloseAd(activity, null);
	}
}
