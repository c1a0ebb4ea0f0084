// Stand-in for Coupang Ads: what an ad is asked for; its text keys the view model.
package com.coupang.ads.viewmodels;

import com.coupang.ads.config.AdsCreativeSize;
import com.coupang.ads.config.AdsMode;

/**
 * Only toString is defined; createAdsViewModelJava uses it as the view model's key.
 */
public class AdsRequest {

    private final String mWidgetId;
    private final AdsCreativeSize mSize;
    private final AdsMode mMode;
    private final String mPageName;
    private final String mLocation;

    public AdsRequest(String widgetId, AdsCreativeSize size, AdsMode mode, String pageName, String location) {
        mWidgetId = widgetId;
        mSize = size;
        mMode = mode;
        mPageName = pageName;
        mLocation = location;
    }

    @Override
    public String toString() {
        return "AdsRequest(widgetId=" + mWidgetId + ", size=" + mSize + ", mode=" + mMode
                + ", pageName=" + mPageName + ", location=" + mLocation + ")";
    }
}
