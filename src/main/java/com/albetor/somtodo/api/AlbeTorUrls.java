/*
 * Builds the web and API addresses the app opens. The scheme and host constants are composed once,
 * at class initialization, from isTestServer. makeAlbeTorWebUrl appends a shared query of
 * platform, app, version and language, plus an optional extra query. The Kakao and tutorial
 * helpers add their own parameters on top of that.
 */
package com.albetor.somtodo.api;

import android.content.Context;

import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.util.Utils;

public class AlbeTorUrls {
    /**
     * Read only while the static fields below are initialized, so changing it later leaves every
     * built URL unchanged. It is declared above HTTP and TEST because static initializers run in
     * textual order.
     */
    public static Boolean isTestServer = false;

    private static String HTTP = isTestServer ? "http" : "https";
    private static String TEST = isTestServer ? "test." : "";
    private AlbeTorUrls() {

    }

    public static String makeAlbeTorWebUrl(String url, Context context,
                                            String param) {
        StringBuilder result_param = new StringBuilder();
        result_param.append(url);
        result_param.append("?");
        result_param.append("o=android");
        result_param.append("&");
        result_param.append("a=todo");
        result_param.append("&");
        result_param.append("v=");
        result_param.append(Utils.getVersionName(context));
        result_param.append("&");
        result_param.append("l=");
        result_param.append(Utils.getLanguageWeb());
        if (param != null)
            result_param.append("&" + param);

        return result_param.toString();
    }

    public static String makeAlbeTorWebUrl(String url, Context context) {
        return makeAlbeTorWebUrl(url, context, null);
    }

    /**
     * Unlike API_BASE_URL, this address ignores isTestServer and always uses https.
     */
    public static final String API_BASE_URL_STATIC = "https://api.todo-cloud.example";
    public static final String API_BASE_URL = HTTP + "://api." + TEST + "todo-cloud.example";
    public static final String API_SIGNIN = API_BASE_URL + "/oauth/signin";
    public static final String API_LOGOUT = API_BASE_URL + "/user/logout";
    public static final String SIGNUP = HTTP + "://m." + TEST + "todo-cloud.example/user/signup";
    public static final String FINDPW = HTTP + "://m." + TEST + "todo-cloud.example/user/findpw";
    public static final String ABOUT = HTTP + "://m." + TEST + "todo-cloud.example/about/service";
    public static final String NOTICE = HTTP + "://m." + TEST + "todo-cloud.example/help/notice";
    public static final String FAQ = HTTP + "://m." + TEST + "todo-cloud.example/help/faq";
    public static final String TERMS = HTTP + "://m." + TEST + "todo-cloud.example/user/terms";
    public static final String PRIVACY = HTTP + "://m." + TEST + "todo-cloud.example/user/privacy";
    public static final String TUTORIAL = HTTP + "://m." + TEST + "todo-cloud.example/tutorial/tutorial";
    public static final String MOBILE = HTTP + "://m." + TEST + "todo-cloud.example";
    public static final String FAQ_NEW = MOBILE + "/help/qna";
    public static final String LICENSE = MOBILE + "/help/opensource";

    public static String getKakaoUserChangeSom(Context context) {
        // The lang parameter comes from Utils.getLanguage, separately from the l parameter that
        // makeAlbeTorWebUrl adds from getLanguageWeb.
        String param = "kakao_id=" + KakaoUtils.getKakaoApiId(context) + "&temp_id=" + KakaoUtils.getKakaoTmpid(context) + "&lang=" + Utils.getLanguage();
        return makeAlbeTorWebUrl(MOBILE + "/user/change_id", context, param);
    }

    public static String makeTutorialUrl(Context context, String type) {
        String url = makeAlbeTorWebUrl(TUTORIAL, context);
        // The type goes after the shared query; for example, type intro gives a URL ending in
        // &t=intro.
        url += "&t=" + type;
        return url;
    }
}
