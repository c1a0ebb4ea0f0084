/*
 * Shows a four-digit PIN pad and runs one of three flows chosen by the intent action: setting a
 * new PIN (enter, then confirm, then open LockSettingActivity), unlocking (compare with the stored
 * PIN and return RESULT_OK), or checking the PIN before editing lock settings. Key taps go through
 * addPassWord and delPassWord into mPassWords, and the fourth digit schedules checkPassword, which
 * compares, moves on or clears. The forgotten-PIN link picks a recovery path from the login type,
 * and those paths report back through onActivityResult. onCreate must set mState and mPassword
 * before initViews, and initViews must run before restoreSavedState, which writes to
 * mInputPassword.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.KakaoJoinedLoader;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.kakao.KakaoJoinedResult;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActivity;
import com.albetor.ui.WebActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.FontHelper;

import java.util.ArrayList;

public class LockActivity extends BaseActivity {
    /**
     * Intent actions that onCreate maps to STATE_LOCK, STATE_UNLOCK and STATE_EDIT_LOCK, plus the
     * extra key that makes back from unlock return a result instead of going home.
     */
    public static final String ACTION_UNLOCK = "com.albetor.somtodo.intent.action.UNLOCK";
    public static final String ACTION_LOCK = "com.albetor.somtodo.intent.action.LOCK";
    public static final String ACTION_EDIT_LOCK = "com.albetor.somtodo.intent.action.EDIT_LOCK";
    public static final String SINGLELOCK = "SINGLELOCK";
    /**
     * Request codes for the recovery screens started from the find-PIN link and from the Kakao
     * loader; onActivityResult switches on them.
     */
    private static final int REQUEST_UNLOCK = 0;
    private static final int REQUEST_JOIN = 1;

    private String mAction;
    private boolean mIsSingleLock;
    private long mFolderId;

    /**
     * Sub-state of the lock-setting flow only: NEW waits for the first entry, CONFIRM waits for
     * the repeat.
     */
    private static final int LOCK_STATE_NEW = 0;
    private static final int LOCK_STATE_CONFIRM = 1;

    private static final int STATE_LOCK = 0;
    private static final int STATE_UNLOCK = 1;
    private static final int STATE_EDIT_LOCK = 2;

    /**
     * Defaults to STATE_LOCK, so an intent whose action matches none of the three runs the set-PIN
     * flow without a title.
     */
    private int mState = STATE_LOCK;
    private int mLockState = LOCK_STATE_NEW;

    /**
     * Digits typed so far, 0 to 4 entries each 0–9; the filled slots in mLockViews mirror its
     * size.
     */
    private ArrayList<Integer> mPassWords;

    private ArrayList<ImageView> mLockViews;
    private ArrayList<ImageButton> mLockBtns;

    /**
     * In the set flow this holds the first entry awaiting confirmation; in unlock and edit it is
     * the stored PIN read from LockUtils.
     */
    private String mPassword;

    private TextView mInputPassword;
    private TextView mFindPw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the BaseActivity lock helper for this screen.
        getLockHelper().setLockEnabled(false);
        Intent intent = getIntent();
        mAction = intent.getAction();
        SomLog.i("mAction " + mAction);
        mIsSingleLock = intent.getBooleanExtra(SINGLELOCK, false);
        // -1 means no folder; any other value hides the find-PIN link and is sent back in the
        // unlock and single-lock cancel results.
        mFolderId = getIntent().getLongExtra("folderId", -1);
        if (ACTION_LOCK.equals(mAction)) {
            mState = STATE_LOCK;
            mLockState = LOCK_STATE_NEW;
            setTitle(R.string.lock_setting);
        } else if (ACTION_UNLOCK.equals(mAction)) {
            mState = STATE_UNLOCK;
            setTitle(R.string.unlock);

            mPassword = LockUtils.getPassword(this);
            // Only the unlock flow sets this flag; onDestroy clears it once the activity is
            // finishing.
            LockUtils.setStartedLockActivity(true);
        } else if (ACTION_EDIT_LOCK.equals(mAction)) {
            mState = STATE_EDIT_LOCK;
            setTitle(R.string.unlock);

            mPassword = LockUtils.getPassword(this);
        }

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_lock);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        initViews();
        // Runs after initViews because restoring the confirm step sets the prompt text on
        // mInputPassword.
        restoreSavedState(savedInstanceState);
    }

    private void initViews() {
        View root = findViewById(R.id.rootlayout);
        root.setBackgroundDrawable(ThemeUtils.getDrawble(getApplicationContext(), "thm_lock_bg"));
        mInputPassword = (TextView) findViewById(R.id.input_password_text);
        ThemeUtils.setTextColor(getApplicationContext(), mInputPassword, "thm_lock_msg");
        FontHelper.getInstance(getApplicationContext()).setFont(mInputPassword);

        boolean isFromLockSetting = getIntent().getBooleanExtra("fromSetting", false);
        SomLog.i("fromSetting " + isFromLockSetting);
        // The setting extra is read again here; for a Korean locale the prompt is replaced with
        // fixed Korean text, split over two lines in landscape.
        if (ACTION_LOCK.equals(mAction) && getIntent().getBooleanExtra("fromSetting", false)
                && Utils.isLanguageKR(getApplicationContext())) {
            if (Utils.isPortrait(getApplicationContext())) {
                mInputPassword.setText("설정하고 싶은 비밀번호를 입력해 주세요.");
            } else {
                mInputPassword.setText("설정하고 싶은 비밀번호를\n입력해 주세요.");
            }
        }

        mLockViews = new ArrayList<>();
        // Slot views are found by resource name, iv0 to iv3, so the layout must define exactly
        // those ids.
        for (int i = 0; i < 4; i++) {
            int id = getResources().getIdentifier("iv" + i, "id", getPackageName());
            ImageView imageView = (ImageView) findViewById(id);
            imageView.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                    "thm_lock_textfield"));
            mLockViews.add(imageView);
        }

        mLockBtns = new ArrayList<>();

        // Buttons ibtn0 to ibtn10: indexes 0–8 are digits 1–9, index 9 is digit 0 and index 10 is
        // delete; for example ibtn4 gets "thm_lock_5_n".
        for (int i = 0; i < 11; i++) {
            int id = getResources().getIdentifier("ibtn" + i, "id", getPackageName());
            ImageButton imageButton = (ImageButton) findViewById(id);
            if (i == 10) {
                imageButton.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                        "thm_lock_x_n"));
            } else if (i == 9) {
                imageButton.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                        "thm_lock_0_n"));
            } else {
                imageButton.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                        "thm_lock_" + (i + 1) + "_n"));
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's position in mLockBtns is its key index, which holds because
                    // buttons are added in the same order as i.
                    int num = mLockBtns.indexOf(v);
                    // Four digits wait for their check, which runs once on them as they are.
                    if (mPassWords.size() == 4) {
                        return;
                    }
                    if (num == 10) {
                        delPassWord();
                    } else {
                        // Maps the key index to its digit, for example index 9 becomes 0 and index
                        // 2 becomes 3.
                        if (num == 9) {
                            num = 0;
                        } else {
                            num += 1;
                        }
                        addPassWord(num);
                        if (mPassWords.size() == 4) {
                            // The 100 ms delay lets the fourth slot show as filled before
                            // checkPassword clears it or leaves the screen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkPassword();
                                }
                            }, 100);
                        }
                    }
                }
            });
            mLockBtns.add(imageButton);
        }
        // The listeners above read this list only when tapped, after onCreate, so creating it here
        // is early enough.
        mPassWords = new ArrayList<>();

        mFindPw = (TextView) findViewById(R.id.lock_find_pw);
        ThemeUtils.setTextColor(getApplicationContext(), mFindPw, "thm_lock_find_pw_text");
        FontHelper.getInstance(getApplicationContext()).setFont(mFindPw);
        mFindPw.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getDrawble(
                getApplicationContext(), "thm_find_pw"), null, null,
                null);

        // Only unlock and edit, which check an existing PIN, offer the underlined find-PIN link.
        if (STATE_UNLOCK == mState || STATE_EDIT_LOCK == mState) {
            mFindPw.setPaintFlags(mFindPw.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mFindPw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovery needs the network; external logins get the PIN sent by email,
                    // accounts from isSomLogin go straight to the login-unlock screen, and any
                    // other login first asks the Kakao loader whether the account is joined.
                    if (Utils.isNetworkConnected(getApplicationContext())) {
                        if (LoginUtils.isExternalLogin(getApplicationContext())) {
                            String lockPassword = PrefUtils.getLockPassword(getApplicationContext());
                            BackgroundUtils.sendExternalEmail(getApplicationContext(),
                                    lockPassword);
                            new AlertDialog.Builder(LockActivity.this).setMessage(getString(
                                    R.string.external_email_send,
                                    PrefUtils.getExternalEmail(getApplicationContext()))).setPositiveButton(getString(
                                    R.string.positive),
                                            null)
                                    .show();
                        } else if (PrefUtils.isSomLogin(getApplicationContext())) {
                            Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN_UNLOCK");
                            startActivityForResult(intent, REQUEST_UNLOCK);
                        } else {
                            // restartLoader with forceLoad makes every tap run a fresh query
                            // instead of reusing a cached result; the answer arrives in
                            // onLoadFinished.
                            getSupportLoaderManager().restartLoader(0, null,
                                    mKakaoJoinedResultLoaderCallbacks).forceLoad();
                        }
                    } else {
                        SomToast.show(getApplicationContext(), R.string.network_error_toast);
                    }
                }
            });
            mFindPw.setVisibility(View.VISIBLE);
        } else {
            mFindPw.setVisibility(View.GONE);
        }
        // A folder lock hides the link even in the unlock flow.
        if (mFolderId != -1) {
            mFindPw.setVisibility(View.GONE);
        }
        // When setting a PIN while logged out, the unlock guide is hidden; the null check skips it
        // if the layout has no such view.
        if (mState == STATE_LOCK && !LoginUtils.isLogin(getApplicationContext())) {
            TextView unlockGuide = (TextView) findViewById(R.id.unlock_guide);
            if (unlockGuide != null) {
                unlockGuide.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared only when the activity really ends, not when it is destroyed to be
        // recreated, for example on rotation.
        if (this.isFinishing()) {
            LockUtils.setStartedLockActivity(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the set-flow step and the first entry are saved; digits typed so far are not, so
        // partial input starts over after recreation.
        outState.putInt("lock_state", mLockState);
        outState.putString("password", mPassword);
    }

    public void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Restoring applies only to the set flow; unlock and edit reread mPassword from LockUtils
        // in onCreate.
        if (mState == STATE_LOCK) {
            mLockState = savedInstanceState.getInt("lock_state");
            if (mLockState == LOCK_STATE_CONFIRM) {
                mPassword = savedInstanceState.getString("password");
                mInputPassword.setText(R.string.input_password_confirm);
            }
        }
    }

    private void addPassWord(int num) {
        // The guard keeps at most four digits even if taps arrive while a check is pending.
        if (mPassWords.size() < 4) {
            mPassWords.add(num);
            // The newest digit fills the slot at size - 1; after the second digit, slot 1 is
            // filled.
            mLockViews.get(mPassWords.size() - 1).setImageDrawable(ThemeUtils
                    .getDrawble(getApplicationContext(), "thm_lock_textfield_fill"));
        }
    }

    private void delPassWord() {
        // On empty input, delete does nothing.
        if (mPassWords.size() != 0) {
            int pos = mPassWords.size() - 1;
            mPassWords.remove(pos);
            mLockViews.get(pos).setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                    "thm_lock_textfield"));
        }
    }

    private void clearPassword() {
        mPassWords.clear();
        for (int i = 0; i < 4; i++) {
            mLockViews.get(i).setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                    "thm_lock_textfield"));
        }
    }

    private void checkPassword() {
        SomLog.d("lock", "checkPassword");
        // Joins the digits in order, so [1, 0, 2, 9] becomes "1029" and leading zeros are kept.
        StringBuilder input = new StringBuilder();
        for (int digit : mPassWords) {
            input.append(digit);
        }
        String enteredPassword = input.toString();
        if (mState == STATE_LOCK) {
            // The first entry is stored, the prompt asks for it again and the pad is emptied for
            // the repeat.
            if (mLockState == LOCK_STATE_NEW) {
                mPassword = enteredPassword;
                mLockState = LOCK_STATE_CONFIRM;
                mInputPassword.setText(R.string.input_password_confirm);
                clearPassword();
            } else if (LOCK_STATE_CONFIRM == mLockState) {
                // A matching repeat opens LockSettingActivity with the new PIN in "lock_password"
                // and closes this screen.
                if (mPassword.equals(enteredPassword)) {
                    Intent intent = new Intent(LockActivity.this, LockSettingActivity.class);
                    intent.putExtra("lock_password", mPassword);
                    startActivity(intent);
                    finish();
                } else {
                    // A mismatch discards the first entry and restarts from NEW, so both entries
                    // must be typed again.
                    mLockState = LOCK_STATE_NEW;
                    mPassword = "";
                    mInputPassword.setText(R.string.input_password_retry);
                    clearPassword();
                }
            }
        } else if (STATE_UNLOCK == mState) {
            // A correct PIN returns RESULT_OK with folderId to the caller; a wrong one only clears
            // the pad, with no limit on tries.
            if (mPassword.equals(enteredPassword)) {
                SomLog.e("lock", "STATE_UNLOCK");
                Intent intent = new Intent();
                intent.putExtra("folderId", mFolderId);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                mInputPassword.setText(R.string.input_password_retry);
                clearPassword();
            }
        } else if (STATE_EDIT_LOCK == mState) {
            // A correct PIN opens LockSettingActivity without the "lock_password" extra, unlike
            // the set flow.
            if (mPassword.equals(enteredPassword)) {
                Intent intent = new Intent(LockActivity.this, LockSettingActivity.class);
                startActivity(intent);
                finish();
            } else {
                mInputPassword.setText(R.string.input_password_retry);
                clearPassword();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are acted on; a cancelled recovery leaves the PIN screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_UNLOCK:
                    SomLog.i("REQUEST_UNLOCK");
                    // A successful login unlock counts as an unlock, though this result carries no
                    // folderId.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case REQUEST_JOIN:
                    SomLog.i("REQUEST_JOIN");
                    // After a join through the web screen, the login-unlock screen is started with
                    // "Lock_Ignore" set and, when returned, the username passed as "somId"; its
                    // result arrives under REQUEST_UNLOCK.
                    Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN_UNLOCK");
                    intent.putExtra("Lock_Ignore", true);
                    if (data != null) {
                        intent.putExtra("somId", data.getStringExtra("username"));
                    }
                    startActivityForResult(intent, REQUEST_UNLOCK);
                    break;
            }
        }
    }

    /**
     * Loader callbacks for the Kakao join check started by the find-PIN link; loader id 0 is the
     * only one used.
     */
    private LoaderManager.LoaderCallbacks<KakaoJoinedResult> mKakaoJoinedResultLoaderCallbacks = new LoaderManager.LoaderCallbacks<KakaoJoinedResult>() {

        @Override
        public Loader<KakaoJoinedResult> onCreateLoader(int id, Bundle args) {
            return new KakaoJoinedLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<KakaoJoinedResult> loader, KakaoJoinedResult result) {
            // A null result is treated as a network failure.
            if (result == null) {
                SomToast.show(getApplicationContext(), R.string.network_error_toast);
            } else if (!result.isJoined() && KakaoUtils.getKakaoTmpid(getApplicationContext()) != null) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.getKakaoUserChangeSom(getApplicationContext()));
                intent.putExtra("title", getString(R.string.account_change));
                intent.putExtra("message",
                        getString(R.string.kakao_account_change_guide_password));
                intent.putExtra("chk_Joined", true);
                startActivityForResult(intent, REQUEST_JOIN);
            } else {
                // Otherwise the login-unlock screen is started directly.
                Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN_UNLOCK");
                startActivityForResult(intent, REQUEST_UNLOCK);
            }
        }

        @Override
        public void onLoaderReset(Loader<KakaoJoinedResult> loader) {
        }
    };

    @Override
    public void onBackPressed() {
        SomLog.d("lock", "STATE_UNLOCK " + (STATE_UNLOCK == mState) + " / mIsSingleLock "
                + mIsSingleLock);
        // In unlock, back never reveals the content behind the lock: a single lock returns
        // RESULT_CANCELED with folderId, and otherwise the home screen is launched while this
        // activity stays open; every other state uses normal back handling.
        if (mState == STATE_UNLOCK) {
            if (mIsSingleLock) {
                Intent intent = new Intent();
                intent.putExtra("folderId", mFolderId);
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            }
        } else {
            super.onBackPressed();
        }
    }
}
