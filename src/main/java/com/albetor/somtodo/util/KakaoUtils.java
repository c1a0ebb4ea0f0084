/*
 * Holds the constants for a chat-app link scheme and a send intent. It also tests whether a scheme
 * equals that fixed scheme; null gives false.
 */
package com.albetor.somtodo.util;

public class KakaoUtils {
	public static final String SCHEME = "kakaoYOUR_KAKAO_APP_KEY";

	public static final String ACTION_SEND_KAKAO = "com.albetor.somtodo.SEND_KAKAO";
	public static final String EXTRA_CLIENT_TOKEN = "client_token";
	public static final String EXTRA_CHATROOM_TITLE = "chatroom_title";

	public static boolean isChattingPlusScheme(String scheme) {
		if (SCHEME.equals(scheme)) {
			return true;
		}
		return false;
	}
}
