/*
 * Runs runtime permission requests for one activity and reports the outcome through
 * PermissionListener. Each request takes one of three paths: a first ask, a repeat ask after the
 * system offers a rationale (which also sets the PermissionPref flag), or a dialog that opens the
 * app settings screen. The dialog appears when the system no longer offers a rationale but the
 * flag is already set. The host activity must forward onRequestPermissionsResult and
 * onActivityResult here. mRequestPermissionList carries the settings-path permissions across the
 * trip to settings and back. Results arriving before setPermissionListener are not delivered.
 */
package com.albetor.somtodo.util.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.SomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    /**
     * Distinguishes the system permission prompt from a return from the settings screen. The host
     * must pass these codes through unchanged.
     */
    private static final int REQUEST_CODE = 39204;
    private static final int REQUEST_CODE_SETTING = 39205;

    /**
     * Filled only on the settings path, and read and cleared in onActivityResult.
     */
    private ArrayList<String> mRequestPermissionList;
    private PermissionListener mPermissionListener;
    private AppCompatActivity mActivity;

    public PermissionUtils(AppCompatActivity activity) {
        mActivity = activity;
        mRequestPermissionList = new ArrayList<>();
    }

    /**
     * isOverMarshmallow returns true, so this always asks ContextCompat.
     */
    @SuppressLint("NewApi")
    public static boolean checkPermissionGranted(Context context, String permission) {
        if(!isOverMarshmallow()) {
            return true;
        }

        int permissionResult = ContextCompat.checkSelfPermission(context, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static boolean checkAllPermissionGranted(Context context, String... permissions) {
        if(!isOverMarshmallow()) {
            return true;
        }

        for(String permission : permissions) {
            int permissionResult = ContextCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true unconditionally, so every guard that calls it passes.
     */
    private static boolean isOverMarshmallow() {
        return true;
    }

    /**
     * Opens the system app-details screen for this package. Its close comes back to
     * onActivityResult with the given requestCode.
     */
    public static void openAppSettings(AppCompatActivity activity, int requestCode){
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * Maps the four permissions below to localized labels. Any other permission,
     * READ_PHONE_NUMBERS included, or an empty label yields "Unknown". The map is rebuilt on every
     * call.
     */
    private static String findPermissionName(Context context, String permission) {
        HashMap<String, String> permissionMap = new HashMap<>();
        permissionMap.put(PermissionTkbList.GET_ACCOUNTS, context.getString(R.string.permission_name_GET_ACCOUNTS));
        permissionMap.put(PermissionTkbList.READ_PHONE_STATE, context.getString(R.string.permission_name_READ_PHONE_STATE));
        permissionMap.put(PermissionTkbList.READ_EXTERNAL_STORAGE, context.getString(R.string.permission_name_READ_EXTERNAL_STORAGE));
        permissionMap.put(PermissionTkbList.WRITE_EXTERNAL_STORAGE, context.getString(R.string.permission_name_WRITE_EXTERNAL_STORAGE));

        String permissionName = "Unknown";
        if (permissionMap.containsKey(permission) && !TextUtils.isEmpty(permissionMap.get(permission))) {
            permissionName = permissionMap.get(permission);
        }
        return permissionName;
    }

    /**
     * 권한 요청하는 부분
     * 권한이 없을 경우 처음 요청하는 부분과, 거부한 경우 두번째 이상부터 요청하는 부분이 다름.
     *
     * */


    /** 단일 권한 요청 */
    public void requestPermission(String permission) {

        if (!isOverMarshmallow()) {
            SomLog.d("requestPermissions >> isSdkVersionOverM is false. return.");
            return;
        }

        String[] permissions = new String[] { permission };

        // The system returns true after a denial that is not permanent. It returns false both
        // before the first ask and after a permanent denial, and the stored flag is what separates
        // those two cases.
        boolean isSecond = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        boolean isFirstRequestAndSecondDenied = PermissionPref.getInstance(mActivity).isRationaleMessage(permission);
        SomLog.d(TAG, "requestPermission >> isSecond : " + isSecond + ", isRationaleMessage : " + isFirstRequestAndSecondDenied);

        // Trace: on the first call, rationale false and flag false take the last branch. After one
        // denial, rationale true sets the flag and asks again. After a permanent denial, rationale
        // false and flag true show the settings dialog.
        if (!isSecond && isFirstRequestAndSecondDenied) {
            // 앱 정보창 이동
            SomLog.v(TAG, "requestPermission >> 1");
            // Replacing the list makes onActivityResult report exactly this permission.
            mRequestPermissionList.clear();
            mRequestPermissionList.add(permission);

            StringBuilder alertMessage = new StringBuilder();
            alertMessage.append(mActivity.getString(R.string.permission_system_setting_move_message)).append("\n\n");
            alertMessage.append(mActivity.getString(R.string.permission_system_setting_move_detail));

            String permissionName = findPermissionName(mActivity, permission);
            alertMessage.append(" ").append(permissionName);

            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(" " + permissionName);

            // The negative button only dismisses the dialog, so the listener gets no report for
            // this attempt.
            new AlertDialog
                    .Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.permission_system_setting_move_title))
                    .setMessage(alertMessage.toString())
                    .setCancelable(false)
                    .setNegativeButton(R.string.next_try, null)
                    .setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 앱 정보창
                            openAppSettings(mActivity, REQUEST_CODE_SETTING);
                        }
                    })
                    .show();
        } else if (isSecond) {
            // 권한 요청 두번째
            SomLog.v(TAG, "requestPermission >> 2");
            // Setting the flag before asking is what later routes a permanent denial to the
            // settings dialog.
            PermissionPref.getInstance(mActivity).setRationaleMessage(permission, true);
            ActivityCompat.requestPermissions(mActivity,
                    permissions,
                    REQUEST_CODE);

        } else {
            // 권한 요청 최초
            SomLog.v(TAG, "requestPermission >> 3");
            ActivityCompat.requestPermissions(mActivity,
                    permissions,
                    REQUEST_CODE);
        }
    }

    /** 다중 권한 요청 */
    public void requestPermissions(String[] permissions) {
        // The rationale check and the flag are combined across the whole set, rather than tracked
        // per permission.
        if (!isOverMarshmallow()) {
            SomLog.d("requestPermissions >> isSdkVersionOverM is false. return.");
            return;
        }

        // True if any one permission in the set was flagged earlier.
        boolean isFirstRequestAndSecondDenied = PermissionPref.getInstance(mActivity).isRationaleMessages(permissions);

        boolean isSecond = false;
        // Stops at the first permission that shows a rationale. The settings dialog therefore
        // appears only when none does and at least one is flagged. For example, {A, B} with A
        // permanently denied and B never asked sends both to settings.
        for (String permission : permissions) {
            isSecond = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
            if (isSecond) {
                break;
            }
        }

        if (!isSecond && isFirstRequestAndSecondDenied) {
            // 앱 정보창 이동
            mRequestPermissionList.clear();
            // Every requested permission is recorded, including any already granted, and each is
            // reported after returning from settings.
            for(int i=0;i<permissions.length;i++) {
                mRequestPermissionList.add(permissions[i]);
            }

            StringBuilder alertMessage = new StringBuilder();
            alertMessage.append(mActivity.getString(R.string.permission_system_setting_move_message)).append("\n\n");
            alertMessage.append(mActivity.getString(R.string.permission_system_setting_move_detail));

            StringBuilder alertMessage2 = new StringBuilder();
            // Labels are joined with a comma after each one except the last. Two labels A and B
            // produce " A, B" appended after the detail text.
            for(int i=0; i<mRequestPermissionList.size(); i++) {
                String permissionName = findPermissionName(mActivity, mRequestPermissionList.get(i));
                alertMessage.append(" ").append(permissionName);
                alertMessage2.append(" ").append(permissionName);
                if((i+1)< mRequestPermissionList.size()) {
                    alertMessage.append(",");
                    alertMessage2.append(",");
                }
            }
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(alertMessage2.toString());

            new AlertDialog
                    .Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.permission_system_setting_move_title))
                    .setMessage(alertMessage.toString())
                    .setCancelable(false)
                    .setNegativeButton(R.string.next_try, null)
                    .setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 앱 정보창
                            openAppSettings(mActivity, REQUEST_CODE_SETTING);
                        }
                    })
                    .show();
        } else if (isSecond) {
            // 권한 요청 두번째
            SomLog.v(TAG, "requestPermission >> 2");
            // Flags every permission in the set, not only the ones that showed a rationale.
            PermissionPref.getInstance(mActivity).setRationaleMessages(permissions, true);
            ActivityCompat.requestPermissions(mActivity,
                    permissions,
                    REQUEST_CODE);

        } else {
            // 권한 요청 최초
            SomLog.v(TAG, "requestPermission >> 3");
            ActivityCompat.requestPermissions(mActivity,
                    permissions,
                    REQUEST_CODE);
        }
    }

    // 설정창에서 돌아왔을때 동작
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant data, so each pending permission's current state is
        // checked again. Clearing the list stops a later return from reporting the same
        // permissions twice. With an empty list, the listener receives two empty lists.
        switch (requestCode) {
            case REQUEST_CODE_SETTING: {
                LinkedList<String> onGranted = new LinkedList<>();
                LinkedList<String> onDenied = new LinkedList<>();

                for(int i=0;i<mRequestPermissionList.size(); i++) {
                    String permission = mRequestPermissionList.get(i);
                    if (checkPermissionGranted(mActivity, permission)) {
                        onGranted.add(permission);
                    } else {
                        onDenied.add(permission);
                    }
                }
                mRequestPermissionList.clear();

                if (mPermissionListener != null) {
                    mPermissionListener.requestPermissionResult(onGranted, onDenied);
                }

            } break;

            default: {
                SomLog.d(TAG, "onActivityResult >> RequestCode is not PermissionUtils's RequestCode.");
            } break;
        }
    }

    /**
     * permissions[i] pairs with grantResults[i]. Any result other than DENIED counts as granted.
     * An interrupted request arrives with empty arrays and reports two empty lists.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {
                LinkedList<String> onGranted = new LinkedList<>();
                LinkedList<String> onDenied = new LinkedList<>();

                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        // 해당권한이 허용되지 않은경우
                        onDenied.add(permission);
                    } else {
                        // 권한허용된 경우
                        onGranted.add(permission);
                    }
                }

                if (mPermissionListener != null) {
                    mPermissionListener.requestPermissionResult(onGranted, onDenied);
                }
            } break;

            default: {
                SomLog.d(TAG, "onRequestPermissionsResult >> RequestCode is not PermissionUtils's RequestCode.");
            } break;
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops results from being reported.
     */
    public void setPermissionListener(PermissionListener listener) {
        this.mPermissionListener = listener;
    }
}
