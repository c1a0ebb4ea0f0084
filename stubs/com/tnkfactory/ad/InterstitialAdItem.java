// Stand-in for the Tnk ad SDK: the interstitial loads (onLoad, later on the main thread); show() opens a dialog with the word "Ad", and closing it reports onClose.
package com.tnkfactory.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAdItem extends AdItem {

    private final Activity mActivity;
    private AdListener mListener;

    /**
     * placementId is ignored here; the Tnk SDK loads the ad set up for that placement.
     */
    public InterstitialAdItem(Activity activity, String placementId) {
        mActivity = activity;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void load() {
        // This stub always reports onLoad; the Tnk SDK calls onError when no ad loads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoad(InterstitialAdItem.this);
                }
            }
        });
    }

    @Override
    public void show() {
        TextView box = new TextView(mActivity);
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        box.setMinHeight((int) (300 * mActivity.getResources().getDisplayMetrics().density));
        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(box);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (mListener != null) {
                    mListener.onClose(InterstitialAdItem.this, 0);
                }
            }
        });
        dialog.show();
    }
}
