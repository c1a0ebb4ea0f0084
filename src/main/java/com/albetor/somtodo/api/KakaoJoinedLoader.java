/*
 * Fetches a KakaoJoinedResult from SomApi.joinedKakao on a loader's background thread. An
 * IOException is swallowed and the result is then null. With no onStartLoading override, a load
 * runs only when the caller forces it.
 */
package com.albetor.somtodo.api;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.kakao.KakaoJoinedResult;

import java.io.IOException;

public class KakaoJoinedLoader extends AsyncTaskLoader<KakaoJoinedResult> {

    public KakaoJoinedLoader(Context context) {
        super(context);
    }

    @Override
    public KakaoJoinedResult loadInBackground() {
        KakaoJoinedResult data = null;
        try {
            data = new SomApi(getContext()).joinedKakao(getContext());
        } catch (IOException e) {
        }
        return data;
    }

}
