/*
 * Sets the pending lock state whenever the owning lifecycle stops, unless the unlock activity has
 * been started; unlike LockHelper, it does not check which app is on top.
 */
package com.albetor.ui.lock;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class LockLifecycleObserver implements LifecycleObserver {

    private Context mContext;

    public LockLifecycleObserver(Context context) {
        mContext = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stop() {
        if (LockUtils.isStartedLockActivity()) {
            return;
        }
        LockUtils.setLockState(mContext, true);
    }
}
