// Stand-in for the Kakao SDK v2: nothing to initialize.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {

    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
    }
}
