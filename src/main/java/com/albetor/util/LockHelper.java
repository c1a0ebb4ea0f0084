/*
 * Shows the app's unlock screen when the screen turns on, or when the activity resumes under a
 * different top package than it paused with, provided the "lock" preference is true. The owning
 * activity must forward onStart, onResume, onPause, onStop and onActivityResult. onStart and
 * onStop pair the receiver registration, and onPause supplies the package that onResume compares.
 */
package com.albetor.util;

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
	 * True between onActivityResult and the following onResume, which consumes it and skips the
	 * lock check for that resume.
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
				// Any change of top package between pause and resume locks, including a system
				// package; a null or empty recorded package skips the comparison.
				if (!mTopActivityPackageName
						.equals(getRunningTaskTopActivityPackage())) {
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
			intent.setPackage(mActivity.getPackageName());
			// The password defaults to an empty string when no "lock_password" preference is
			// stored.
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
