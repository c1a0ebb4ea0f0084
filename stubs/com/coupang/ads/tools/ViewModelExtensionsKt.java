// Stand-in for Coupang Ads: the Java entry point that makes an activity-scoped ads view model.
package com.coupang.ads.tools;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.coupang.ads.config.AdsCreativeSize;
import com.coupang.ads.config.AdsMode;
import com.coupang.ads.viewmodels.AdsRequest;
import com.coupang.ads.viewmodels.AdsViewModel;

/**
 * Keys the view model by the request's text, so equal arguments share one model per activity.
 */
public final class ViewModelExtensionsKt {

    private ViewModelExtensionsKt() {
    }

    public static AdsViewModel createAdsViewModelJava(FragmentActivity activity, Class<AdsViewModel> modelClass,
                                                      String widgetId, AdsCreativeSize size, AdsMode mode,
                                                      String pageName, String location) {
        AdsRequest request = new AdsRequest(widgetId, size, mode, pageName, location);
        return new ViewModelProvider(activity, new AdsViewModelFactory(request)).get(request.toString(), modelClass);
    }
}
