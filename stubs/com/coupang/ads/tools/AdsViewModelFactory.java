// Stand-in for Coupang Ads: makes the view model for one request.
package com.coupang.ads.tools;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.coupang.ads.viewmodels.AdsRequest;
import com.coupang.ads.viewmodels.AdsViewModel;

/**
 * Makes an AdsViewModel from the stored request; a class that cannot hold one fails the cast.
 */
public class AdsViewModelFactory implements ViewModelProvider.Factory {

    private final AdsRequest mRequest;

    public AdsViewModelFactory(AdsRequest request) {
        mRequest = request;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new AdsViewModel(mRequest));
    }
}
