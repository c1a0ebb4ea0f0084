package com.albetor.somtodo.api;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

/**
 * Signs in through an external account using the bundle's parameters. The last result is cached so
 * a restart can redeliver it without another request.
 */
public class ExternalLoginLoader extends AsyncTaskLoader<LoginResult> {

    private LoginResult mData;

    private Bundle bundle;

    public ExternalLoginLoader(Context context, Bundle param) {
        super(context);
        this.bundle = param;
    }

    @Override
    public LoginResult loadInBackground() {
        LoginResult data = null;
        try {
            // An IOException is swallowed, so callers receive null on network failure.
            data = new SomApi(getContext()).loginExternal(bundle);
        } catch (IOException e) {
        }
        return data;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(LoginResult data) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset()) {
            // An async result came in after the loader was reset
            return;
        }

        // Cached even while stopped, so the next onStartLoading hands it over at once.
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Starts an asynchronous external login. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Deliver any previously loaded data immediately
            deliverResult(mData);
        }

        // takeContentChanged also clears the flag. A null result, such as a failed login, triggers
        // a fresh request on every start.
        if (takeContentChanged() || mData == null) {
            // If the content has changed or no data has been loaded yet, force a new load.
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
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
