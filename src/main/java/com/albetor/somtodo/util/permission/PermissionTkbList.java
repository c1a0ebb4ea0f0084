/*
 * Names the permission strings the permission helpers use and chooses PERMISSION_ALL once, at
 * class load, from the running SDK level. Every level requests GET_ACCOUNTS and READ_PHONE_STATE.
 * API 30 to 32 adds read-storage, older levels add write-storage, and API 33 and above request no
 * storage permission.
 */
package com.albetor.somtodo.util.permission;

import android.os.Build;

public class PermissionTkbList {

    /** 요청 권한 */
    public static final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    public static final String READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS";

    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** 요청 권한 리스트 */
    public static String PERMISSION_ALL[];
    static {
        // Checked from the highest level down, so API 33 takes the first branch rather than the R
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSION_ALL = new String[]{GET_ACCOUNTS, READ_PHONE_STATE};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PERMISSION_ALL = new String[]{READ_EXTERNAL_STORAGE, GET_ACCOUNTS, READ_PHONE_STATE};
        } else {
            PERMISSION_ALL = new String[]{WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS, READ_PHONE_STATE};
        }
    }

}
