/*
 * Stores the linked account's state in one private SharedPreferences file named by
 * PREFERENCES_NAME: a connected flag, access and refresh tokens, v1 and v2 user ids, a temporary
 * id and password, and a login version. Every accessor reopens that file. Every writer calls
 * commit, which writes synchronously, so a caller on the main thread waits for disk. Getters
 * return null when a key is missing, except the connected flag, which falls back to false.
 * isKakaoApiV2 and getKakaoApiId choose which stored user id identifies the account.
 */
package com.albetor.somtodo.kakao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class KakaoUtils {
	public static final String CLIENT_ID = "YOUR_KAKAO_CLIENT_ID";
	
	/**
	 * Differs from KakaoIntent.ACTION_SEND_KAKAO, which is the action that class broadcasts.
	 */
	public static final String ACTION_SEND_KAKAO = "com.albetor.somtodo.SEND_KAKAO";
	
	public static final String PREFERENCES_NAME = "com.albetor.somtodo.kakao_preferences";
	public static final String PREFERENCES_CONNECTED_KAKAO_ACCOUNT_KEY = "connected_kakao_account";
	public static final String PREFERENCES_KAKAO_ACCESS_TOKEN = "kakao_access_token";
	public static final String PREFERENCES_KAKAO_REFRESH_TORKEN = "kakao_refresh_token";
	public static final String PREFERENCES_KAKAO_USER_ID = "kakao_user_id";
	public static final String PREFERENCES_KAKAO_USER_ID_V2 = "kakao_user_v2_id";
	public static final String PREFERENCES_KAKAO_TMPID = "kakao_tmpid";
	public static final String PREFERENCES_KAKAO_TMPPW = "kakao_tmppw";
	private static final String PREFERENCES_KAKAO_LOGIN_VERSION = "kakao_login_version";

	public static boolean isConnectedKakaoAccount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Boolean connectedKakaoAccount = false;
		// getBoolean throws ClassCastException when the key holds a non-boolean value; the catch
		// turns that into false.
		try {
			connectedKakaoAccount = preferences.getBoolean(PREFERENCES_CONNECTED_KAKAO_ACCOUNT_KEY, false);
		} catch (Exception e) {
		}
		return connectedKakaoAccount;
	}
	
	/**
	 * Returns the v2 id when isKakaoApiV2 says so, else the v1 id, which is null if neither was
	 * stored.
	 */
	public static String getKakaoApiId(Context context) {
		if (isKakaoApiV2(context)) {
			return getKakaoUserIdv2(context);
		} else {
			return getKakaoUserIdv1(context);
		}
	}
	
	/**
	 * TextUtils.isEmpty treats null and an empty string alike. userIdv2 and v2UserId read the same
	 * key, so the result is true exactly when a non-empty v2 id is stored. A v1 id of 123 with no
	 * v2 id gives false; a v2 id of 456 gives true whatever the v1 id holds.
	 */
	public static boolean isKakaoApiV2(Context context) {
		String userIdv1 = getKakaoUserIdv1(context);
		String userIdv2 = getKakaoUserIdv2(context);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		    
		String v2UserId = preferences.getString(PREFERENCES_KAKAO_USER_ID_V2, null);
		if (!TextUtils.isEmpty(userIdv2)) {
			return true;
		} else if (!TextUtils.isEmpty(v2UserId)) {
			if (!TextUtils.isEmpty(userIdv1)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Writes the flag that isConnectedKakaoAccount reads.
	 */
	public static void putConnectedKakaoAccount(Context context, boolean isConnected) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCES_CONNECTED_KAKAO_ACCOUNT_KEY, isConnected);
		editor.commit();
	}
	
	public static String getKakaoAccessToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_ACCESS_TOKEN, null);
	}
	
	public static String getKakaoRefreshToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_REFRESH_TORKEN, null);
	}
	
	/**
	 * The v1 id written here decides getKakaoApiId only when no v2 id is stored.
	 */
	public static void putKakaoUserIdv1(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PREFERENCES_KAKAO_USER_ID, userId);
		editor.commit();
	}
	
	public static String getKakaoUserIdv1(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_USER_ID, null);
	}
	
	public static String getKakaoUserIdv2(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_USER_ID_V2, null);
	}
	
	public static void putKakaoUserIdv2(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PREFERENCES_KAKAO_USER_ID_V2, userId);
		editor.commit();
	}
	
	
	/**
	 * Writes only the connected flag as true, the same effect as putConnectedKakaoAccount(context,
	 * true).
	 */
	public static void setKakaoAccountInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCES_CONNECTED_KAKAO_ACCOUNT_KEY, true);
		editor.commit();
	}
	
	/**
	 * Removes seven keys in one commit; the login version key is not among them, so a stored
	 * version survives this call.
	 */
	public static void removeKakaoPreference(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove(PREFERENCES_CONNECTED_KAKAO_ACCOUNT_KEY);
		editor.remove(PREFERENCES_KAKAO_ACCESS_TOKEN);
		editor.remove(PREFERENCES_KAKAO_REFRESH_TORKEN);
		editor.remove(PREFERENCES_KAKAO_USER_ID);
		editor.remove(PREFERENCES_KAKAO_USER_ID_V2);
		editor.remove(PREFERENCES_KAKAO_TMPID);
		editor.remove(PREFERENCES_KAKAO_TMPPW);
		editor.commit();
	}
	
	public static String getKakaoTmpid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_TMPID, null);
	}
	
	/**
	 * The temporary id and password are kept as plain strings in this preference file and are
	 * cleared by removeKakaoPreference.
	 */
	public static void putKakaoTmpid(Context context, String tmpid) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PREFERENCES_KAKAO_TMPID, tmpid);
		editor.commit();
	}
	
	public static String getKakaoTmppw(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KAKAO_TMPPW, null);
	}
	
	public static void putKakaoTmppw(Context context, String tmppw) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PREFERENCES_KAKAO_TMPPW, tmppw);
		editor.commit();
	}
	
	/**
	 * Stored with putInt, so the value must be read back with getInt under the same private key.
	 */
	public static void putLoginVersion(Context context, int version) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(PREFERENCES_KAKAO_LOGIN_VERSION, version);
		editor.commit();
	}
}
