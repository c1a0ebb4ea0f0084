package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.TodoListFragment;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.SomInit;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.BackPressCloseHandler;

/**
 * Main screen: hosts TodoListFragment for the folder in the intent data
 * (content://com.albetor.provider.SomTodo/folders/{id}/todos), opened by VIEW or by
 * "com.albetor.somtodo.SEND_KAKAO". The fragment reads the intent itself. Folder 0 is the home
 * list, where back has to be pressed twice to leave the app.
 */
public class TodoListActivity extends BaseActionBarActivity {
    public static final int REQUEST_INSERT_TODO = 648;
    public static final int REQUEST_PREMIUM_SETTING = 846;
    public static final int REQUEST_SETTING = 0;
    public static final int REQUEST_REVIEW = 94;

    private long mFolderId;
    private BackPressCloseHandler mBackPressCloseHandler;
    private SomInit mSomInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_list);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        // The fragment shows its own bottom banner, so the activity's container stays hidden.
        setBaseAd();

        mFolderId = Long.parseLong(getIntent().getData().getPathSegments().get(1));
        // Adds a to-do to this folder, as the list's empty row does, also once the list has rows.
        findViewById(R.id.add_todo_button).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_INSERT, getIntent().getData()), REQUEST_INSERT_TODO));

        if (savedInstanceState == null) {
            // The splash screen already asked for the PIN before opening this screen.
            if (getIntent().getBooleanExtra("lock_passed", false)) {
                LockUtils.setLockState(this, false);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TodoListFragment())
                    .commit();
        }

        // A folder locked on its own asks for the PIN when it is opened, and again when the app
        // comes back to it.
        if (LockUtils.isSingleLock(this, mFolderId)) {
            getLockHelper().setSingleLock(true);
            if (savedInstanceState == null) {
                LockUtils.startLockActivity(this, true, mFolderId);
            }
        }

        if (mFolderId == 0) {
            mBackPressCloseHandler = new BackPressCloseHandler(this);
            mBackPressCloseHandler.initInterstitialAd();
        }

        mSomInit = new SomInit(mFolderId, this, null);
    }

    /**
     * Pull-to-refresh: a sync that ignores the sync-network setting and tells when offline. The
     * fragment ends its refresh animation itself.
     */
    public void refresh() {
        Utils.startSync(this, true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_INSERT_TODO:
                // TodoEditActivity returns no result, but each saved to-do raises the review count.
                mSomInit.onReviewChk();
                break;
            case REQUEST_SETTING:
            case REQUEST_PREMIUM_SETTING:
                // RESULT_OK comes from settings after the font or general settings changed. After
                // the premium screen, a new premium member loses the premium item and the ads.
                if (resultCode == RESULT_OK
                        || (requestCode == REQUEST_PREMIUM_SETTING && Utils.isPremiumMember(this))) {
                    recreate();
                }
                break;
            case LockUtils.REQUEST_SINGLELOCK:
                if (resultCode == RESULT_OK) {
                    // Utils.deleteFolderAlertDlg asked for the PIN before deleting a locked folder;
                    // LockActivity hands that folder id back. The app lock and this folder's own
                    // lock come back with another id and need nothing more.
                    long folderId = data != null ? data.getLongExtra("folderId", -1) : -1;
                    if (folderId > 0 && folderId != mFolderId) {
                        Utils.deleteFolder(this, folderId, false);
                    }
                } else if (getLockHelper().isSingleLock()) {
                    // Back on the PIN screen of a locked folder leaves the folder.
                    finish();
                }
                break;
            case REQUEST_REVIEW:
                mSomInit.onReviewChkBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        TodoListFragment fragment = (TodoListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment.isEditMode()) {
            fragment.setEditMode(false);
        } else if (mBackPressCloseHandler != null) {
            mBackPressCloseHandler.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
