/*
 * Signs a user in, or confirms who they are to lift the app lock, by checking a typed username and
 * password against the server. The intent action picks the mode. ACTION_LOGIN stores the returned
 * OAuth token and the username in default preferences, starts a sync and finishes with RESULT_OK.
 * ACTION_LOGIN_UNLOCK first matches the typed name against the stored one and then unlocks. Both
 * buttons and the keyboard Done key lead to onClickLogin, which checks the input and then either
 * runs LoginTask directly or, when no username is stored, asks KakaoJoinedLoader for the joined
 * account first. LoginTask works on a background thread and hands its outcome to onPostExecute
 * through mResultCode.
 */
package com.albetor.somtodo.ui.phone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.albetor.api.auth.AccessToken;
import com.albetor.api.auth.OAuth;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.KakaoJoinedLoader;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.kakao.KakaoJoinedResult;
import com.albetor.somtodo.ui.widget.EditBackText;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.WebActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.FontHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Registers itself as the back-key listener of both text fields; the screen's result stays
 * RESULT_CANCELED unless a LoginTask succeeds.
 */
public class LoginActivity extends BaseActionBarActivity implements EditBackText.onBackKeyListener {
    /**
     * onCreate sets up the screen only for these two actions, and LoginTask acts on success only
     * for them.
     */
    public static final String ACTION_LOGIN = "com.albetor.somtodo.intent.action.LOGIN";
    public static final String ACTION_LOGIN_UNLOCK = "com.albetor.somtodo.intent.action.LOGIN_UNLOCK";

    public static final String EXTRA_JOIN_SHOW = "join_show";
    /**
     * When present, LoginTask checks that this Kakao user id is connected to the typed username
     * before signing in; it is read only in ACTION_LOGIN mode.
     */
    public static final String EXTRA_KAKAO_USER_ID = "kakao_user_id";

    private EditBackText mUsername;
    private EditBackText mPassword;
    private Button mLogin;
    private Button mSignup;
    /**
     * Second login button, shown instead of mLogin in unlock mode when LoginUtils reports an
     * external login; both buttons run onClickLogin.
     */
    private Button mLogin2;
    /**
     * Used only in unlock mode when no username is stored: loader id 0 builds a KakaoJoinedLoader,
     * and its result decides whether the typed name may go on to LoginTask.
     */
    LoaderManager.LoaderCallbacks<KakaoJoinedResult> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<KakaoJoinedResult>() {

        @Override
        public Loader<KakaoJoinedResult> onCreateLoader(int id, Bundle args) {
            return new KakaoJoinedLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<KakaoJoinedResult> loader, KakaoJoinedResult result) {
            /* Is unlock process, You must logged in  */
            SomLog.d("lock", "kakaoJoinedResult" + result.getResult());
            // A joined result carries the account's user id, which is saved as the stored username
            // before it is compared with the typed name.
            if (result.isJoined()) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("username", result.getUserId());
                mLoggedInUsername = result.getUserId();
                editor.commit();
                // These values are taken untrimmed and compared case-sensitively with the id just
                // saved; only an exact match runs LoginTask.
                String username = mUsername.getText().toString();
                String password = mPassword.getText().toString();

                SomLog.d("mLoggedInUsername " + TextUtils.isEmpty(mLoggedInUsername) + " " + mLoggedInUsername);
                if (!username.equals(mLoggedInUsername)) {
                    SomToast.show(LoginActivity.this, R.string.login_faild_toast);
                } else {
                    new LoginTask().execute(username, password, mKakaoUserId);
                }
            } else {
                SomToast.show(LoginActivity.this, R.string.login_faild_toast);
            }
        }

        @Override
        public void onLoaderReset(Loader<KakaoJoinedResult> loader) {
        }
    };
    private String mKakaoUserId;
    /**
     * Name the unlock check compares against, filled from preferences in onClickLogin or from the
     * loader result.
     */
    protected String mLoggedInUsername;
    /**
     * Passed to the Kakao connection check; it is 1 when the intent has no "version" extra.
     */
    private int mVersion;

    /**
     * Builds a new drawable on each call, so the two text fields do not share one drawable object.
     */
    private StateListDrawable getStateListDrawable() {
        StateListDrawable states = new StateListDrawable();
        // The minus sign means "not focused", so exactly one of the two entries matches any view
        // state.
        states.addState(new int[]{-android.R.attr.state_focused}, getResources().getDrawable(R.drawable.thm_textfield_2_n));
        states.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.thm_textfield_2_f));
        return states;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTitle();

        setContentView(R.layout.activity_login);
        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        TextView loginInputGuide = (TextView) findViewById(R.id.login_input_guide_text);
        FontHelper.getInstance(getApplicationContext()).setFont(loginInputGuide);

        mUsername = (EditBackText) findViewById(R.id.username_text);
        mUsername.setTextColor(getResources().getColor(R.color.text_585858));
        mUsername.setOnBackKeyListener(this);
        FontHelper.getInstance(getApplicationContext()).setFont(mUsername);

        mUsername.setBackgroundDrawable(getStateListDrawable());

        mPassword = (EditBackText) findViewById(R.id.password_text);

        mPassword.setTextColor(getResources().getColor(R.color.text_585858));
        FontHelper.getInstance(getApplicationContext()).setFont(mPassword);
        mPassword.setBackgroundDrawable(getStateListDrawable());
        mPassword.setOnBackKeyListener(this);
        // Returning true consumes every editor action, not only Done, so the keyboard's default
        // handling never runs for this field.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickLogin();
                }
                return true;
            }
        });

        // Fills in the username from the "somId" extra and focuses the right field; onStart
        // repeats this.
        setFocus();

        mLogin = (Button) findViewById(R.id.login_button);
        mLogin2 = (Button) findViewById(R.id.login_button2);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });

        mLogin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });

        FontHelper.getInstance(getApplicationContext()).setFont(mLogin);


        final LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.container_bottom);
        mSignup = (Button) findViewById(R.id.signup_button);
        mSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSomSignup();
            }
        });
        FontHelper.getInstance(getApplicationContext()).setFont(mSignup);


        final Button findPasswordButton = (Button) findViewById(R.id.find_password_button);
        FontHelper.getInstance(getApplicationContext()).setFont(findPasswordButton);
        findPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.FINDPW, LoginActivity.this));
                intent.putExtra("title", getString(R.string.find_password));
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        if (ACTION_LOGIN.equals(action)) {
            setTitle(R.string.login);
            loginInputGuide.setText(R.string.login_input_guide);
            mLogin.setText(R.string.login);

            // The default is true, so the sign-up area stays visible unless the caller passes
            // false; when it is hidden, the keyboard opens for the username.
            boolean joinShow = getIntent().getBooleanExtra(EXTRA_JOIN_SHOW, true);
            bottomLayout.setVisibility(joinShow ? View.VISIBLE : View.GONE);
            if (!joinShow) {
                Utils.showKeyboard(getApplicationContext(), mUsername);
            }
            mKakaoUserId = getIntent().getStringExtra(EXTRA_KAKAO_USER_ID);
            mVersion = getIntent().getIntExtra("version", 1);
        } else if (ACTION_LOGIN_UNLOCK.equals(action)) {
            // With an external login, the password field, the main login button and the
            // find-password link are hidden, which leaves mLogin2.
            if (LoginUtils.isExternalLogin(getApplicationContext())) {
                mLogin2.setVisibility(View.VISIBLE);
                mLogin.setVisibility(View.GONE);
                mPassword.setVisibility(View.GONE);
                findPasswordButton.setVisibility(View.GONE);
            } else {
                mLogin2.setVisibility(View.GONE);
                mLogin.setVisibility(View.VISIBLE);
            }

            setTitle(R.string.unlock);
            loginInputGuide.setText(R.string.login_unlock_guide);
            mLogin.setText(R.string.confirm);
            bottomLayout.setVisibility(View.GONE);
            Utils.showKeyboard(getApplicationContext(), mUsername);
        }
        getLockHelper().setLockEnabled(false);

        // This stays the result unless LoginTask succeeds and sets RESULT_OK, so leaving with Back
        // reports a cancel.
        setResult(RESULT_CANCELED);

        // With the "isSignup" extra, the sign-up web page opens at once on top of this screen.
        boolean isSignup = getIntent().getBooleanExtra("isSignup", false);
        if (isSignup) {
            onSomSignup();
        }
    }

    /**
     * Logs an analytics event and opens the sign-up web page in WebActivity with a localized
     * title.
     */
    private void onSomSignup() {
        GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Login", "Login_Signup");
        Intent intent = new Intent(LoginActivity.this, WebActivity.class);
        intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.SIGNUP, LoginActivity.this));
        intent.putExtra("title", getString(R.string.signup));
        startActivity(intent);
    }

    /**
     * Checks run in order: network, non-empty trimmed fields, then mode. Login mode signs in
     * directly; unlock mode checks the name first.
     */
    private void onClickLogin() {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            SomToast.show(getApplicationContext(), R.string.network_error_toast);
            return;
        }

        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        SomLog.d("username " + username);
        // Input of only spaces counts as empty, because both values are trimmed above.
        if (username.length() == 0 || password.length() == 0) {
            SomLog.d("username.length() == 0 || password.length() == 0");
            SomToast.show(LoginActivity.this, R.string.login_textfield_empty_toast);
            return;
        }

        if (!getIntent().getAction().equals(ACTION_LOGIN_UNLOCK)) {
            new LoginTask().execute(username, password, mKakaoUserId);
            return;
        }

        // When unlocking, the typed username must match the stored one, case aside (it is stored
        // lowercased), before the password is checked.
        mLoggedInUsername = PrefUtils.getUsername(getApplicationContext());
        SomLog.d("mLoggedInUsername " + TextUtils.isEmpty(mLoggedInUsername) + " " + mLoggedInUsername);
        // restartLoader drops any earlier result for id 0 and forceLoad starts the lookup, which
        // continues in onLoadFinished.
        if (TextUtils.isEmpty(mLoggedInUsername)) {
            // Check Logged In.
            getSupportLoaderManager().restartLoader(0, null, mLoaderCallbacks).forceLoad();
            return;
        }
        // For example, typed "Kim" passes against a stored "kim"; typed "Lee" shows the failure
        // toast and no request is made.
        if (!username.equalsIgnoreCase(mLoggedInUsername)) {
            SomToast.show(LoginActivity.this, R.string.login_faild_toast);
        } else {
            new LoginTask().execute(username, password, mKakaoUserId);
        }
    }

    /**
     * Re-runs the focus setup each time the screen becomes visible again, for example after a web
     * page opened from here is closed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        setFocus();
    }

    /**
     * A non-empty "somId" extra fills the username and moves focus and keyboard to the password;
     * otherwise the username field gets them. Because this runs on every start, the username text
     * is reset to somId each time.
     */
    private void setFocus() {
        String somId = getIntent().getStringExtra("somId");

        if (somId != null && !"".equals(somId)) {
            mUsername.setText(somId);

            mPassword.requestFocus();
            Utils.showKeyboard(getApplicationContext(), mPassword);
        } else {
            mUsername.requestFocus();
            Utils.showKeyboard(getApplicationContext(), mUsername);
        }
    }

    /**
     * Back-key events from the two text fields arrive here and are ignored.
     */
    @Override
    public void onEditBack() {

    }

    /**
     * The task takes the username, password and Kakao id, and a progress dialog shows while it
     * runs. doInBackground returns the AccessToken on success, null when a check fails, or the
     * error message on an IOException, and sets mResultCode to match.
     */
    private class LoginTask extends AsyncTask<String, Void, Object> {

        private static final int SUCCESS = 0;
        private static final int FAILED_LOGIN_INFO = 1;
        private static final int FAILED_NETWORK_ERROR = 2;
        private static final int FAILED_NOT_CONNECTED_KAKAO_USER_ID = 3;
        private int mResultCode;
        private Dialog mProgress;
        /**
         * Kept from params for onPostExecute, which stores it and puts it into the Kakao failure
         * message.
         */
        private String username;

        @Override
        protected void onPreExecute() {
            SomLog.d("LoginTask");
            mProgress = ProgressDialog.show(LoginActivity.this, null, getString(R.string.loading_message_wait));
        }

        @Override
        protected Object doInBackground(String... params) {
            username = params[0];
            String password = params[1];
            SomLog.d(username + "/" + mKakaoUserId);
            try {
                // When a Kakao id is given, the username is URL-encoded first, so "a b" becomes
                // "a+b". A false connection result stops before sign-in.
                if (mKakaoUserId != null) {
                    SomApi api = new SomApi(getApplicationContext());
                    String encodedUsername = URLEncoder.encode(username, "UTF-8");
                    boolean result = api.connectedKakao(mKakaoUserId, encodedUsername, mVersion).isConnected();
                    if (!result) {
                        mResultCode = FAILED_NOT_CONNECTED_KAKAO_USER_ID;
                        return null;
                    }
                }

                OAuth oauth = new OAuth(username, password);
                AccessToken accessToken = oauth.signin();
                // A null token means the server rejected the credentials.
                mResultCode = accessToken == null ? FAILED_LOGIN_INFO : SUCCESS;
                return accessToken;
            } catch (IOException e) {
                SomLog.e("" + e.getMessage());
                mResultCode = FAILED_NETWORK_ERROR;
                // Returned so onPostExecute can toast it. A null message is not an instance of
                // String, so in that case only the network toast shows.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // For a network error, this raw message toast and the network_error_toast both appear.
            if (result instanceof String) {
                SomToast.show(getApplicationContext(), (String) result);
            }

            // Dismissed whatever the outcome, before any finish() call below.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }

            if (mResultCode == SUCCESS) {
                String action = getIntent().getAction();
                if (ACTION_LOGIN.equals(action)) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // The cast holds because SUCCESS is set only together with a non-null token.
                    AccessToken token = (AccessToken) result;
                    // The trimmed name that signed in, lowercased with Locale.US so the stored name
                    // does not depend on the device language.
                    editor.putString("username", username.toLowerCase(Locale.US));
                    editor.putString("oauth_token", token.getOauthToken());
                    editor.putString("oauth_token_secret", token.getOauthTokenSecret());
                    editor.putBoolean("login", true);
                    editor.commit();

                    // finish() only schedules the close, so the premium refresh after it still
                    // runs.
                    Utils.startSync(LoginActivity.this, true, false);
                    setResult(RESULT_OK);
                    finish();

                    BackgroundUtils.refreshPremiumInfo(LoginActivity.this);
                } else if (ACTION_LOGIN_UNLOCK.equals(action)) {
                    // Unlock mode writes no preferences; it only lifts the lock and closes with
                    // RESULT_OK.
                    LockUtils.unlock(LoginActivity.this);
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (FAILED_LOGIN_INFO == mResultCode) {
                SomToast.show(LoginActivity.this, R.string.login_faild_toast);
            } else if (FAILED_NETWORK_ERROR == mResultCode) {
                SomToast.show(LoginActivity.this, R.string.network_error_toast);
            } else if (FAILED_NOT_CONNECTED_KAKAO_USER_ID == mResultCode) {
                // The message is built from the Kakao id and the username that was checked.
                SomToast.show(LoginActivity.this, getString(R.string.not_connected_kakao_user_id, mKakaoUserId, username));
            }
        }
    }
}
