/*
 * Adds a one-second polling check, started in onPause when the system package "android" is on top,
 * full lock is set and locking is enabled. Each check sets the lock state if another app has come
 * to the top or the screen is off, and otherwise schedules itself again. Polling stops when this
 * app is back on top, when the unlock activity has been started, in onResume and in onDestroy.
 */
package com.albetor.ui.lock;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class LockHelperJellyBean extends LockHelperHoneycomb {

    private static final int LOCK_CHECK_DELAY = 1000;
    private static final int MESSAGE_LOCK_CHECK = 0;

    /**
     * Built without a Looper, so it runs on the thread that constructs the helper.
     */
    private Handler mLockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOCK_CHECK) {

                if (LockUtils.isStartedLockActivity()) {
                    return;
                }

                String pkg = LockUtils.getTopActivityPackageName(getActivity());
                // Returning without rescheduling ends polling once this app is on top again.
                if (pkg.equals(getActivity().getPackageName())) {
                    return;
                }

                if (LockUtils.checkLock(getActivity())
                        || LockUtils.isScreenOff(getActivity())) {
                    LockUtils.setLockState(getActivity(), true);
                } else {
                    // keep lock checking
                    sendEmptyMessageDelayed(MESSAGE_LOCK_CHECK, LOCK_CHECK_DELAY);
                }
            }
        }
    };

    public LockHelperJellyBean(Activity activity) {
        super(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels a pending check once the activity is visible again.
        removeLockHandlerMessage();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (LockUtils.getTopActivityPackageName(getActivity()).equals("android")) {
            if (LockUtils.isFullLock(getActivity())) {
                if (isLockEnabled()) {
                    mLockHandler.sendEmptyMessageDelayed(MESSAGE_LOCK_CHECK, LOCK_CHECK_DELAY);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keeps a queued check from running against a destroyed activity.
        removeLockHandlerMessage();
    }

    private void removeLockHandlerMessage() {
        if (mLockHandler.hasMessages(MESSAGE_LOCK_CHECK)) {
            mLockHandler.removeMessages(MESSAGE_LOCK_CHECK);
        }
    }
}
