/*
 * Shows four sign-in choices (Kakao, the app's own login screen, Google and Facebook) and runs the
 * flow for whichever button the user picks. A click first checks the network, then goes straight
 * to onLoginClick if the "isAgreed" preference is set; otherwise it detours through the terms
 * activity, which hands the button id back. Kakao goes from SDK login to the me() lookup to
 * KakaoLoginLoader. Google and Facebook collect an id, email and name and post them through
 * ExternalLoginLoader. Activity results are dispatched by request code in onActivityResult, and
 * every successful path ends by starting sync and then either opening the main screen (SplashMode
 * argument) or finishing the host with RESULT_OK.
 */
package com.albetor.somtodo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.ExternalLoginLoader;
import com.albetor.somtodo.api.kakao.KakaoLoginLoader;
import com.albetor.somtodo.kakao.KakaoSignupTermsActivity;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseFragment;
import com.albetor.util.FontHelper;

import java.util.Arrays;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Fragment hosting the login choices; it must be created through newInstance because several
 * methods read the "SplashMode" argument without a null check on getArguments().
 */
public class MultiAccountFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String FACEBOOK_TAG = "Som_Facebook_SDK";
    private static final String TAG = "MultiAccountFragment";
    /**
     * Activity request codes and loader ids are separate namespaces, so REQUEST_KAKAO_TERMS and
     * LOADER_ID_KAKAO_CONNECT can both be 0x00 without colliding; request codes only need to
     * differ from each other and from the Facebook code checked in onActivityResult.
     */
    private static final int REQUEST_ALBETOR_LOGIN = 0x01;
    public static final int V2_CONNECT_ISLOGINED = 0x05;
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 0x2329;
    private static final int REQUEST_KAKAO_TERMS = 0x00;
    private static final int REQUEST_JOIN = 0x04;
    private static final int REQUEST_ALBETOR_AND_KAKAO_LOGIN = 0x02;
    private static final int LOADER_ID_KAKAO_CONNECT = 0x00;
    private static final int LOADER_ID_KAKAO_LOGINED = 0x01;
    private static final int LOADER_ID_KAKAO_LOGIN = 0x02;
    private static final int LOADER_ID_EXTERNAL = 0x03;
    private static final int LOADER_ID_KAKAO_CONNECT_V2 = 0x04;
    private static final short LOADER_ID_KAKAO_CONVERT = 0x05;

    private RelativeLayout mKakaoLoginButton;
    private TextView mLabel;
    private ImageView mLockimg;
    private ImageView mLockimg2;
    private ImageView mBtnSkip;
    private Button mSomLogin;
    private boolean isSignupMode;
    /**
     * Saved in onSaveInstanceState and read back in onActivityCreated, together with the refresh
     * token below.
     */
    private String mKakaoAccessToken;
    private String mKakaoRefreshToken;
    /**
     * Filled by kakaoSuccessWork before onKakaoLogin reads it as the loader's "id"; onSomLogin
     * also sends it for any version other than 0x01.
     */
    private String mKakaoUserIdV2;
    private RelativeLayout mFaceBookLogin;
    private RelativeLayout mGooglePlusLogin;
    private CallbackManager mFacebookCallbackManager;
    private GoogleApiClient mGoogleApiClient;
    private ConnectionResult mConnectionResult;
    /**
     * Drives a two-pass Google connect: while false, the next onConnected sets it true and clears
     * the default account before reconnecting, so the second onConnected launches the sign-in
     * intent. Every failure path resets it to false.
     */
    private boolean mClearDefaultAccount;
    private boolean isAgree = false;
    private String mConnectedSomId;


    /**
     * The flag decides how success ends: true opens the main activity and shows the skip button,
     * false finishes the host activity with RESULT_OK.
     */
    public static MultiAccountFragment newInstance(boolean splashMode) {
        MultiAccountFragment instance = new MultiAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("SplashMode", splashMode);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Same as newInstance(false).
     */
    public static MultiAccountFragment newInstance() {
        MultiAccountFragment instance = new MultiAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("SplashMode", false);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * The clicked view id travels through the terms activity as "id"; on RESULT_OK
     * onActivityResult reads it back (default 0) and passes it to onLoginClick, so the original
     * button's action resumes. An id of 0 matches no case and does nothing.
     */
    public void goKakaoTerms(int id) {
        Intent intent = new Intent(getActivity(), KakaoSignupTermsActivity.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, REQUEST_KAKAO_TERMS);
    }


    /**
     * Only logs the current token's permissions, each followed by ", ", or an error when there is
     * no token; it does not affect the login that follows.
     */
    private void openFacebookAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            String allowedPermissionString = "";
            for (String permission : accessToken.getPermissions()) {
                allowedPermissionString += permission + ", ";
            }
            SomLog.d(FACEBOOK_TAG, "openFacebookAccessToken >> " + allowedPermissionString);
        } else {
            SomLog.e(FACEBOOK_TAG, "openFacebookAccessToken >> accessToken is null.");
        }
    }

    /**
     * setRetainInstance(true) keeps this instance, and with it the Google client and the Facebook
     * callback manager, across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The SDK is initialised before the callback manager and LoginManager are configured,
        // because both depend on it.
        FacebookSdk.sdkInitialize(getContext());
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // Uses the installed Facebook app when available and falls back to a web dialog otherwise.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // These callbacks only fire once onActivityResult forwards the Facebook result to
        // mFacebookCallbackManager.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken token = loginResult.getAccessToken();

                        // With no token there is nothing to query, so the flow stops and only the
                        // progress dialog is closed.
                        if (token == null) {
                            dismissProgressDialog();
                            return;
                        }

                        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // The dialog is closed before any check, so every exit
                                        // from this callback, including the error paths, leaves it
                                        // closed.
                                        dismissProgressDialog();

                                        Profile facebookProfile = Profile.getCurrentProfile();

                                        // A missing profile or empty profile id becomes a
                                        // FacebookException and goes through onError, which logs
                                        // it and shows its message as a toast.
                                        if (facebookProfile == null) {
                                            FacebookException exception = new FacebookException(
                                                    "Unknown facebook user profile.");
                                            onError(exception);
                                            return;
                                        }
                                        if (TextUtils.isEmpty(facebookProfile.getId())) {
                                            FacebookException exception = new FacebookException(
                                                    "Unknown facebook user profile info.");
                                            onError(exception);
                                            return;
                                        }

                                        // Stays empty when the response has no "email" key or it
                                        // is JSON null, and the login request then carries an
                                        // empty email.
                                        String facebookEmail = "";

                                        if (object.has("email") && !object.isNull("email")) {
                                            facebookEmail = object.optString("email");
                                        }
                                        // Last name then first name with no separator: last "Lee"
                                        // and first "Ann" give "LeeAnn".
                                        String facebookName = facebookProfile.getLastName() + facebookProfile.getFirstName();
                                        // Type 0 marks Facebook in onExternalLogin; the raw Graph
                                        // response text is passed on as "extern".
                                        onExternalLogin(0, facebookProfile.getId(), facebookEmail, facebookName, response.toString());
                                    }
                                }

                        );


                        Bundle bundle = new Bundle();
                        bundle.putString("fields", "id,name,email");
                        graphRequest.setParameters(bundle);
                        // Runs off the calling thread; onCompleted above is invoked when the
                        // response arrives.
                        graphRequest.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        SomLog.w(FACEBOOK_TAG, "FacebookCallback >> onCancel");
                        SomToast.show(getActivity(), "Cancel to facebook login.");
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        SomLog.e(error.getMessage());
                        SomLog.e(FACEBOOK_TAG, "FacebookCallback >> onError : " + error.getMessage());
                        SomToast.show(getActivity(), error.getMessage());
                        dismissProgressDialog();
                    }

                });

        // Built only once, so a second onCreate on the same instance keeps the existing client and
        // its listeners.
        if (mGoogleApiClient == null) {
            // Email, id and profile are requested so that onActivityResult can read getEmail,
            // getId and getDisplayName from the signed-in account.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestProfile()
                    .build();
            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            SomLog.i("onConnectionFailed ");
                            SomLog.i("SOM_GOOGLE >> onConnectionFailed ");
                            // Resetting the flag means the next successful connect starts again
                            // with the clear-and-reconnect pass.
                            mClearDefaultAccount = false;
                            dismissProgressDialog();
                            try {
                                // Resolution is started from the host activity with the Google
                                // sign-in request code; if the intent cannot be sent, the client
                                // simply tries to connect again.
                                result.startResolutionForResult(getActivity(), REQUEST_CODE_GOOGLE_SIGN_IN);
                            } catch (IntentSender.SendIntentException e) {
                                // There was an error with the resolution intent. Try again.
                                mGoogleApiClient.connect();
                            }

                        }
                    })
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                        @Override
                        public void onConnected(Bundle connectionHint) {
                            SomLog.i("SOM_GOOGLE >> onConnected ");
                            // Trace: a click sets the flag false and connects, the first
                            // onConnected sets it true and reconnects with no default account, and
                            // the second onConnected skips this block and opens the account
                            // picker.
                            if (!mClearDefaultAccount) {
                                mClearDefaultAccount = true;
                                mGoogleApiClient.clearDefaultAccountAndReconnect();
                                return;
                            }
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                            startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            SomLog.i("SOM_GOOGLE >> onConnectionSuspended ");
                            dismissProgressDialog();
                        }
                    }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_account, container, false);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(view);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(requireActivity());
        EdgeToEdgeUtil.setDarkSystemBarIcon(requireActivity(), true);

        mBtnSkip = (ImageView) view.findViewById(R.id.skip);
        mLabel = (TextView) view.findViewById(R.id.label);
        FontHelper.getInstance(getActivity()).setFont(mLabel);
        TextView dontWorryLabel = (TextView) view.findViewById(R.id.label_dont_worry);
        FontHelper.getInstance(getActivity()).setFont(dontWorryLabel);

        mLockimg = (ImageView) view.findViewById(R.id.label_img);
        mLockimg2 = (ImageView) view.findViewById(R.id.label_img2);

        // SplashMode swaps the label for the second image and shows the skip button; setSkip needs
        // mBtnSkip, which is bound above.
        if (getArguments().getBoolean("SplashMode")) {
            mLockimg2.setVisibility(View.VISIBLE);
            mLabel.setVisibility(View.GONE);
            setSkip();
        }

        SomLog.d(TAG, "Add Callback (mNewKakaoSessionCallback)");
        mKakaoLoginButton = (RelativeLayout) view.findViewById(R.id.kakao_login_button);
        // All four buttons share onClick, which tells them apart by view id.
        mKakaoLoginButton.setOnClickListener(this);
        mSomLogin = (Button) view.findViewById(R.id.albetor_login_button);
        FontHelper.getInstance(getActivity().getApplicationContext()).setFontBold(mSomLogin);
        mSomLogin.setOnClickListener(this);
        mGooglePlusLogin = (RelativeLayout) view.findViewById(R.id.google_login_button);
        mGooglePlusLogin.setOnClickListener(this);
        mFaceBookLogin = (RelativeLayout) view.findViewById(R.id.facebook_login_button);
        mFaceBookLogin.setOnClickListener(this);

        return view;
    }


    /**
     * Opens the login action with the Kakao id; version 0x01 sends mConvertKakaoId, any other
     * version sends mKakaoUserIdV2. The result returns on REQUEST_ALBETOR_AND_KAKAO_LOGIN, where
     * RESULT_OK stores Kakao account info and finishes.
     */
    public void onSomLogin(int version) {
        SomLog.i("onSomLogin " + version);
        dismissProgressDialog();


        Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN");
        intent.putExtra("somId", mConnectedSomId);
        intent.putExtra("join_show", false);
        intent.putExtra("version", version);
        if (version == 0x01) {
            intent.putExtra("kakao_user_id", mConvertKakaoId);
        } else {
            intent.putExtra("kakao_user_id", mKakaoUserIdV2);
        }
        startActivityForResult(intent, REQUEST_ALBETOR_AND_KAKAO_LOGIN);
        SomLog.i("getKakaoUserIdv2 " + KakaoUtils.getKakaoUserIdv2(getActivity()));
    }


    /**
     * restartLoader discards any earlier loader under the same id so these args are used, and
     * forceLoad starts the request at once. kakaoSuccessWork calls this with version 2.
     */
    private void onKakaoLogin(int version) {
        SomLog.i("onKakaoLogin");

        Bundle args = new Bundle();
        args.putInt("version", version);
        args.putString("id", mKakaoUserIdV2);
        LoaderManager manager = getLoaderManager();
        manager.restartLoader(LOADER_ID_KAKAO_LOGIN, args, new KakaoLoginListener()).forceLoad();
    }


    /**
     * Handles the server reply to a Kakao login: only a non-null result with code 200 counts as
     * success; anything else closes the dialog and shows the network error toast.
     */
    private class KakaoLoginListener implements LoaderManager.LoaderCallbacks<com.albetor.somtodo.api.LoginResult> {


        @Override
        public Loader<com.albetor.somtodo.api.LoginResult> onCreateLoader(int id, Bundle args) {
            return new KakaoLoginLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<com.albetor.somtodo.api.LoginResult> loader, com.albetor.somtodo.api.LoginResult result) {
            if (result != null && result.getCode() == 200) {

                // commit writes synchronously, so the token and secret are stored before
                // onSuccessFinish starts sync.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("oauth_token", result.getOauthToken());
                editor.putString("oauth_token_secret", result.getOauthTokenSecret());
                editor.commit();

                // The temporary credentials, connected flag, account info and login version
                // returned by the server are all stored before leaving the screen.
                KakaoUtils.putKakaoTmpid(getActivity(), result.getTmpId());
                KakaoUtils.putKakaoTmppw(getActivity(), result.getTmpPw());
                KakaoUtils.putConnectedKakaoAccount(getActivity(), true);
                KakaoUtils.setKakaoAccountInfo(getActivity());
                KakaoUtils.putLoginVersion(getActivity(), result.getVersion());

                onSuccessFinish();
            } else {

                dismissProgressDialog();

                SomToast.show(getActivity(), R.string.network_error_toast);
            }
        }


        @Override
        public void onLoaderReset(Loader<com.albetor.somtodo.api.LoginResult> loader) {
        }

    }


    /**
     * Handles the server reply for Google or Facebook; type 0 means Facebook and any other value
     * means Google, matching onExternalLogin.
     */
    private class ExternalLoginListener implements LoaderManager.LoaderCallbacks<com.albetor.somtodo.api.LoginResult> {

        private int type;

        public ExternalLoginListener(int type) {
            this.type = type;
        }

        @Override
        public Loader<com.albetor.somtodo.api.LoginResult> onCreateLoader(int id, Bundle args) {
            return new ExternalLoginLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<com.albetor.somtodo.api.LoginResult> loader, com.albetor.somtodo.api.LoginResult result) {


            // Closed first, so every outcome below leaves the dialog closed.
            dismissProgressDialog();
            if (result == null) {
                SomToast.show(getActivity(), R.string.network_error_toast);
                return;
            }
            if (result != null) {
                if (result.getCode() == 200) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // When isDataStatus is false the tokens are not written, but the provider
                    // flags are still saved and the success path below still runs.
                    if (result.isDataStatus()) {
                        SomLog.d("oauth_token received");
                        SomLog.d("oauth_token_secret received");
                        editor.putString("oauth_token", result.getOauthToken());
                        editor.putString("oauth_token_secret", result.getOauthTokenSecret());
                    } else {
                        SomLog.e("!oauth_token, oauth_token_secret");
                    }

                    // The two provider flags are always written as opposites, so only the provider
                    // just used is marked.
                    if (type == 0) {
                        editor.putBoolean("login_google", false);
                        editor.putBoolean("login_facebook", true);
                    } else {
                        editor.putBoolean("login_google", true);
                        editor.putBoolean("login_facebook", false);
                    }

                    editor.commit();

                    // Navigation follows the same SplashMode rule as onSuccessFinish, but here
                    // sync and the premium refresh are started after it.
                    if (getArguments().getBoolean("SplashMode")) {
                        Utils.startMainActivity(getActivity());
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();

                    }
                    Utils.startSync(getActivity(), true, false);
                    BackgroundUtils.refreshPremiumInfo(getActivity());
                } else {
                    SomToast.show(getActivity(), R.string.network_error_toast);
                }
            }
        }


        @Override
        public void onLoaderReset(Loader<com.albetor.somtodo.api.LoginResult> loader) {
        }

    }


    /**
     * Stores the external account locally through PrefUtils before the server call, then starts
     * ExternalLoginLoader with id, email, provider name and, when non-null, the extern payload.
     * Google passes null for extern.
     */
    private void onExternalLogin(int type, String id, String email, String name, String extern) {
        SomLog.i("onExternalLogin");

        SomLog.d("type " + type);
        SomLog.d("id " + id);
        SomLog.d("email " + email);

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("email", email);
        String from;
        if (type == 0) {
            from = "facebook";
        } else {
            from = "google";
        }

        PrefUtils.putExternalInfo(getActivity(), from, id, email, name);
        args.putString("from", from);
        SomLog.i("extern " + extern);
        if (extern != null) {
            args.putString("extern", extern);
        }
        showProgressDialog();
        LoaderManager manager = getLoaderManager();
        // The listener is built with the same type, so onLoadFinished sets the matching provider
        // flags.
        manager.restartLoader(LOADER_ID_EXTERNAL, args, new ExternalLoginListener(type));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Only restored on recreation; a fresh start leaves both tokens null.
        if (savedInstanceState != null) {

            mKakaoAccessToken = savedInstanceState.getString("kakao_access_token");
            mKakaoRefreshToken = savedInstanceState.getString("kakao_refresh_token");
        }
        // The host activity's intent can override the label text with "msg" and the lock image
        // with the drawable resource in "img"; -1 means no image was given.
        String msg = getActivity().getIntent().getStringExtra("msg");
        if (!TextUtils.isEmpty(msg)) {
            mLabel.setText(msg);
        }
        int img = getActivity().getIntent().getIntExtra("img", -1);
        if (img != -1) mLockimg.setImageResource(img);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Google client built in onCreate.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success hands the account to onExternalLogin as type 1 (Google). Failure resets the
        // connect flag and disconnects, so the next click goes through the full connect cycle
        // again.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            if (mGoogleApiClient == null) {
                dismissProgressDialog();
                return;
            }
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                onExternalLogin(1, acct.getId(), acct.getEmail(), acct.getDisplayName(), null);
            } else {
                mClearDefaultAccount = false;
                mGoogleApiClient.disconnect();
                dismissProgressDialog();
            }
            return;
        } else if (requestCode == 64206) {
            // Facebook login request code
            if (resultCode != Activity.RESULT_OK) {
                // A non-OK result is not forwarded to the callback manager, so neither onCancel
                // nor onError runs; only the dialog is closed.
                dismissProgressDialog();
                return;
            }
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        } else if (requestCode == REQUEST_KAKAO_TERMS) {
            if (resultCode == Activity.RESULT_OK) {
                // Resumes the button the user first tapped, using the id goKakaoTerms passed
                // along.
                onLoginClick(data.getIntExtra("id", 0));
            } else {
                dismissProgressDialog();
            }
        } else if (requestCode == REQUEST_ALBETOR_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                onSuccessFinish();
            }
        } else if (requestCode == REQUEST_ALBETOR_AND_KAKAO_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                KakaoUtils.setKakaoAccountInfo(getActivity());
                onSuccessFinish();
            }
        } else if (requestCode == REQUEST_JOIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Join success refreshes premium info, starts sync and always finishes the host,
                // regardless of SplashMode.
                BackgroundUtils.refreshPremiumInfo(getActivity());
                Utils.startSync(getActivity(), true, false);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    /**
     * Shared end of every login path: refreshes premium and update info, closes the dialog and
     * starts sync, then opens the main screen in SplashMode or returns RESULT_OK to the host.
     */
    public void onSuccessFinish() {
        BackgroundUtils.refreshPremiumInfo(getActivity());
        BackgroundUtils.refreshUpdateInfo(getActivity().getApplicationContext());
        dismissProgressDialog();
        Utils.startSync(getActivity(), true, false);
        if (getArguments().getBoolean("SplashMode")) {
            Utils.startMainActivity(getActivity());
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("kakao_access_token", mKakaoAccessToken);
        outState.putString("kakao_refresh_token", mKakaoRefreshToken);
    }

    /**
     * Uses the implicit login action; RESULT_OK on REQUEST_ALBETOR_LOGIN leads to onSuccessFinish.
     */
    public void onAlbeTorLogin() {
        Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN");
        intent.putExtra("isSignup", isSignupMode);
        startActivityForResult(intent, REQUEST_ALBETOR_LOGIN);
    }

    private String mConvertKakaoId;

    @Override
    public void onClick(View v) {
        // Checked before anything else, so without a network neither the terms screen nor any
        // provider flow starts.
        if (!Utils.isNetworkConnected(getActivity())) {
            SomToast.show(getActivity(), getString(R.string.network_error_toast));
            return;
        }
        // Without the stored agreement, the click goes through the terms activity first and is
        // replayed on RESULT_OK.
        if (PrefUtils.getBoolean(getContext(), "isAgreed")) {
            onLoginClick(v.getId());
        } else goKakaoTerms(v.getId());

    }

    private void onLoginClick(int id) {
        switch (id) {
            case R.id.kakao_login_button:
                kakaoLogin();
                break;

            case R.id.albetor_login_button:
                GaEventUtils.sendEvent(getActivity(), "Phone", "MultiLogin", "AlbeTor");
                onAlbeTorLogin();
                break;

            case R.id.google_login_button: {
                GaEventUtils.sendEvent(getActivity(), "Phone", "MultiLogin", "Google");
                // If the client is already connected, the sign-in intent opens directly; otherwise
                // connect leads to onConnected. The flag is reset after either branch, before any
                // callback runs, so that onConnected first clears the default account.
                showProgressDialog();

                if (mGoogleApiClient.isConnected()) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
                } else {
                    mGoogleApiClient.connect();
                }
                mClearDefaultAccount = false;
                mGoogleApiClient.connect();
            }
            break;

            case R.id.facebook_login_button: {
                GaEventUtils.sendEvent(getActivity(), "Phone", "MultiLogin", "Facebook");

                showProgressDialog();
                openFacebookAccessToken();
                // Passing the fragment makes the Facebook result arrive in this fragment's
                // onActivityResult, which forwards it to the callback manager.
                LoginManager.getInstance().logInWithReadPermissions(this,
                        Arrays.asList("public_profile"));
            }
            break;

        }
    }

    private void kakaoLogin() {
        // Uses the KakaoTalk app when it can log in; otherwise it goes straight to Kakao account
        // login with kakaoCallback.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(requireContext())) {
            UserApiClient.getInstance().loginWithKakaoTalk(requireContext(), (oAuthToken, throwable) -> {
                if (throwable != null) {
                    Log.e("TAG", "카카오톡으로 로그인 실패", throwable);

                    // 사용자가 취소
                    if (throwable instanceof ClientError && ((ClientError) throwable).getReason() == ClientErrorCause.Cancelled) {
                        return null;
                    }
                    // 카카오계정으로 로그인 재시도
                    retryKakao();

                } else if (oAuthToken != null) {
                    // A token alone is enough here; kakaoSuccessWork then fetches the user with
                    // the SDK's stored session.
                    kakaoSuccessWork();
                }
                return null;
            });
        } else {
            UserApiClient.getInstance().loginWithKakaoAccount(requireContext(), this::kakaoCallback);
        }
    }

    /**
     * Fallback path with the same callback as the account login above.
     */
    private void retryKakao() {
        UserApiClient.getInstance().loginWithKakaoAccount(requireContext(), this::kakaoCallback);
    }

    /**
     * Shape matches the SDK's Kotlin callback, which returns Unit. Any error is logged, shown and
     * closes the dialog; otherwise it goes on to kakaoSuccessWork without checking the token.
     */
    private Unit kakaoCallback(OAuthToken oAuthToken, Throwable throwable) {
        if (throwable != null) {
            SomLog.e("kakaoLogin", throwable.getMessage());
            SomToast.show(requireContext(), "login error " + throwable.getMessage());
            dismissProgressDialog();
            return Unit.INSTANCE;
        }
        kakaoSuccessWork();
        return Unit.INSTANCE;
    }

    public void kakaoSuccessWork() {
        // Looks up the logged-in Kakao user. A valid id is kept in the field and in KakaoUtils,
        // and then onKakaoLogin(2) logs in to the server.
        UserApiClient.getInstance().me((user, throwable) -> {

            if (throwable != null) {
                SomLog.e("kakaoSuccessWork", getString(R.string.network_error_toast));
                SomToast.show(requireContext(), throwable.getMessage());
            } else if (user != null) {
                SomLog.e("kakaoSuccessWork", "kakao login success");
                String kakaoUserId = String.valueOf(user.getId());
                // Stays the literal text "null" when there is no Kakao account object; the stored
                // "kakao_name" is whatever this ends up as.
                String name = "null";

                if (user.getKakaoAccount() != null) {
                    name = user.getKakaoAccount().getName();
                }
                PrefUtils.setString(getActivity(), "kakao_name", name);

                // An empty id stops the flow before anything is stored for the user id.
                if (TextUtils.isEmpty(kakaoUserId)) {
                    SomToast.show(requireContext(), "There is no user id");
                    return null;
                }
                mKakaoUserIdV2 = kakaoUserId;
                KakaoUtils.putKakaoUserIdv2(getContext().getApplicationContext(), mKakaoUserIdV2);
                onKakaoLogin(2);
            }
            // Runs whether or not an error came with it, so a null user always adds this toast.
            if (user == null) {
                SomToast.show(requireContext(), "User information not found\n");
            }
            return null;
        });
    }

    /**
     * Shows the progress dialog on a connect reported to the fragment itself.
     */
    @Override
    public void onConnected(Bundle bundle) {
        SomLog.i("onConnected");
        showProgressDialog();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        SomLog.i("onConnectionSuspended >> " + cause);

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        SomLog.i("onConnectionFailed ");
        mConnectionResult = result;
        dismissProgressDialog();
        try {
            result.startResolutionForResult(getActivity(), REQUEST_CODE_GOOGLE_SIGN_IN);
        } catch (IntentSender.SendIntentException e) {
            // There was an error with the resolution intent. Try again.
            mGoogleApiClient.connect();
        }
    }

    /**
     * Called from onCreateView in SplashMode. The skip click records the current time through
     * PrefUtils and opens the main activity without logging in.
     */
    public void setSkip() {
        mBtnSkip.setVisibility(View.VISIBLE);
        mBtnSkip.setImageDrawable(ThemeUtils.getDrawble(getActivity(), "thm_attach_list_delete_n"));
        mBtnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                GaEventUtils.sendEvent(getActivity(), "Phone", "MultiLogin", "Skip");
                PrefUtils.putLastMultiAccountSkipTimeMillis(getActivity(),
                        System.currentTimeMillis());
                Utils.startMainActivity(getActivity());
            }
        });
    }
}
