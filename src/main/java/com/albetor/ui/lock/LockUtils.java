/*
 * Static helpers shared by the lock classes. They find the foreground app through ActivityManager
 * and the screen state through PowerManager. Lock settings (full lock, folder lock, password and
 * pending lock state) live in default SharedPreferences, and a per-folder lock flag lives in the
 * folders content provider. The static sStartedLockActivity flag is process-wide; while it is
 * true, the lifecycle helpers skip re-arming the lock.
 */
package com.albetor.ui.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.SomLog;

import java.util.List;

public class LockUtils {
    
    /**
     * Full-lock key; setFullLock and setFolderLock each clear the other key, so those setters
     * leave at most one mode on.
     */
    private static final String KEY_LOCK = "lock";

    private static final String KEY_FOLDER_LOCK = "folder_lock";
    private static final String KEY_LOCK_PASSWORD = "lock_password";
    private static final String KEY_LOCK_STATE = "lock_state";

    /**
     * Request code passed to startActivityForResult when launching the unlock activity.
     */
    public static final int REQUEST_SINGLELOCK = 99;
    public static final int RESULT_LOCK = 15;
    
    /**
     * Static, so every helper in the process sees one value until setStartedLockActivity changes
     * it.
     */
    private static boolean sStartedLockActivity = false;

    private LockUtils() {
    }

    /**
     * Checks whether the top activity belongs to another app
     * @param context Context
     * @return false if the top activity is from own app or the system; otherwise true
     */
    public static boolean checkLock(Context context) {
        // Example: when "android" is on top the result is false, and when another app's package is
        // on top it is true.
        String pkgName = getTopActivityPackageName(context);
        if (pkgName.equals(context.getPackageName())) {
            return false;
        }
        if (pkgName.equals("android")) {
            return false;
        }
        return true;
    }

    public static String getTopActivityPackageName(Context context) {
        ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String pkg = "";
        List<RunningAppProcessInfo> runningProcesses = m.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (RunningAppProcessInfo process : runningProcesses) {
                // The first process marked IMPORTANCE_FOREGROUND wins, and only the first package
                // listed for that process is used.
                if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    pkg = process.pkgList[0];
                    break;
                }
            }
        }
        // Used when the process list is null or has no foreground entry; getRunningTasks(1)
        // returns at most the most recent task.
        if(TextUtils.isEmpty(pkg)) {
            // fall back to the currently running task
            List<RunningTaskInfo> taskInfo = m.getRunningTasks(1);
            if (taskInfo.size() > 0) {
                pkg = taskInfo.get(0).topActivity.getPackageName();
            }
        }
        return pkg;
    }

    /**
     * Get top activity's class name
     * @param context Context
     * @return class name of the top activity; otherwise empty string
     */
    public static String getTopActivityClassName(Context context) {
        ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is inspected.
        List<RunningTaskInfo> taskInfo = m.getRunningTasks(1);

        String topActivity = "";
        if (!taskInfo.isEmpty()) {
            ComponentName componentName = taskInfo.get(0).topActivity;
            topActivity = componentName.getClassName();
        }

        return topActivity;
    }

    @SuppressLint("InlinedApi")
    public static boolean isScreenOff(Context context) {
    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	// Inverts isScreenOn, so it returns true exactly when the screen is reported off.
    	return pm.isScreenOn() ? false : true;
    }

    public static void startLockActivity(Activity activity, boolean singleLock) {
        // A folderId of -1 is forwarded when no specific folder applies.
        startLockActivity(activity, singleLock, -1);
    }

    public static void startLockActivity(Activity activity, boolean singleLock, long folderId) {
        SomLog.e("LockHelper", "folderId " + folderId);

        // Full lock always launches the unlock activity; folder lock launches it only when
        // singleLock is true. Example: full lock off, folder lock on and singleLock false launches
        // nothing.
        if (isFullLock(activity) || (isFolderLock(activity) && singleLock)) {
            Intent intent = new Intent("com.albetor.somtodo.intent.action.UNLOCK");
            intent.putExtra("SINGLELOCK", singleLock);
            intent.putExtra("folderId", folderId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Restricts intent resolution to this app's own components.
            intent.setPackage(activity.getPackageName());
            // The result comes back to the activity's onActivityResult under REQUEST_SINGLELOCK.
            activity.startActivityForResult(intent, LockUtils.REQUEST_SINGLELOCK);
        }
    }
    
    public static boolean isStartedLockActivity() {
    	return sStartedLockActivity;
    }
    
    public static void setStartedLockActivity(boolean started) {
    	sStartedLockActivity = started;
    }

    public static String getPassword(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(KEY_LOCK_PASSWORD, "");
    }

    public static boolean isSingleLock(Context context, long folderId) {
    	Uri url = ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, folderId);
    	// Reads only the folder row's "lock" column; a positive value means locked, and a missing
    	// row yields false.
    	Cursor c = context.getContentResolver().query(url, new String[] { "lock" }, null, null, null);
    	boolean result = false;
    	try {
    		if (c.moveToFirst()) {
    			result = c.getInt(0) > 0;
    		}
    	} finally {
    		// Closing in finally releases the cursor even if reading it throws.
    		c.close();
    	}
    	return result;
    }

    public static boolean isLock(Context context) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // True when either full lock or folder lock is on.
        return p.getBoolean(KEY_LOCK, false) || p.getBoolean(KEY_FOLDER_LOCK, false);
    }
    
    public static boolean isFullLock(Context context) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(KEY_LOCK, false);
    }
    
    public static boolean isFolderLock(Context context) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(KEY_FOLDER_LOCK, false);
    }
    
    public static void setFullLock(Context context, String pass) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(KEY_LOCK, true);
        edit.putBoolean(KEY_FOLDER_LOCK, false);
        edit.putString(KEY_LOCK_PASSWORD, pass);
        // commit writes synchronously, so the next read of these preferences sees the new mode and
        // password.
        edit.commit();
    }
    
    public static void setFolderLock(Context context, String pass) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(KEY_LOCK, false);
        edit.putBoolean(KEY_FOLDER_LOCK, true);
        edit.putString(KEY_LOCK_PASSWORD, pass);
        edit.commit();
    }
    
    /**
     * Removes all three lock keys, then passes no selection to the folders provider, asking it to
     * set lock to 0 on every folder row.
     */
    public static void unlock(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.remove(LockUtils.KEY_LOCK);
        edit.remove(LockUtils.KEY_FOLDER_LOCK);
        edit.remove(LockUtils.KEY_LOCK_PASSWORD);
        edit.commit();

        ContentValues values = new ContentValues();
        values.put("lock", 0);
        context.getContentResolver().update(SomTodo.Folders.CONTENT_URI, values, null, null);
    }

    public static void setLockState(Context context, boolean isLock) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(KEY_LOCK_STATE, isLock);
        // Synchronous commit, so the isLockState check in the next lifecycle callback sees the
        // value just written.
        edit.commit();
    }

    public static boolean isLockState(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(KEY_LOCK_STATE, false);
    }
}
