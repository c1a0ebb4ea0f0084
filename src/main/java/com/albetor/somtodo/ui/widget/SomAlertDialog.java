package com.albetor.somtodo.ui.widget;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog builder. Callers use the AlertDialog.Builder setters, show and create as
 * they are.
 */
public class SomAlertDialog extends AlertDialog.Builder {

    public SomAlertDialog(Context context) {
        super(context);
    }
}
