/*
 * Sends a broadcast with ACTION_SEND_KAKAO and no extras; this string differs from
 * KakaoUtils.ACTION_SEND_KAKAO, so receivers must register for this one.
 */
package com.albetor.somtodo.kakao;

import android.content.Context;
import android.content.Intent;

public class KakaoIntent {
	public static final String ACTION_SEND_KAKAO = "com.albetor.somtodo.intent.action.SEND_KAKAO";
	
	public static void sendKakaoBroadcast(Context context) {
		context.sendBroadcast(new Intent(KakaoIntent.ACTION_SEND_KAKAO));
	}
}
