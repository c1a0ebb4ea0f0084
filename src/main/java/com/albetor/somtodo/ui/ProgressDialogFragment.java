package com.albetor.somtodo.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Indeterminate progress dialog kept as a fragment, so it survives re-creation of its activity.
 * Title and message travel as arguments; a null title shows none.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String title = getArguments().getString("title");
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
