// Stand-in for the Manplus (Mezzo) ad SDK: a banner request shows a grey box with the word "Ad" and reports success with status "200".
package com.mmc.man.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mmc.man.AdListener;
import com.mmc.man.data.AdData;

public class AdManView extends TextView {

    private AdListener mListener;

    public AdManView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    public static void init(Activity activity, Handler handler) {
    }

    /** Puts this view into the layout, moving it from any earlier one. */
    public void addBannerView(ViewGroup layout) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        layout.addView(this);
    }

    public void setData(AdData data, AdListener listener) {
        mListener = listener;
    }

    public void request(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                setText("Ad");
                setBackgroundColor(Color.LTGRAY);
                mListener.onAdSuccessCode(AdManView.this, "0", "banner", "200", "{}");
            }
        });
    }

    public void onDestroy() {
        mListener = null;
    }
}
