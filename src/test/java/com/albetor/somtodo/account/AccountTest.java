/*
 * Checks the sign-in flows and the account rules against the local cloud server under Robolectric.
 * setUp starts a server with no users, grants both runtime permissions so screens skip the
 * permission step, and keeps the default shared preferences; tearDown clears the stub system
 * properties and stops the server. Login tests click through from the screen a user starts on,
 * then check stored flags, that the stored token pair gets a 200 from the premium call, and that a
 * sync job is pending. The refusal tests hold the server's monitor so a sync keeps running while
 * they try logout or withdraw, and the helpers build the shared paths and checks.
 */
package com.albetor.somtodo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.kakao.KakaoSignupTermsActivity;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.service.SomTodoSyncJobService;
import com.albetor.somtodo.ui.MultiAccountFragment;
import com.albetor.somtodo.ui.ProgressDialogFragment;
import com.albetor.somtodo.ui.phone.AccountActivity;
import com.albetor.somtodo.ui.phone.MultiAccountActivity;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.Utils;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import cloudserver.CloudServer;

/**
 * J21 sign-in chooser, J22 Kakao, J24 Google, J25 Facebook logins and J26 the account screen, each
 * from the screen a user reaches it by; then the rules they rest on: the terms gate, what counts as
 * a login, and what a logout and a Kakao withdraw or disconnect clear.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * System properties that make a provider login succeed as the given account; with none set,
     * the Kakao login reports a user cancel, as the Kakao test shows.
     */
    private static final String[] STUB_ACCOUNTS = {"stub.kakao.account", "stub.google.account", "stub.facebook.account"};

    private CloudServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        // The default preferences hold the login flags, tokens, lock and premium keys that the
        // tests read and write.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Past the permission screen (J2), which the app's screens open otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Each stub property a test set is cleared so it does not carry over to the next test in
        // the same JVM.
        for (String property : STUB_ACCOUNTS) {
            System.clearProperty(property);
        }
        server.stop();
    }

    @Test
    public void chooserAsksForTermsShowsProgressWhileSigningInAndSkipOpensMainList() {
        FragmentActivity splash = splashWithChooser();
        View chooser = chooserView(splash);

        // Terms are not yet agreed, so the Google button starts the terms screen for result
        // instead of signing in.
        chooser.findViewById(R.id.google_login_button).performClick();
        Intent termsIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(KakaoSignupTermsActivity.class.getName(), termsIntent.getComponent().getClassName());
        Activity terms = AppDriver.launch(termsIntent);
        // Agreeing stores isAgreed and sets RESULT_OK on the terms screen.
        terms.findViewById(R.id.agree_button).performClick();
        assertTrue(PrefUtils.getBoolean(app, "isAgreed"));
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        // Delivering that result with the terms screen's own result intent lets the splash go on
        // with the clicked button.
        shadowOf(splash).receiveResult(termsIntent, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        AppDriver.idle();

        // The agreed terms hand the click on to Google; its sign-in screen is up and the progress shows.
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        assertTrue(progressShowing(splash));
        // A cancelled sign-in must close the progress and leave no login.
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertFalse(progressShowing(splash));
        assertFalse(LoginUtils.isLogin(app));

        // Taken before the click, so the stored skip time can only pass the check if the click
        // wrote the current time.
        long before = System.currentTimeMillis();
        chooser.findViewById(R.id.skip).performClick();
        assertTrue(PrefUtils.getLastMultiAccountSkipTimeMillis(app) >= before);
        Activity main = AppDriver.follow(splash);
        assertEquals(TodoListActivity.class, main.getClass());
        assertEquals(SomTodo.Todos.getContentUri(0), main.getIntent().getData());
    }

    @Test
    public void kakaoLoginStoresAccountStartsSyncAndOpensMainListAfterACancelledTry() throws IOException {
        // With terms agreed the button goes straight to the login, with no terms screen.
        PrefUtils.setBoolean(app, "isAgreed", true);
        FragmentActivity splash = splashWithChooser();
        View kakao = chooserView(splash).findViewById(R.id.kakao_login_button);

        // No stub property is set yet, so the login reports a user cancel: the toast shows,
        // nothing is stored, not even one Kakao preferences entry, and the splash stays open.
        kakao.performClick();
        AppDriver.idle();
        assertEquals("login error user cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(KakaoUtils.isConnectedKakaoAccount(app));
        assertTrue(app.getSharedPreferences(KakaoUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(prefs.contains("oauth_token"));
        assertFalse(splash.isFinishing());

        // With the property set, the same button signs in; await gives it up to 10 s to finish the
        // splash.
        System.setProperty("stub.kakao.account", "minji@example.com");
        kakao.performClick();
        AppDriver.await(splash::isFinishing);
        assertTrue(KakaoUtils.isConnectedKakaoAccount(app));
        // The expected v2 id is the account string's hashCode with the sign bit cleared as a long,
        // in decimal; a hash of -1, for instance, gives 2147483647.
        assertEquals(String.valueOf("minji@example.com".hashCode() & 0x7fffffffL), KakaoUtils.getKakaoUserIdv2(app));
        assertTrue(KakaoUtils.getKakaoTmpid(app).startsWith("kakao-"));
        assertNotNull(KakaoUtils.getKakaoTmppw(app));
        // The stored name is the stub account's part before the @.
        assertEquals("minji", prefs.getString("kakao_name", null));
        // A 200 from the premium call made with the stored token pair shows the login left a live
        // session at the server.
        assertEquals(200, premiumCode());
        // The login also leaves the sync job pending in the JobScheduler.
        assertTrue(syncScheduled());
        Activity main = AppDriver.follow(splash);
        assertEquals(TodoListActivity.class, main.getClass());
    }

    @Test
    public void googleSignInFromSettingsStoresGoogleFlagAndToken() throws IOException {
        PrefUtils.setBoolean(app, "isAgreed", true);
        // Set before the click so the Google sign-in completes as that account.
        System.setProperty("stub.google.account", "jisoo@example.com");
        Activity settings = AppDriver.launch(new Intent(app, SettingActivity2.class));
        // Logged out, the settings login button starts the chooser, which follow launches.
        settings.findViewById(R.id.login_button).performClick();
        Activity chooser = AppDriver.follow(settings);
        assertEquals(MultiAccountActivity.class, chooser.getClass());

        chooser.findViewById(R.id.google_login_button).performClick();
        AppDriver.idle();
        // The result handed back is OK with an empty intent; the account stored below comes from
        // the stub property, not from that intent.
        Intent signIn = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        AppDriver.await(chooser::isFinishing);

        // The chooser itself finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(PrefUtils.isGoogleLogin(app));
        assertFalse(PrefUtils.isFaceBookLogin(app));
        // Index 1 of the Google external info holds the e-mail.
        assertEquals("jisoo@example.com", PrefUtils.getExternalInfo(app, "google")[1]);
        assertEquals(200, premiumCode());
        assertTrue(syncScheduled());
    }

    @Test
    public void facebookLoginFromPremiumStoresFacebookFlagAndToken() throws IOException {
        PrefUtils.setBoolean(app, "isAgreed", true);
        System.setProperty("stub.facebook.account", "hana@example.com");
        Activity premium = AppDriver.launch(new Intent(app, PremiumActivity.class));
        // The one-month purchase button, pressed while logged out, opens the chooser first.
        premium.findViewById(R.id.one_month_button).performClick();
        Activity chooser = AppDriver.follow(premium);
        assertEquals(MultiAccountActivity.class, chooser.getClass());

        // Unlike Google, the Facebook login needs no activity result handed back; the chooser
        // finishes on its own.
        chooser.findViewById(R.id.facebook_login_button).performClick();
        AppDriver.await(chooser::isFinishing);

        assertTrue(PrefUtils.isFaceBookLogin(app));
        assertFalse(PrefUtils.isGoogleLogin(app));
        assertEquals("hana@example.com", PrefUtils.getExternalInfo(app, "facebook")[1]);
        assertEquals(200, premiumCode());
        assertTrue(syncScheduled());
    }

    @Test
    public void accountScreenShowsAccountRefusesLogoutWhileSyncingThenWipesAndBroadcasts() throws IOException {
        // The helper returns the settings screen, not the finished chooser, so the account screen
        // can be opened from it.
        Activity settings = signInWithFacebookFromSettings("jun@example.com");
        // Rows for the logout to wipe; the final count checks that both tables are empty.
        addFolderWithTodo();
        settings.findViewById(R.id.btn_0).performClick();
        Activity account = AppDriver.follow(settings);
        assertEquals(AccountActivity.class, account.getClass());
        assertEquals("jun@example.com", ((AccountActivity) account).findPreference("preference_external_id").getSummary());
        View logout = account.findViewById(R.id.albetor_logout_button);
        assertTrue(logout.isShown());
        // The Kakao withdraw button is hidden for this Facebook login.
        assertFalse(account.findViewById(R.id.kakao_withdraw_button).isShown());

        // A sync held at the server (it answers one call at a time under its own lock): logout is refused while it runs.
        SomTodoSyncJobService service = Robolectric.buildService(SomTodoSyncJobService.class).create().get();
        // The counter is registered before the job starts so its end broadcast cannot be missed.
        int[] ended = AppDriver.syncEnds();
        // While this block holds the server's monitor the server answers nothing, so the sync
        // stays running and isSyncing stays true for the logout attempt.
        synchronized (server) {
            service.onStartJob(null);
            AppDriver.await(SomTodoSyncJobService::isSyncing);
            // Kept to show that the refused logout opens no confirm dialog: the latest dialog must
            // be the same object afterwards.
            Dialog lastDialog = ShadowDialog.getLatestDialog();
            logout.performClick();
            assertEquals(app.getString(R.string.logout_syncing_toast), ShadowToast.getTextOfLatestToast());
            assertEquals(lastDialog, ShadowDialog.getLatestDialog());
        }
        // Leaving the block lets the server answer; waiting for the end broadcast, sent after
        // isSyncing is cleared, makes sure the next logout is not refused.
        AppDriver.await(() -> ended[0] > 0);

        // Counts the app-local logout broadcasts; exactly one is expected.
        int[] broadcasts = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(AccountActivity.INTENT_FILTER_LOGOUT));
        // This time a confirm dialog opens and its positive button performs the logout.
        logout.performClick();
        clickPositive();
        assertTrue(account.isFinishing());
        assertEquals(1, broadcasts[0]);
        assertFalse(LoginUtils.isLogin(app));
        assertFalse(prefs.contains("oauth_token"));
        // The Facebook SDK's current access token must be cleared as well as the app's own token
        // pair.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, count(SomTodo.Folders.CONTENT_URI) + count(SomTodo.Todos.CONTENT_URI));
    }

    /** A Kakao-only user's logout and withdraw are refused while a sync runs, as the ID logout is. */
    @Test
    public void kakaoLogoutAndWithdrawAreRefusedWhileASyncRuns() {
        // A Kakao-only login: no ID login flag is set.
        signInWithKakao("yuna@example.com");
        Activity account = AppDriver.launch(new Intent(app, AccountActivity.class));
        SomTodoSyncJobService service = Robolectric.buildService(SomTodoSyncJobService.class).create().get();
        int[] ended = AppDriver.syncEnds();
        synchronized (server) {
            service.onStartJob(null);
            AppDriver.await(SomTodoSyncJobService::isSyncing);
            // Unlike the ID logout, the Kakao buttons first show a confirm dialog and refuse only
            // after its positive button, so each check follows clickPositive.
            account.findViewById(R.id.kakao_logout_button).performClick();
            clickPositive();
            assertEquals(app.getString(R.string.logout_syncing_toast), ShadowToast.getTextOfLatestToast());
            account.findViewById(R.id.kakao_withdraw_button).performClick();
            clickPositive();
            assertEquals(app.getString(R.string.logout_syncing_toast), ShadowToast.getTextOfLatestToast());
        }
        AppDriver.await(() -> ended[0] > 0);
        // Once the sync has ended nothing was undone: still logged in, still connected, screen
        // still open.
        assertTrue(LoginUtils.isLogin(app));
        assertTrue(KakaoUtils.isConnectedKakaoAccount(app));
        assertFalse(account.isFinishing());
    }

    /** J26: a free member's account screen gets the premium row when the user turns premium while it is open. */
    @Test
    public void accountScreenAddsThePremiumRowWhenAFreeMemberTurnsPremium() {
        // A free member: ID login flag and username, with no premium end date.
        prefs.edit().putBoolean("login", true).putString("username", "u").commit();
        AccountActivity account = (AccountActivity) AppDriver.launch(new Intent(app, AccountActivity.class));
        assertNull(account.findPreference("preference_premium_info"));
        // There is no relaunch or idle between the commit and the check, so the screen must add
        // the row while the commit notifies preference listeners.
        prefs.edit().putString("premium_end_date", "2099-01-01").commit();
        assertNotNull(account.findPreference("preference_premium_info"));
    }

    /** The chooser's loading dialog closes even when its work ends before the dialog has come up. */
    @Test
    public void progressDismissedRightAfterShowDoesNotStay() {
        FragmentActivity chooser = (FragmentActivity) AppDriver.launch(new Intent(app, MultiAccountActivity.class));
        MultiAccountFragment fragment = (MultiAccountFragment) chooser.getSupportFragmentManager().findFragmentByTag("multi_account_fragment");
        // Dismissed before the looper has run the dialog's show, which is the case covered; after
        // idle no dialog may be showing.
        fragment.showProgressDialog();
        fragment.dismissProgressDialog();
        AppDriver.idle();
        assertFalse(progressShowing(chooser));
    }

    // ----- the rules the jobs rest on -----

    @Test
    public void everyChooserButtonAsksForTermsUntilAgreedAndBackOnTermsSignsNothingIn() {
        // The chooser as the lock button of Settings opens it for a logged-out user, with the lock message.
        Activity settings = AppDriver.launch(new Intent(app, SettingActivity2.class));
        // The lock button starts the chooser for result, so the test launches that intent rather
        // than using follow, then checks the lock message in its label.
        settings.findViewById(R.id.btn_2).performClick();
        Activity chooser = AppDriver.launch(shadowOf(settings).getNextStartedActivityForResult().intent);
        assertEquals(app.getString(R.string.lock_alert), ((TextView) chooser.findViewById(R.id.label)).getText().toString());
        Intent termsIntent = null;
        // Each button, while terms are not agreed, starts the terms screen and passes its own view
        // id as the id extra; reading the next started intent consumes it, so each round sees its
        // own.
        for (int id : new int[] {R.id.kakao_login_button, R.id.albetor_login_button, R.id.google_login_button,
                R.id.facebook_login_button}) {
            chooser.findViewById(id).performClick();
            termsIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
            assertEquals(KakaoSignupTermsActivity.class.getName(), termsIntent.getComponent().getClassName());
            assertEquals(id, termsIntent.getIntExtra("id", 0));
        }

        // Back on the terms answers cancelled: nothing agreed and no login starts.
        Activity terms = AppDriver.launch(termsIntent);
        // Back leaves the result the terms shadow recorded; the test passes its code and intent on
        // unchanged.
        terms.onBackPressed();
        shadowOf(chooser).receiveResult(termsIntent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        AppDriver.idle();
        assertFalse(PrefUtils.getBoolean(app, "isAgreed"));
        // Null means the chooser started no login after the cancel.
        assertNull(shadowOf(chooser).getNextStartedActivityForResult());

        // Once agreed, a button goes straight to its login: the Albetor ID screen.
        PrefUtils.setBoolean(app, "isAgreed", true);
        // With isAgreed set directly, the ID button starts the login action with no terms screen.
        chooser.findViewById(R.id.albetor_login_button).performClick();
        assertEquals("com.albetor.somtodo.intent.action.LOGIN",
                shadowOf(chooser).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void isLoginHoldsForEachOfTheFourKindsOfLogin() {
        assertFalse(LoginUtils.isLogin(app));
        // Each of the three preference flags alone makes isLogin true and clearing it makes it
        // false again; a Kakao connection alone counts as a login but not as an external one.
        for (String flag : new String[] {"login", "login_google", "login_facebook"}) {
            prefs.edit().putBoolean(flag, true).commit();
            assertTrue(flag, LoginUtils.isLogin(app));
            prefs.edit().putBoolean(flag, false).commit();
            assertFalse(flag, LoginUtils.isLogin(app));
        }
        KakaoUtils.putConnectedKakaoAccount(app, true);
        assertTrue(LoginUtils.isLogin(app));
        assertFalse(LoginUtils.isExternalLogin(app));
    }

    @Test
    public void logoutClearsLoginLockKakaoWidgetFoldersAndDataButKeepsTheTermsAgreement() {
        PrefUtils.setBoolean(app, "isAgreed", true);
        // Every key the logout should remove is set, alongside isAgreed, a Kakao connection and
        // id, a widget entry and table rows.
        prefs.edit().putBoolean("login", true).putString("username", "u").putString("oauth_token", "t")
                .putString("oauth_token_secret", "s").putBoolean("lock", true).putString("lock_password", "1234")
                .putInt("rev", 5).putString("premium_end_date", "2099-01-01").putBoolean("login_google", true)
                .putString("google_id", "1").putString("google_email", "a@b").commit();
        KakaoUtils.putConnectedKakaoAccount(app, true);
        KakaoUtils.putKakaoUserIdv2(app, "77");
        KakaoUtils.putLoginVersion(app, 2);
        // The widget entry lives in its own preferences file, not the default one.
        app.getSharedPreferences("widget_preference", Context.MODE_PRIVATE).edit().putLong("widget_3", 9).commit();
        addFolderWithTodo();

        Utils.somLogout(app);

        // Every listed key must be gone from the default preferences, not merely reset.
        for (String key : new String[] {"login", "username", "oauth_token", "oauth_token_secret", "lock",
                "lock_password", "rev", "premium_end_date", "login_google", "google_id", "google_email"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertTrue(PrefUtils.getBoolean(app, "isAgreed"));
        assertFalse(KakaoUtils.isConnectedKakaoAccount(app));
        assertNull(KakaoUtils.getKakaoUserIdv2(app));
        // The widget key is kept but reset to 0; the -1 default would only show if it had been
        // removed.
        assertEquals(0L, app.getSharedPreferences("widget_preference", Context.MODE_PRIVATE).getLong("widget_3", -1));
        assertEquals(0, count(SomTodo.Folders.CONTENT_URI) + count(SomTodo.Todos.CONTENT_URI));
        assertFalse(LoginUtils.isLogin(app));
    }

    @Test
    public void kakaoWithdrawOnlyDisconnectsBesideAnAlbetorLoginAndLogsOutAKakaoOnlyUser() throws IOException {
        // Kakao beside an Albetor ID login: withdraw disconnects Kakao at the server and keeps the login.
        String firstTmpId = signInWithKakao("bora@example.com");
        String kakaoId = KakaoUtils.getKakaoUserIdv2(app);
        // An ID login beside Kakao changes what withdraw does.
        prefs.edit().putBoolean("login", true).putString("username", "bora").commit();
        Activity account = AppDriver.launch(new Intent(app, AccountActivity.class));
        account.findViewById(R.id.kakao_withdraw_button).performClick();
        // With an ID login present the withdraw dialog shows the disconnect message.
        assertEquals(app.getString(R.string.kakao_disconnect_dialog_message), dialogMessage());
        clickPositive();
        // The disconnect ends the Kakao connection, keeps the ID login and leaves the screen open.
        AppDriver.await(() -> !KakaoUtils.isConnectedKakaoAccount(app));
        assertTrue(PrefUtils.isSomLogin(app));
        assertFalse(account.isFinishing());

        // Kakao alone: the server dropped the old link, so Kakao now gets a new account, and withdraw logs out.
        prefs.edit().remove("login").commit();
        // The same account signs in again and gets a new temporary id, so the earlier disconnect
        // dropped the link at the server.
        String secondTmpId = signInWithKakao("bora@example.com");
        assertFalse(firstTmpId.equals(secondTmpId));
        account = AppDriver.launch(new Intent(app, AccountActivity.class));
        account.findViewById(R.id.kakao_withdraw_button).performClick();
        // Kakao alone gets the withdraw message, and confirming logs out and finishes the screen.
        assertEquals(app.getString(R.string.kakao_withdraw_dialog_message), dialogMessage());
        clickPositive();
        AppDriver.await(account::isFinishing);
        assertFalse(LoginUtils.isLogin(app));
        assertFalse(prefs.contains("oauth_token"));
        // Asked again now, the server hands that Kakao id yet another temporary id, so withdraw
        // dropped the second link too.
        assertFalse(secondTmpId.equals(kakaoLoginTmpId(kakaoId)));
    }

    // ----- helpers -----

    /** The launcher, up to the sign-in chooser it shows after 500 ms. */
    private FragmentActivity splashWithChooser() {
        // The clock moves 600 ms, past the chooser's 500 ms delay; idle then runs the posted
        // fragment work.
        FragmentActivity splash = (FragmentActivity) AppDriver.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppDriver.idle();
        return splash;
    }

    private static View chooserView(FragmentActivity splash) {
        Fragment chooser = splash.getSupportFragmentManager().findFragmentByTag("tag_multi");
        // Fails the test here if the chooser fragment has not been added.
        assertNotNull("sign-in chooser", chooser);
        return chooser.getView();
    }

    private static boolean progressShowing(FragmentActivity activity) {
        ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
        // False when the fragment is absent, has no dialog yet, or the dialog is not showing.
        return progress != null && progress.getDialog() != null && progress.getDialog().isShowing();
    }

    /** Settings, its login button, the chooser (terms agreed) and a Facebook login as the given stand-in account. */
    private Activity signInWithFacebookFromSettings(String account) {
        // Terms are agreed first so the Facebook button skips the terms screen; the property picks
        // the account.
        PrefUtils.setBoolean(app, "isAgreed", true);
        System.setProperty("stub.facebook.account", account);
        Activity settings = AppDriver.launch(new Intent(app, SettingActivity2.class));
        settings.findViewById(R.id.login_button).performClick();
        Activity chooser = AppDriver.follow(settings);
        chooser.findViewById(R.id.facebook_login_button).performClick();
        AppDriver.await(chooser::isFinishing);
        return settings;
    }

    /** A Kakao login in the chooser (terms agreed) with the given stand-in account; returns its temporary id. */
    private String signInWithKakao(String account) {
        PrefUtils.setBoolean(app, "isAgreed", true);
        System.setProperty("stub.kakao.account", account);
        // Launches the chooser directly rather than through the splash and waits for it to finish
        // after the login.
        Activity chooser = AppDriver.launch(new Intent(app, MultiAccountActivity.class));
        chooser.findViewById(R.id.kakao_login_button).performClick();
        AppDriver.await(chooser::isFinishing);
        return KakaoUtils.getKakaoTmpid(app);
    }

    /** The temporary id the server gives a Kakao login of that Kakao id now. */
    private String kakaoLoginTmpId(String kakaoId) throws IOException {
        Bundle args = new Bundle();
        args.putString("id", kakaoId);
        args.putInt("version", 2);
        // A fresh SomApi with no token set makes the login call straight to the server, so the
        // answer reflects the server's current link for that id.
        return new SomApi(app).loginKakao(args).getTmpId();
    }

    /** The code of the server's premium call made with the stored token pair: 200 for a live session. */
    private int premiumCode() throws IOException {
        SomApi api = new SomApi(app);
        // Reads the pair the login stored; a 200 shows the server accepts it.
        api.setAccessToken(PrefUtils.getOAuthToken(app), PrefUtils.getOAuthTokenSecret(app));
        return api.premium().getCode();
    }

    private boolean syncScheduled() {
        // Only the job's service class is checked, not its id or constraints; any pending job for
        // the sync service counts.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(SomTodoSyncJobService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private void addFolderWithTodo() {
        ContentResolver cr = app.getContentResolver();
        ContentValues folder = new ContentValues();
        folder.put(SomTodo.Folders.TITLE, "Work");
        Uri folderUri = cr.insert(SomTodo.Folders.CONTENT_URI, folder);
        ContentValues todo = new ContentValues();
        todo.put(SomTodo.Todos.CONTENT, "Call Mina");
        cr.insert(SomTodo.Todos.getContentUri(Long.parseLong(folderUri.getLastPathSegment())), todo);
    }

    private int count(Uri uri) {
        // Only _id is queried since just the row count is needed; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    private static String dialogMessage() {
        // Idle first so a dialog posted by the last click is shown before its message view is
        // read.
        AppDriver.idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickPositive() {
        // The latest dialog is taken to be an androidx AlertDialog; idle after the click runs the
        // work it posts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
