/*
 * Also re-arms the lock in onStop when the screen is off, even if this app is still on top.
 */
package com.albetor.ui.lock;

import android.app.Activity;

public class LockHelperHoneycomb extends LockHelper {

    public LockHelperHoneycomb(Activity activity) {
        super(activity);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (LockUtils.isStartedLockActivity()) {
            return;
        }

        if (LockUtils.isScreenOff(getActivity())) {
            LockUtils.setLockState(getActivity(), true);
        }
    }
}
