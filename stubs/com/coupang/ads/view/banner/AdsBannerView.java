// Stand-in for Coupang Ads: the banner shows a grey box with the word "Ad" once its view model has loaded an ad.
package com.coupang.ads.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.coupang.ads.java.Result;
import com.coupang.ads.viewmodels.AdsViewModel;

public class AdsBannerView extends TextView {

    public AdsBannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    public void bindViewModel(LifecycleOwner owner, AdsViewModel viewModel) {
        viewModel.observe(owner, new Observer<Result<String>>() {
            @Override
            public void onChanged(Result<String> result) {
                if (result.isSuccess()) {
                    setText("Ad");
                    setBackgroundColor(Color.LTGRAY);
                }
            }
        });
    }
}
