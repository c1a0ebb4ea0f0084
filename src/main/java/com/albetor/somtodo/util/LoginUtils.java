/*
 * Reports whether the user is signed in by any of four routes: Facebook, Google, the app's own
 * account, or a connected Kakao account.
 */
package com.albetor.somtodo.util;

import android.content.Context;

import com.albetor.somtodo.kakao.KakaoUtils;

public class LoginUtils {

    public static final String GOOGLE_PLUS = "google";
    public static final String FACEBOOK = "facebook";

    /**
     * Each check is logged first and then evaluated again with short-circuit OR, so the same check
     * can run twice in one call.
     */
    public static boolean isLogin(Context context) {
        SomLog.i("isExternalLogin " + isExternalLogin(context));
        SomLog.i("isSomLogin " + PrefUtils.isSomLogin(context));
        SomLog.i("isKakaoLogin " + KakaoUtils.isConnectedKakaoAccount(context));
        SomLog.i("---------------------------------------------");
        return isExternalLogin(context) || PrefUtils.isSomLogin(context)
                || KakaoUtils.isConnectedKakaoAccount(context);
    }

    public static boolean isExternalLogin(Context context) {
        return PrefUtils.isFaceBookLogin(context) || PrefUtils.isGoogleLogin(context);
    }

}
