/*
 * Base fragment that shows and dismisses a single, non-cancelable loading dialog, found by the
 * "progress" tag, and logs activity results.
 */
package com.albetor.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.ProgressDialogFragment;
import com.albetor.somtodo.util.SomLog;

public class BaseFragment extends Fragment {

    public void showProgressDialog() {
        // Skips the call when a dialog with this tag is already showing, so repeated calls never
        // stack dialogs.
        if ( isShowProgressDialog() ) {
            return;
        }
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null, getString(R.string.loading_message));

        progressDialogFragment.setCancelable(false);
        // Added at once, so a dismiss right after this call finds it by its tag.
        progressDialogFragment.showNow(getFragmentManager(), "progress");
    }

    public void dismissProgressDialog() {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress");
        if ( progressDialogFragment != null ) {
            // Dismissing while allowing state loss lets this work even after the host has saved
            // its state.
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * True only when the tagged fragment exists and is showing as a dialog.
     */
    public boolean isShowProgressDialog() {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress");
        if ( progressDialogFragment == null ) {
            return false;
        }
        return progressDialogFragment.getShowsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SomLog.onActivityResultLog(requestCode, resultCode, data);
    }
}
