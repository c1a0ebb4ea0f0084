/*
 * Runs SomApi.convertKakao on a background thread with the bundle given at construction and
 * delivers the returned string. The result is cached, so a restarted loader hands it back without
 * another call.
 */
package com.albetor.somtodo.kakao;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.util.SomLog;

import java.io.IOException;

public class KakaoConvertLoader extends AsyncTaskLoader<String> {
    private String mData;
    private Bundle bundle;
    public KakaoConvertLoader(Context context, Bundle bundle) {
        super(context);
        this.bundle = bundle;
    }

	@Override
	public String loadInBackground() {
	     
		String nonce;
		 try {
			 SomApi api = new SomApi(getContext());
			 nonce = api.convertKakao(bundle);
		} catch (IOException e) {
			SomLog.e(e.getMessage() + "");
			nonce = "";
		}
		 
		 return nonce;
	}

    @Override
    public void deliverResult(String data) {
        // A result arriving after reset is dropped and not cached.
        if (isReset()) {
 
            return;
        }
 
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
	
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
 
        // A new load runs only when nothing is cached or the content changed since the last load.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }
 
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
 
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }
}
