package com.albetor.somtodo.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetor.api.auth.AccessToken;
import com.albetor.api.auth.OAuth;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.phone.LockActivity;
import com.albetor.somtodo.ui.phone.LockSettingActivity;
import com.albetor.somtodo.ui.phone.LoginActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.ui.lock.LockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import cloudserver.CloudServer;

/** J27-J29: set, change and unlock the lock PIN, each from the screen where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void startServer() throws IOException {
        server = AppDriver.startServer("anna:pw1");
        shadowOf(app).grantPermissions(PermissionTkbList.PERMISSION_ALL);
        // A new process: no PIN screen left open by an earlier test.
        LockUtils.setStartedLockActivity(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J27: settings' lock button, the PIN twice, full lock, Done. */
    @Test
    public void settingsLockButtonSetsFullLockPin() throws IOException {
        signInPrefs(app);
        long work = folder(app, "Work");
        Activity settings = openInApp(new Intent(app, SettingActivity2.class));
        settings.findViewById(R.id.btn_2).performClick();
        LockActivity lock = (LockActivity) followInApp(settings);
        enterPin(lock, "1234");
        assertEquals(app.getString(R.string.input_password_confirm), text(lock, R.id.input_password_text));
        enterPin(lock, "1234");

        LockSettingActivity setting = (LockSettingActivity) followInApp(lock);
        tapRow(setting.findViewById(android.R.id.list), 0);
        clickView(setting, app.getString(R.string.confirm));

        assertTrue(setting.isFinishing());
        assertTrue(LockUtils.isFullLock(app));
        assertEquals("1234", LockUtils.getPassword(app));
        assertEquals(0, folderLock(app, work));
    }

    /** J28: the launcher of a locked app asks for the PIN, refuses a wrong one, then opens the main list. */
    @Test
    public void splashAsksPinOfLockedApp() throws IOException {
        signInPrefs(app);
        LockUtils.setFullLock(app, "2580");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppDriver.launch(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        LockActivity lock = (LockActivity) followInApp(splash);
        enterPin(lock, "2581");
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.input_password_retry), text(lock, R.id.input_password_text));
        enterPin(lock, "2580");
        returnResult(splash, lock);

        Activity main = AppDriver.follow(splash);
        assertEquals(TodoListActivity.class, main.getClass());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(LockUtils.isLockState(app));
    }

    /** J29, Albetor ID: "forgot PIN" signs in again with the account's password, which lifts the lock. */
    @Test
    public void lostPinSignInAgainUnlocks() {
        Activity login = AppDriver.launch(new Intent(LoginActivity.ACTION_LOGIN));
        signIn(login, "anna", "pw1");
        LockUtils.setFullLock(app, "2580");

        LockActivity lock = (LockActivity) AppDriver.launch(new Intent(LockActivity.ACTION_UNLOCK));
        lock.findViewById(R.id.lock_find_pw).performClick();
        Activity unlock = followInApp(lock);
        assertEquals(LoginActivity.ACTION_LOGIN_UNLOCK, unlock.getIntent().getAction());
        signIn(unlock, "anna", "pw1");

        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(LockUtils.isLock(app));
        assertEquals("", LockUtils.getPassword(app));
        returnResult(lock, unlock);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    /** J29 with the name signed in with capitals and spaces: the same name typed again unlocks. */
    @Test
    public void lostPinSignInAgainTakesTheNameAsFirstTyped() {
        signIn(AppDriver.launch(new Intent(LoginActivity.ACTION_LOGIN)), " Anna ", "pw1");
        LockUtils.setFullLock(app, "2580");

        Activity unlock = openInApp(new Intent(LoginActivity.ACTION_LOGIN_UNLOCK));
        signIn(unlock, " Anna ", "pw1");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(LockUtils.isLock(app));
    }

    // ---- what a user does ----

    /** Taps the pad of the PIN screen, then lets its 100 ms check run. */
    static void enterPin(Activity lock, String digits) {
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            int id = lock.getResources().getIdentifier("ibtn" + (d == 0 ? 9 : d - 1), "id", lock.getPackageName());
            lock.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /**
     * Opens a screen as another screen of the app starts it: unlike the launcher's first screen it is
     * not its task's root, which LockHelper reads as a fresh start that must lock.
     */
    static Activity openInApp(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        ActivityInfo info = typed.resolveActivityInfo(app.getPackageManager(), 0);
        try {
            // a copy: the caller's intent stays as sent, to be matched when a result comes back
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), new Intent(intent));
            shadowOf(controller.get()).setIsTaskRoot(false);
            controller.setup();
            AppDriver.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity followInApp(Activity from) {
        return openInApp(shadowOf(from).getNextStartedActivity());
    }

    /** Types the name and password on LoginActivity and taps its button; waits for the server's answer. */
    static void signIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppDriver.await(login::isFinishing);
    }

    /** A tap on a list row: the row's own listener if it has one, else the list's item click. */
    static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row.isClickable()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        AppDriver.idle();
    }

    /** Clicks the clickable view showing this text anywhere in the activity's window. */
    static void clickView(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no view \"" + label + "\"");
        }
        view.performClick();
        AppDriver.idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && view.isClickable() && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the result of a finished activity back to the one that started it, as the system does. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        // The lock and login screens are reached by action; the caller's intent named no class.
        Intent request = new Intent(finished.getIntent());
        if (request.getAction() != null) {
            request.setComponent(null);
        }
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.idle();
    }

    // ---- state as the app stores it ----

    /** Signs anna in at the server and stores what LoginActivity stores after that. */
    static void signInPrefs(Context context) throws IOException {
        AccessToken token = new OAuth("anna", "pw1").signin();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("username", "anna")
                .putString("oauth_token", token.getOauthToken())
                .putString("oauth_token_secret", token.getOauthTokenSecret())
                .putBoolean("login", true)
                .commit();
    }

    static long folder(Context context, String title) {
        ContentValues values = new ContentValues();
        values.put(SomTodo.Folders.TITLE, title);
        return ContentUris.parseId(context.getContentResolver().insert(SomTodo.Folders.CONTENT_URI, values));
    }

    static int folderLock(Context context, long id) {
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, id),
                new String[] {"lock"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
