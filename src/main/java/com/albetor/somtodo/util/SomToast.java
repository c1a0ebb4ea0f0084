/*
 * Has only static helpers; the private constructor stops instances.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short-hand for Toast.makeText(..).show(). Without a duration the toast is short.
 */
public class SomToast {

    private SomToast() {
    }

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * duration goes straight to Toast, so it should be LENGTH_SHORT or LENGTH_LONG.
     */
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Text toasts take no duration and are always short.
     */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
