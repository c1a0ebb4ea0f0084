// Stand-in for Coupang Ads: a Kotlin Lazy that takes the view model from the given store under the given key.
package com.coupang.ads.tools;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/**
 * Gets the model on the first getValue through a ViewModelProvider under mKey, then caches it for
 * isInitialized.
 */
public class AdsViewModelLazy<VM extends ViewModel> implements Lazy<VM> {

    private final Class<VM> mModelClass;
    private final String mKey;
    private final Function0<ViewModelStore> mStore;
    private final Function0<ViewModelProvider.Factory> mFactory;
    private VM mValue;

    public AdsViewModelLazy(Class<VM> modelClass, String key, Function0<ViewModelStore> store,
                            Function0<ViewModelProvider.Factory> factory) {
        mModelClass = modelClass;
        mKey = key;
        mStore = store;
        mFactory = factory;
    }

    @Override
    public VM getValue() {
        if (mValue == null) {
            mValue = new ViewModelProvider(mStore.invoke(), mFactory.invoke()).get(mKey, mModelClass);
        }
        return mValue;
    }

    @Override
    public boolean isInitialized() {
        return mValue != null;
    }
}
