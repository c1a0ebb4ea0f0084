/*
 * Implements double-back-to-exit. The first press shows a reused toast and records the time. A
 * second press within 2000 ms logs an analytics event and hands off to InterstitialUtils, which
 * finishes the activity or shows the exit ad, cancelling the toast. Example: presses at 10,000 ms
 * and 11,500 ms take the exit path, while a second press at 12,500 ms only shows the toast again
 * and restarts the window.
 */
package com.albetor.util;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.GaEventUtils;

/**
 * Backpress 2번 누를시 백스택 종료 핸들러
 */
public class BackPressCloseHandler {
    private long backKeyPressedTime = 0;
    private Toast toast;
    private AppCompatActivity activity;
    private final InterstitialUtils interstitialUtils;

    public BackPressCloseHandler(AppCompatActivity activity) {
        this.activity = activity;
        this.interstitialUtils = new InterstitialUtils(activity);
        // The toast is created once, so the exit path can cancel the same instance that was shown.
        toast = Toast.makeText(this.activity, this.activity.getString(R.string.back_twice_finish), Toast.LENGTH_SHORT);
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            toast.show();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            GaEventUtils.sendEvent(activity, "Phone", "Todo", "onBackPressed");
            interstitialUtils.showExitAdvertisement(toast);
        }
    }

    public void initInterstitialAd() {
        interstitialUtils.initInterstitialAd();
    }
}
