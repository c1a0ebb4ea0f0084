/*
 * Builds a SomApi on the loader's context in the background and returns its joinedKakao result, or
 * null when the call throws IOException.
 */
package com.albetor.somtodo.api.kakao;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.kakao.KakaoJoinedResult;

import java.io.IOException;

/**
 * Loader that asks the server for the Kakao joined state.
 */
public class KakaoJoinedLoader extends AsyncTaskLoader<KakaoJoinedResult> {

    public KakaoJoinedLoader(Context context) {
        super(context);

    }

    @Override
    public KakaoJoinedResult loadInBackground() {
        try {
            SomApi api = new SomApi(getContext());
            return api.joinedKakao(getContext());
        } catch (IOException e) {

        }
        // Callers receive null whenever the request failed with IOException, so they must handle a
        // missing result.
        return null;
    }


}
