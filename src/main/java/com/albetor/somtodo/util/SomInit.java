/*
 * Decides on start whether to ask the user to rate the app, using the review flag and counter kept
 * in PrefUtils. Building an instance runs onReviewChk at once, so the constructor needs an
 * Activity that can show a dialog at that moment.
 */
package com.albetor.somtodo.util;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.ui.widget.SomAlertDialog;

public class SomInit {

    private AppCompatActivity mActivity;
    private long mFolderId;
    private onClickListener mClickListener;

    public interface onClickListener {
        void onClick();
    }

    public SomInit(long folderId, AppCompatActivity activity, onClickListener listener) {
        mActivity = activity;
        mFolderId = folderId;
        mClickListener = listener;

        onReviewChk();
    }

    /**
     * Shows a one-button notice whose button has no action of its own; touches outside the dialog
     * do not dismiss it.
     */
    public void onReviewChkBack() {
        SomAlertDialog builder = new SomAlertDialog(mActivity);
        builder.setTitle(R.string.review_title_back);
        builder.setMessage(R.string.review_msg_back);
        builder.setPositiveButton(R.string.positive, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the review prompt only if it was never accepted and the stored count is at least 20.
     * Accepting opens the store and sets the flag, so the prompt never returns. Declining resets
     * the count to 0, so the prompt waits until the count reaches 20 again. Touches outside the
     * dialog do not dismiss it.
     */
    public void onReviewChk() {
        Boolean reviewDlg = PrefUtils.getReviewDlg(mActivity);
        if (reviewDlg) {
            SomLog.d("onReviewChk " + reviewDlg);
            return;
        }
        int reviewCnt = PrefUtils.getReviewCnt(mActivity);
        SomLog.d("reviewCnt " + reviewCnt);
        if (reviewCnt < 20) {
            return;
        }
        SomAlertDialog builder = new SomAlertDialog(mActivity);
        builder.setTitle(R.string.review_title);
        builder.setMessage(R.string.review_msg);
        builder.setPositiveButton(R.string.review_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.goMarket(mActivity, TodoListActivity.REQUEST_REVIEW);
                PrefUtils.putReviewDlgShow(mActivity, true);
            }
        });

        builder.setNegativeButton(R.string.review_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefUtils.putReviewCnt(mActivity, 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
