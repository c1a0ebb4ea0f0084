// Stand-in for Coupang Ads: the SDK's own ViewModel store, shared by the whole process.
package com.coupang.ads;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public final class AdsContext {

    private static final ViewModelStore STORE = new ViewModelStore();

    public static final ViewModelStoreOwner context = new ViewModelStoreOwner() {
        @Override
        public ViewModelStore getViewModelStore() {
            return STORE;
        }
    };

    private AdsContext() {
    }
}
