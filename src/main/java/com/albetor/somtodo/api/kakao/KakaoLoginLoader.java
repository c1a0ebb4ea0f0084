/*
 * Loads a LoginResult in the background by passing the caller's Bundle to SomApi.loginKakao, and
 * tags crash reports with the bundle's "id" when the code is 200. The last delivered result is
 * cached in mData, so a restart redelivers it without a new request. A null result, which any
 * exception produces, leaves the cache empty, so the next start loads again.
 */
package com.albetor.somtodo.api.kakao;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.albetor.somtodo.api.LoginResult;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.util.SomLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader that logs in with a Kakao account.
 */
public class KakaoLoginLoader extends AsyncTaskLoader<LoginResult> {

    private LoginResult mData;
    private Bundle bundle;

    public KakaoLoginLoader(Context context, Bundle bundle) {
        super(context);
        this.bundle = bundle;
    }

    @Override
    public LoginResult loadInBackground() {
        // The bundle must be non-null here; its "id" entry becomes the crash-report user id after
        // a successful login.
        final String id = bundle.getString("id");
        JSONObject descriptor = new JSONObject();
        try {
            descriptor.put("kakaoid", id);
            descriptor.put("version", 2);
            descriptor.put("oauth_consumer_key", "YOUR_OAUTH_CONSUMER_KEY");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        try {
            SomApi api = new SomApi(getContext());
            LoginResult loginResult = api.loginKakao(bundle);
            if (loginResult.getCode() == 200) {
                FirebaseCrashlytics.getInstance().setUserId(id);
            }
            return loginResult;
        } catch (Exception e) {
            SomLog.w("KakaoLoginLoader", e);
        }
        return null;
    }

    @Override
    public void deliverResult(LoginResult data) {
        if (isReset()) {
            // An async query came in while the loader is stopped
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

        // Loads when a content change was flagged or nothing is cached, so an earlier failure
        // (null) is retried on the next start.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

}
