// Stand-in for Coupang Ads: the scrolling banner, here the same grey "Ad" box as AdsBannerView.
package com.coupang.ads.view.banner.auto;

import android.content.Context;

import com.coupang.ads.view.banner.AdsBannerView;

public class AutoScrollBannerView extends AdsBannerView {

    public AutoScrollBannerView(Context context) {
        super(context);
    }
}
