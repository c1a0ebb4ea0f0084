/*
 * Persists one boolean per permission in the private "permission_status" preferences, under the
 * key "RATIONALE_<permission>". PermissionUtils sets the flag when it asks again after the system
 * offered a rationale. It later reads the flag to tell a permanent denial from a first request.
 * Callers share one lazily created instance through getInstance.
 */
package com.albetor.somtodo.util.permission;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionPref {

    private static PermissionPref Instance;

    private static final String PREF_NAME = "permission_status";

    private Context mContext;

    /**
     * Keeping the application context lets the shared instance outlive any activity passed in.
     */
    public PermissionPref(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used. Later calls return the same instance whatever
     * context they pass.
     */
    public static PermissionPref getInstance(Context context) {
        if (Instance == null) {
            Instance = new PermissionPref(context);
        }
        return Instance;
    }

    public void setRationaleMessage(String permission, boolean isShow) {
        setBoolean("RATIONALE_" + permission, isShow);
    }

    public void setRationaleMessages(String[] permissions, boolean isShow) {
        for (int i = 0; i < permissions.length; i++) {
            setRationaleMessage(permissions[i], isShow);
        }
    }

    /**
     * An unflagged permission reads as false.
     */
    public boolean isRationaleMessage(String permission) {
        return getBoolean("RATIONALE_" + permission, false);
    }

    /**
     * True as soon as any one permission is flagged. An empty array gives false.
     */
    public boolean isRationaleMessages(String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (isRationaleMessage(permissions[i])) {
                return true;
            }
        }
        return false;
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor pEditor = sharedPreferences.edit();
        pEditor.putBoolean(key, value);
        // apply writes to disk in the background, but a following getBoolean on the same
        // preferences already sees the new value.
        pEditor.apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getBoolean(key, defValue);
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every stored flag, so each permission is treated as never re-requested.
     */
    public void clearAll() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor pEditor= sharedPreferences.edit();
        pEditor.clear();
        pEditor.apply();
    }
}
