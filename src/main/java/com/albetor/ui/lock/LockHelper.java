/*
 * Ties an app-lock screen to an activity's lifecycle through a pending "lock state" flag kept in
 * default SharedPreferences. The flag is set in onStop when another app is on top, or in onCreate
 * for a freshly created task root. It is read in onStart and onResume: if it is set and this
 * activity has locking enabled, LockUtils launches the unlock activity, and the flag is then
 * cleared. The per-activity options mLockEnabled and mSingleLock survive recreation through
 * onSaveInstanceState and onCreate. The owning activity must forward each of its callbacks.
 */
package com.albetor.ui.lock;

import android.app.Activity;
import android.os.Bundle;

import com.albetor.somtodo.util.SomLog;

public class LockHelper {

    private static final String LOG_TAG = "LockHelper";

    private boolean mLockEnabled = true;
    private boolean mSingleLock = false;
    private Activity mActivity;

    /**
     * Returns the JellyBean subclass, so its added screen-off and polling behaviour always
     * applies.
     */
    public static LockHelper newInstance(Activity activity) {
        return new LockHelperJellyBean(activity);
    }

    protected LockHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        log("onCreate()");

        // Recreated activities restore their flags; only a fresh task root arms the lock, so the
        // first onStart asks for unlocking.
        if (savedInstanceState != null) {
            mLockEnabled = savedInstanceState.getBoolean("lock_enabled", true);
            mSingleLock = savedInstanceState.getBoolean("single_lock", true);
        } else {
            if (mActivity.isTaskRoot()) {
                LockUtils.setLockState(mActivity, true);
            }
        }
    }

    public void onStart() {
        log("onStart()");

        SomLog.d(LOG_TAG, "isLockState " + LockUtils.isLockState(mActivity));
        SomLog.d(LOG_TAG, "mLockEnabled " + mLockEnabled);
        if (LockUtils.isLockState(mActivity)) {
            if (mLockEnabled) {
                LockUtils.startLockActivity(mActivity, mSingleLock);
            }
            // Cleared whether or not the unlock activity was launched, so the onResume that
            // follows onStart does not launch it a second time.
            LockUtils.setLockState(mActivity, false);
        }
    }

    public void onResume() {
        log("onResume()");

        // Repeats the onStart check for a resume that has no preceding onStart.
        if (LockUtils.isLockState(mActivity)) {
            if (mLockEnabled) {
                LockUtils.startLockActivity(mActivity, mSingleLock);
            }
            LockUtils.setLockState(mActivity, false);
        }
    }

    public void onPause() {
        log("onPause");
    }

    public void onStop() {
        log("onStop()");

        // While the unlock activity has been started, this activity being stopped is expected and
        // must not re-arm the lock.
        if (LockUtils.isStartedLockActivity()) {
            return;
        }

        // Re-arms only when the top package is neither this app nor the system package "android".
        if (LockUtils.checkLock(mActivity)) {
            LockUtils.setLockState(mActivity, true);
        }
    }

    public void onDestroy() {
        log("onDestroy()");
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        log("onSaveInstanceState()");

        savedInstanceState.putBoolean("lock_enabled", mLockEnabled);
        savedInstanceState.putBoolean("single_lock", mSingleLock);
    }

    public boolean isLockEnabled() {
        return mLockEnabled;
    }

    public void setLockEnabled(boolean enabled) {
        mLockEnabled = enabled;
    }

    public boolean isSingleLock() {
        return mSingleLock;
    }

    public void setSingleLock(boolean singleLock) {
        mSingleLock = singleLock;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * Each call queries ActivityManager and PowerManager, so a log line costs several
     * system-service lookups.
     */
    private void log(String message) {
        SomLog.v(LOG_TAG, message + " : " + LockUtils.getTopActivityPackageName(mActivity) + ", " + LockUtils.getTopActivityClassName(mActivity) + ", Screen Off ? " + LockUtils.isScreenOff(mActivity));
    }
}
