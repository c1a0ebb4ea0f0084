// Stand-in for Coupang Ads: loading always succeeds with a placeholder ad, handed to observers later on the main thread.
package com.coupang.ads.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.coupang.ads.java.Result;

public class AdsViewModel extends ViewModel {

    private final MutableLiveData<Result<String>> mData = new MutableLiveData<>();

    public AdsViewModel(AdsRequest request) {
    }

    public void observe(LifecycleOwner owner, Observer<Result<String>> observer) {
        mData.observe(owner, observer);
    }

    public void loadAdData() {
        mData.postValue(new Result<String>("Ad"));
    }
}
