/*
 * Checks the rules behind the PIN lock by driving real activities under Robolectric against a
 * local CloudServer that is started before each test with one account. Each test sets state the
 * way the app stores it: the PIN and lock kind through LockUtils, folder flags through the content
 * provider, and the premium date through PrefUtils. It then opens screens with the shared helpers
 * of LockJobsTest and hands results back by hand. Setup also resets process-wide state, namely
 * lock_state, the ProcessLifecycleOwner counters and the running-process list, so that only what a
 * test does decides whether a PIN screen appears.
 */
package com.albetor.somtodo.lock;

import static com.albetor.somtodo.lock.LockJobsTest.clickView;
import static com.albetor.somtodo.lock.LockJobsTest.enterPin;
import static com.albetor.somtodo.lock.LockJobsTest.folder;
import static com.albetor.somtodo.lock.LockJobsTest.folderLock;
import static com.albetor.somtodo.lock.LockJobsTest.followInApp;
import static com.albetor.somtodo.lock.LockJobsTest.openInApp;
import static com.albetor.somtodo.lock.LockJobsTest.returnResult;
import static com.albetor.somtodo.lock.LockJobsTest.signInPrefs;
import static com.albetor.somtodo.lock.LockJobsTest.tapRow;
import static com.albetor.somtodo.lock.LockJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.appwidget.TodoListWidgetProvider;
import com.albetor.somtodo.appwidget.WidgetFolderConfigure;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.ui.phone.LockActivity;
import com.albetor.somtodo.ui.phone.LockSettingActivity;
import com.albetor.somtodo.ui.phone.LoginActivity;
import com.albetor.somtodo.ui.phone.MultiAccountActivity;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.ui.WebActivity;
import com.albetor.ui.lock.LockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;

import cloudserver.CloudServer;

/** The rules and branches that J27-J29 rest on: LockUtils' two kinds of lock, the gates, each "forgot PIN" path. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew for each test and stopped after it; lostPinExternalLoginMailsIt reads the lock
     * mails it records.
     */
    private CloudServer server;

    @Before
    public void startServer() throws IOException {
        // Holds the single account that the sign-ins in these tests use.
        server = AppDriver.startServer("anna:pw1");
        // Grants every permission in the app's list up front, so no screen stops on a permission
        // request.
        shadowOf(app).grantPermissions(PermissionTkbList.PERMISSION_ALL);
        // A new process: no PIN screen left open by an earlier test, no activity counted as started.
        LockUtils.setStartedLockActivity(false);
        // Starts from an unlocked session, so lock_state becomes true only through what a test
        // does.
        LockUtils.setLockState(app, false);
        // ProcessLifecycleOwner is one object for the whole process; it is set back to no started
        // or resumed activity, with pause and stop marked as already sent, so the first activity a
        // test starts counts as the app coming to the foreground.
        Object owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        // Android reports only the caller's own process, in front while it runs.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                Process.myPid(), new String[] {app.getPackageName()});
        // The list holds only this app's process, marked as being in front, as during normal use.
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(self));
    }

    @After
    public void stopServer() {
        // System properties are JVM-wide, so the stub accounts set by the Kakao and Google tests
        // are cleared before a later test runs.
        System.clearProperty("stub.kakao.account");
        System.clearProperty("stub.google.account");
        server.stop();
    }

    /** LockUtils: a full lock and a folder lock exclude each other; each gates its own UNLOCK; unlock clears both. */
    @Test
    public void fullAndFolderLocksGateTheirOwnScreens() {
        // A bare Activity gives startLockActivity a caller whose started intents can be read back,
        // or found null when nothing starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long diary = folder(app, "Diary");
        long work = folder(app, "Work");

        LockUtils.setFullLock(app, "1234");
        assertTrue(LockUtils.isLock(app) && LockUtils.isFullLock(app) && !LockUtils.isFolderLock(app));
        assertTrue(PrefUtils.isLock(app));
        LockUtils.startLockActivity(host, false);
        Intent unlock = shadowOf(host).getNextStartedActivity();
        assertEquals(LockActivity.ACTION_UNLOCK, unlock.getAction());
        // The default of true makes this fail unless the extra is present and false.
        assertFalse(unlock.getBooleanExtra(LockActivity.SINGLELOCK, true));

        // Setting a folder lock replaces the full lock, and its PIN becomes the stored password.
        LockUtils.setFolderLock(app, "5678");
        // isSingleLock is decided per folder: diary carries the flag and work does not.
        setFolderLock(diary, 1);
        assertTrue(LockUtils.isLock(app) && !LockUtils.isFullLock(app) && LockUtils.isFolderLock(app));
        assertFalse("the splash gate is for the full lock only", PrefUtils.isLock(app));
        assertEquals("5678", LockUtils.getPassword(app));
        assertTrue(LockUtils.isSingleLock(app, diary));
        assertFalse(LockUtils.isSingleLock(app, work));
        LockUtils.startLockActivity(host, false);
        assertNull("a folder lock leaves the app open", shadowOf(host).getNextStartedActivity());
        LockUtils.startLockActivity(host, true, diary);
        unlock = shadowOf(host).getNextStartedActivity();
        assertTrue(unlock.getBooleanExtra(LockActivity.SINGLELOCK, false));
        // The -1 default makes a missing folderId extra fail.
        assertEquals(diary, unlock.getLongExtra("folderId", -1));

        // unlock must reset the folder rows as well as the preferences, since folderLock reads the
        // provider.
        LockUtils.unlock(app);
        assertFalse(LockUtils.isLock(app));
        assertEquals("", LockUtils.getPassword(app));
        assertEquals(0, folderLock(app, diary));
        LockUtils.startLockActivity(host, true, diary);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** J27: a confirmation that differs starts the PIN over; the pad's delete key takes back a digit. */
    @Test
    public void differentConfirmationStartsPinOver() {
        // ACTION_LOCK sets a new PIN, entered once and then confirmed.
        Intent set = new Intent(LockActivity.ACTION_LOCK).putExtra("fromSetting", true);
        LockActivity lock = (LockActivity) openInApp(set);
        enterPin(lock, "12");
        // ibtn10 is the delete key: "12", then delete, then "345" leaves 1345 as the first entry.
        lock.findViewById(R.id.ibtn10).performClick();
        enterPin(lock, "345");
        // The confirmation 1234 differs from 1345, so the screen asks again from the first entry
        // and starts nothing.
        enterPin(lock, "1234");
        assertEquals(app.getString(R.string.input_password_retry), text(lock, R.id.input_password_text));
        assertNull(shadowOf(lock).getNextStartedActivity());

        // After the start-over, 1345 is a fresh first entry, then confirmed with the same digits.
        enterPin(lock, "1345");
        assertEquals(app.getString(R.string.input_password_confirm), text(lock, R.id.input_password_text));
        enterPin(lock, "1345");
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(LockSettingActivity.class.getName(), next.getComponent().getClassName());
        // The confirmed PIN travels to LockSettingActivity as the lock_password extra.
        assertEquals("1345", next.getStringExtra("lock_password"));
    }

    /** J27: without a sign-in the lock button asks for one first, then goes on to the PIN. */
    @Test
    public void lockButtonAsksSignInFirst() throws IOException {
        Activity settings = openInApp(new Intent(app, SettingActivity2.class));
        // btn_2 is the lock button; with no signed-in preferences it leads to the account chooser.
        settings.findViewById(R.id.btn_2).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        assertEquals(MultiAccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(app.getString(R.string.lock_alert), signIn.getStringExtra("msg"));

        // Sign-in is written before RESULT_OK is delivered, as the chooser would have stored it
        // before finishing.
        signInPrefs(app);
        // The result comes back with the same intent the screen started, so the screen matches it
        // to its request.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, null);
        Intent lock = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockActivity.ACTION_LOCK, lock.getAction());
        assertTrue(lock.getBooleanExtra("fromSetting", false));
    }

    /** J27: folder rows send a user without premium to Premium; a premium user locks the chosen folders only. */
    @Test
    public void folderLockIsForPremium() {
        long diary = folder(app, "Diary");
        long work = folder(app, "Work");
        // Opens the setting screen as LockActivity would after a confirmed PIN of 1234.
        LockSettingActivity setting = launchLockSetting("1234");
        ListView list = setting.findViewById(android.R.id.list);
        // Row 0 is the full-lock row and folder rows follow from 1, as rowOf also assumes.
        tapRow(list, 1);
        // Without premium the tap leaves the row unchecked and shows a dialog whose positive
        // button leads to Premium.
        assertFalse(list.isItemChecked(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent premium = shadowOf(setting).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("LockSetting_Page", premium.getStringExtra("from"));

        // as the app stores a paid purchase
        PrefUtils.putPremiumEndDate(app, LocalDate.now().plusYears(1).toString());
        // Reopened so that a new screen reads the premium date, which was stored after the first
        // instance was created.
        setting = launchLockSetting("1234");
        list = setting.findViewById(android.R.id.list);
        tapRow(list, 0);
        // Row 0 is checked first and then the diary row; choosing the folder must uncheck row 0
        // again.
        tapRow(list, rowOf(list, diary));
        assertFalse("a folder choice clears the full lock", list.isItemChecked(0));
        clickView(setting, app.getString(R.string.confirm));

        assertTrue(LockUtils.isFolderLock(app) && !LockUtils.isFullLock(app));
        // The PIN passed in the extra is what gets stored for the folder lock.
        assertEquals("1234", LockUtils.getPassword(app));
        assertEquals(1, folderLock(app, diary));
        assertEquals(0, folderLock(app, work));
        // A third instance shows that the choice is read back from storage, not kept by the
        // earlier screen.
        list = launchLockSetting("1234").findViewById(android.R.id.list);
        assertTrue("the screen shows the stored choice", list.isItemChecked(rowOf(list, diary)));
    }

    /** J27, change: the current PIN opens the settings (a wrong one does not); no choice there unlocks. */
    @Test
    public void changeAsksCurrentPinAndEmptyChoiceUnlocks() throws IOException {
        signInPrefs(app);
        long diary = folder(app, "Diary");
        LockUtils.setFullLock(app, "2580");
        Activity settings = openInApp(new Intent(app, SettingActivity2.class));
        settings.findViewById(R.id.btn_2).performClick();
        LockActivity lock = (LockActivity) followInApp(settings);
        // With a PIN already set, the lock button opens the edit flow, which asks for the current
        // PIN before the settings.
        assertEquals(LockActivity.ACTION_EDIT_LOCK, lock.getIntent().getAction());
        enterPin(lock, "1111");
        // peek leaves the started-intent queue as it is, so followInApp below still finds the
        // settings intent.
        assertNull(shadowOf(lock).peekNextStartedActivity());
        assertEquals(app.getString(R.string.input_password_retry), text(lock, R.id.input_password_text));
        enterPin(lock, "2580");

        LockSettingActivity setting = (LockSettingActivity) followInApp(lock);
        ListView list = setting.findViewById(android.R.id.list);
        // The stored full lock shows as a checked row 0; tapping it unchecks it and leaves nothing
        // chosen.
        assertTrue(list.isItemChecked(0));
        tapRow(list, 0);
        clickView(setting, app.getString(R.string.confirm));
        // Confirming with nothing checked removes the lock entirely instead of keeping the old
        // PIN.
        assertFalse(LockUtils.isLock(app));
        assertEquals("", LockUtils.getPassword(app));
        assertEquals(0, folderLock(app, diary));
    }

    /** J28: a locked folder asks for its PIN as it opens; a wrong PIN is refused, Back leaves the folder. */
    @Test
    public void lockedFolderAsksPinBeforeOpening() {
        long diary = folder(app, "Diary");
        long work = folder(app, "Work");
        LockUtils.setFolderLock(app, "2580");
        // Only diary is flagged, under a folder lock with PIN 2580.
        setFolderLock(diary, 1);

        // ACTION_VIEW on a folder's to-dos URI; openInApp resolves the screen from the URI's type.
        Activity open = openInApp(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(work)));
        assertNull("an unlocked folder opens as it is", shadowOf(open).getNextStartedActivity());

        Activity folder = openInApp(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(diary)));
        // The folder screen starts the unlock screen before showing its content; followInApp opens
        // that intent.
        LockActivity lock = (LockActivity) followInApp(folder);
        assertTrue(lock.getIntent().getBooleanExtra(LockActivity.SINGLELOCK, false));
        enterPin(lock, "1111");
        assertFalse(lock.isFinishing());
        // After a wrong PIN the screen stays open; Back ends it with RESULT_CANCELED.
        lock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        // The canceled result reaches the folder screen, which must then finish.
        returnResult(folder, lock);
        assertTrue("Back on the folder's PIN leaves the folder", folder.isFinishing());

        // A new folder screen, since the first one has finished.
        folder = openInApp(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(diary)));
        lock = (LockActivity) followInApp(folder);
        enterPin(lock, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        returnResult(folder, lock);
        // With RESULT_OK from the right PIN, the folder screen stays open.
        assertFalse(folder.isFinishing());
    }

    /** J28: choosing a locked folder for a widget asks for the PIN before the choice is saved. */
    @Test
    public void widgetOfLockedFolderAsksPinFirst() {
        long diary = folder(app, "Diary");
        LockUtils.setFolderLock(app, "2580");
        setFolderLock(diary, 1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, TodoListWidgetProvider.class);
        // Widget id 7 is bound to this app's list widget provider, so the configure screen accepts
        // that id.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);

        Activity configure = AppDriver.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, WidgetFolderConfigure.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        tapRow(configure.findViewById(android.R.id.list), 1);
        LockActivity lock = (LockActivity) followInApp(configure);
        // Choosing the locked folder starts the PIN screen before anything is saved, so the -1
        // default comes back.
        assertEquals(-1, savedWidgetFolder(7));
        enterPin(lock, "2580");
        returnResult(configure, lock);

        // Only after the PIN's RESULT_OK returns is the folder id saved for widget 7, and the
        // configure screen finishes with RESULT_OK for the widget host.
        assertEquals(diary, savedWidgetFolder(7));
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    }

    /**
     * J28: ON_STOP of the process sets lock_state, and the base activity's LockHelper shows the PIN on
     * return; not while the PIN screen itself is up. Back there goes to the home screen.
     */
    @Test
    public void backgroundLocksAppAgain() {
        LockUtils.setFullLock(app, "2580");
        // lock_passed marks the list as already past the PIN, so opening it starts no lock screen.
        Intent main = new Intent("com.albetor.somtodo.SEND_KAKAO", SomTodo.Todos.getContentUri(0))
                .putExtra("lock_passed", true);
        ActivityController<TodoListActivity> list = Robolectric.buildActivity(TodoListActivity.class, main).setup();
        AppDriver.idle();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertFalse(LockUtils.isLockState(app));

        // Stopping the only activity does not set lock_state at once; ProcessLifecycleOwner sends
        // ON_STOP after a delay, which idling the main looper lets run.
        list.pause().stop();
        assertFalse(LockUtils.isLockState(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue("ON_STOP locks the app", LockUtils.isLockState(app));

        // Coming back resumes the list, whose lock helper sees lock_state and starts
        // ACTION_UNLOCK.
        list.restart().resume();
        Intent unlock = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(LockActivity.ACTION_UNLOCK, unlock.getAction());
        // The unlock screen is started for real, then the whole app goes to the background again
        // with that screen on top.
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, unlock).setup();
        list.pause().stop();
        lock.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse("no second lock over the PIN screen", LockUtils.isLockState(app));

        // Back on the unlock screen goes home instead of finishing, so the locked list behind it
        // stays covered.
        lock.restart().resume().get().onBackPressed();
        Intent home = shadowOf(lock.get()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.get().isFinishing());
    }

    /** J29, Kakao: the server says the Kakao user has no Albetor ID yet, so the ID page opens; its ID comes back to sign in. */
    @Test
    public void lostPinKakaoUserGetsIdPage() throws IOException {
        // The Kakao stub account is set before sign-in; stopServer clears the property.
        System.setProperty("stub.kakao.account", "kim@example.com");
        signInWith(R.id.kakao_login_button);
        LockUtils.setFullLock(app, "2580");
        LockActivity lock = (LockActivity) AppDriver.launch(new Intent(LockActivity.ACTION_UNLOCK));
        lock.findViewById(R.id.lock_find_pw).performClick();
        // The next started intent appears only after the server answers whether this account has
        // an ID, so the test waits for it.
        AppDriver.await(() -> shadowOf(lock).peekNextStartedActivity() != null);

        Activity web = followInApp(lock);
        assertEquals(WebActivity.class, web.getClass());
        String kakaoId = KakaoUtils.getKakaoApiId(app);
        String url = web.getIntent().getStringExtra("url");
        // The & on each side makes both the Kakao API id and the temporary id match as whole URL
        // parameters.
        assertTrue(url, url.startsWith(AlbeTorUrls.MOBILE + "/user/change_id?")
                && url.contains("&kakao_id=" + kakaoId + "&temp_id=" + KakaoUtils.getKakaoTmpid(app) + "&"));
        // on the page the user makes the Albetor ID "anna" for this Kakao account, which the server links
        assertTrue(new SomApi(app).connectedKakao(kakaoId, "anna", 2).isConnected());
        // Back: Android has a screen that is not its task's root finish (Robolectric's back skips the override)
        web.finish();
        // Finishing the web page returns the new ID in the username extra, which returnResult
        // hands to the lock screen.
        AppDriver.await(web::isFinishing);
        assertEquals("anna", shadowOf(web).getResultIntent().getStringExtra("username"));
        returnResult(lock, web);

        // The lock screen then opens the unlock sign-in, passing the ID in the somId extra.
        Intent login = shadowOf(lock).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_LOGIN_UNLOCK, login.getAction());
        assertEquals("anna", login.getStringExtra("somId"));
    }

    /** J29, external login: the PIN goes to the server, which mails it; the screen says where. */
    @Test
    public void lostPinExternalLoginMailsIt() {
        System.setProperty("stub.google.account", "gil@example.com");
        signInWith(R.id.google_login_button);
        LockUtils.setFullLock(app, "2580");
        LockActivity lock = (LockActivity) AppDriver.launch(new Intent(LockActivity.ACTION_UNLOCK));
        lock.findViewById(R.id.lock_find_pw).performClick();
        AppDriver.await(() -> !server.getLockMails().isEmpty());

        // The expected account name is "google-" plus the email's hashCode; the mask clears the
        // sign bit, so the number is never negative.
        String account = "google-" + ("gil@example.com".hashCode() & 0x7fffffffL);
        // Exactly one mail is expected, pairing that account with the current PIN.
        assertEquals(Collections.singletonList(account + ":2580"), server.getLockMails());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.external_email_send, "gil@example.com"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Mailing the PIN leaves the lock on and the unlock screen open.
        assertTrue(LockUtils.isLock(app));
        assertFalse(lock.isFinishing());
    }

    /** The folder icon of the lock settings rows draws its mask at its lower right, wherever its bounds are set. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderIconDrawsItsMaskAtItsLowerRight() {
        Drawable icon = ThemeUtils.getFolderDrawable(app, "normal", 0);
        // The drawable must place its mask relative to whatever bounds it is given, here the full
        // 40 by 40 bitmap.
        icon.setBounds(0, 0, 40, 40);
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bmp));
        // (28, 12) is plain folder; the mask, half-transparent white, covers (28, 28).
        assertNotEquals(bmp.getPixel(28, 12), bmp.getPixel(28, 28));
    }

    // ---- helpers ----

    /** Signs in from the sign-in chooser with one of its buttons, the terms already agreed. */
    private void signInWith(int button) {
        // isAgreed skips the terms step, so the chooser goes straight to the chosen button's
        // sign-in.
        PrefUtils.setBoolean(app, "isAgreed", true);
        Activity chooser = AppDriver.launch(new Intent(app, MultiAccountActivity.class));
        chooser.findViewById(button).performClick();
        AppDriver.idle();
        // For Google, the chooser first starts the GMS sign-in activity, whose RESULT_OK is fed
        // back by hand; peek checks for it without taking it off the queue.
        Intent google = shadowOf(chooser).peekNextStartedActivity();
        if (google != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(google.getAction())) {
            shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        }
        // The chooser finishes once sign-in at the server completes; its result must be RESULT_OK.
        AppDriver.await(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    private LockSettingActivity launchLockSetting(String pin) {
        // Opens the setting screen directly with the PIN in lock_password, as LockActivity sends
        // it after confirmation.
        return (LockSettingActivity) openInApp(new Intent(app, LockSettingActivity.class).putExtra("lock_password", pin));
    }

    private static int rowOf(ListView list, long id) {
        // Starts at 1 because row 0 is the full-lock row, and matches the adapter's item id
        // against the folder id; it throws when the folder is not listed.
        for (int i = 1; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row for folder " + id);
    }

    /** The lock column as LockSettingActivity writes it. */
    private void setFolderLock(long id, int lock) {
        ContentValues values = new ContentValues();
        values.put("lock", lock);
        // Updates through the folder's item URI, so the provider changes that one row.
        app.getContentResolver().update(ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, id), values, null, null);
    }

    private long savedWidgetFolder(int widgetId) {
        // Reads the folder saved for a widget from WidgetFolderConfigure's preferences; -1 means
        // nothing is saved yet.
        return app.getSharedPreferences(WidgetFolderConfigure.PREF_NAME, Context.MODE_PRIVATE)
                .getLong("appWidgetId_" + widgetId + "_folderId", -1);
    }
}
