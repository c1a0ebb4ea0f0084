/*
 * Starts the app's unlock screen when the screen turns on, or when the host activity resumes after
 * another package was on top, but only while the "lock" preference is true. The host activity
 * forwards its lifecycle calls here. onStart registers the screen-on receiver that onStop
 * unregisters. onPause records the top task's package for onResume to compare against.
 */
package com.albetor.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class LockHelper {
	/**
	 * Set by onActivityResult and cleared by the next onResume, so that resume skips the package
	 * check once.
	 */
	private boolean mForResult = false;
	private String mTopActivityPackageName;
	private Activity mActivity;
	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				startLockActivity();
			}
		}
	};

	public LockHelper(Activity activity) {
		mActivity = activity;
	}

	public void onStart() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		mActivity.registerReceiver(mScreenReceiver, filter);
	}

	public void onResume() {
		if (mForResult) {
			mForResult = false;
		} else {
			if (!TextUtils.isEmpty(mTopActivityPackageName)) {
				// Locks only when the package recorded at pause differs from the current top and
				// the top is not "android"; an empty or never-recorded package skips the check.
				if (!mTopActivityPackageName
						.equals(getRunningTaskTopActivityPackage())
						&& !getRunningTaskTopActivityPackage().equals("android")) {
					startLockActivity();
				}
			}
		}
	}

	public void onPause() {
		mTopActivityPackageName = getRunningTaskTopActivityPackage();
	}

	public void onStop() {
		mActivity.unregisterReceiver(mScreenReceiver);
	}

	public void onActivityResult() {
		mForResult = true;
	}

	private void startLockActivity() {
		if (isLock()) {
			Intent intent = new Intent("com.albetor.somtodo.intent.action.UNLOCK");
			// Restricting the intent to this app's package keeps the unlock action from resolving
			// to another app; the stored password travels as an extra.
			intent.setPackage(mActivity.getPackageName());
			intent.putExtra("password", getPassword());
			mActivity.startActivity(intent);
		}
	}

	private boolean isLock() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getBoolean("lock", false);
	}

	private String getRunningTaskTopActivityPackage() {
		ActivityManager am = (ActivityManager) mActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
		return info.topActivity.getPackageName();
	}

	private String getPassword() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getString("lock_password", "");
	}
}
