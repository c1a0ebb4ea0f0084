/*
 * Thin wrapper over android.util.Log: each single-argument method logs under the fixed tag
 * "somtodo", and each two-argument method passes its tag straight through.
 */
package com.albetor.somtodo.util;

import android.content.Intent;
import android.util.Log;

public class SomLog {

    public static final boolean DEBUG = true;
    private static final String TAG = "somtodo";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    /**
     * Logs only the exception's toString(), without its stack trace.
     */
    public static void w(String tag, Exception e) {
        Log.w(tag, e.toString());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Logs the request and result codes on one line, reporting only whether data is null rather
     * than its contents, then a separator line.
     */
    public static void onActivityResultLog(int requestCode, int resultCode, Intent data) {
        SomLog.d("requestCode " + requestCode + " resultCode " + resultCode
                + " data == null " + (data == null));
        SomLog.d("----------------------------------------------------------");
    }

}
