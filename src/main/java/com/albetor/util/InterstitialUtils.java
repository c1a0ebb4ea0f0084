/*
 * Runs the exit step for an activity. Premium members finish at once; others get CloseUtils'
 * interstitial ad. On both paths an optional toast is cancelled. initInterstitialAd prepares the
 * ad through CloseUtils.init.
 */
package com.albetor.util;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.ad.CloseUtils;
import com.albetor.somtodo.util.Utils;

public class InterstitialUtils {
    private final AppCompatActivity activity;

    public InterstitialUtils(AppCompatActivity activity) {
        this.activity = activity;
    }

    private static boolean isKrMode(Context context) {
        return Utils.isLanguageKR(context);
    }

    public void showExitAdvertisement() {
        showExitAdvertisement(null);
    }

    public void showExitAdvertisement(final Toast toast) {
        // Premium members skip the ad and leave immediately.
        if (Utils.isPremiumMember(activity)) {
            activity.finish();
            if (toast != null) {
                toast.cancel();
            }
            return;
        }
        // This method does not call finish on this path.
        CloseUtils.showInterstitialAd(activity);
        if (toast != null) {
            toast.cancel();
        }
    }

    public void initInterstitialAd() {
        CloseUtils.init(activity);
    }
}
