/*
 * Drives the to-do app end to end under Robolectric against a local CloudServer that is started
 * before each test with the account's user and password joined by a colon, and stopped after it.
 * Most tests first sign in through the login screen, which leaves a sync job pending. They then
 * call runSync, which takes that job and runs the job service by hand until the stored last sync
 * time changes. Because runSync requires a pending job, each later run follows a step that
 * schedules one, such as a save or Utils.startSync. The tests compare local rows read through the
 * ContentResolver, shared preferences and, through a second SomApi client, the server's copy.
 */
package com.albetor.somtodo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetor.api.auth.AccessToken;
import com.albetor.api.auth.OAuth;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.service.SomTodoSyncJobService;
import com.albetor.somtodo.service.SyncService;
import com.albetor.somtodo.ui.phone.LoginActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.SettingGeneralActivity;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import cloudserver.CloudServer;

/**
 * J23 Albetor ID login, J19 cloud sync and J20 the sync network choice, through the app's own
 * classes against the cloud server replacement; then the rules the sync rests on. "The other
 * device" is a second client of the same account that talks to the server through SomApi.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * The account the server is started with, and the one that signIn and otherDevice log in as;
     * j23 also logs in as "Mina" and expects "mina" to be stored.
     */
    private static final String USER = "mina", PW = "sesame";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Default shared preferences, where the tests read login, oauth_token, username, rev and
     * last_sync_time as the app stores them; secondInstall clears all of them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A new server is started for each test in startServer and stopped in stopServer.
     */
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // The returned server is kept so that stopServer can stop it after the test.
        server = AppDriver.startServer(USER + ":" + PW);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Walks three login outcomes in order on one screen: an empty field caught with a toast, a
     * wrong password rejected with no token stored and no sync job, then a correct login that
     * finishes the screen with RESULT_OK and stores the user, the login flag and a token.
     */
    @Test
    public void j23_albetorIdLogin() {
        LoginActivity login = (LoginActivity) AppDriver.launch(loginIntent());
        // A password of one space gets the empty-field toast, which is read right after the click
        // and idle, with no waiting.
        typeAndLogin(login, USER, " ");
        assertEquals(app.getString(R.string.login_textfield_empty_toast), ShadowToast.getTextOfLatestToast());

        typeAndLogin(login, USER, "wrong");
        // The failure toast only comes after a server round trip, so the test polls for it instead
        // of reading it at once.
        AppDriver.await(() -> app.getString(R.string.login_faild_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs.contains("oauth_token"));
        assertNull(syncJob());

        // Capitalized user name with the right password; the username then stored in prefs is
        // checked as "mina".
        typeAndLogin(login, "Mina", PW);
        AppDriver.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("mina", prefs.getString("username", null));
        assertTrue(prefs.getBoolean("login", false));
        assertFalse(prefs.getString("oauth_token", "").isEmpty());
        // runSync asserts that a sync job is pending, so this also checks that a good login
        // schedules one and that the first sync with the new token succeeds.
        runSync();
    }

    @Test
    public void j19_todosAndFoldersComeBackOnASecondInstall() {
        signIn();
        runSync();
        // On a fresh install the first sync must bring the root folder, stored as _id 0 with seq
        // -1.
        assertEquals("the first sync brings the root folder", -1, folderSeq(0));

        // add and edit on the edit screens; complete, reorder, move and delete as the list and its dialogs do
        editScreen(new Intent(Intent.ACTION_INSERT, SomTodo.Folders.CONTENT_URI), R.id.folder_edit, "Trip");
        // Rows are looked up by title or content each time, since their _id values come from the
        // provider.
        long trip = id(SomTodo.Folders.CONTENT_URI, "title", "Trip");
        editScreen(new Intent(Intent.ACTION_INSERT, SomTodo.Todos.getContentUri(trip)), R.id.todo_edit, "Passport");
        editScreen(new Intent(Intent.ACTION_INSERT, SomTodo.Todos.getContentUri(trip)), R.id.todo_edit, "Tickets");
        editScreen(new Intent(Intent.ACTION_EDIT, todoUri(todoId("Tickets"))), R.id.todo_edit, "Plane tickets");
        ContentValues done = new ContentValues();
        done.put("is_done", true);
        cr.update(todoUri(todoId("Passport")), done, null, null);
        // moveItem takes the folder's current seq and a target position; the expected listing
        // below has Trip after Home, Work and Ideas once Shopping is deleted.
        SomTodo.Folders.moveItem(cr, folderSeq(trip), 3);
        long work = id(SomTodo.Folders.CONTENT_URI, "title", "Work");
        SomTodo.Todos.moveItem(cr, work, 0, 2, false);
        long ideas = id(SomTodo.Folders.CONTENT_URI, "title", "Ideas");
        // Moves "Plan a trip" from Ideas into Trip, where it shows first in Trip's line of the
        // expected listing.
        SomTodo.Todos.changeFolderItems(cr, ideas, trip, new long[] {todoId("Plan a trip")}, new long[0]);
        ContentValues deleted = new ContentValues();
        deleted.put("status", "D");
        // Deletion here is a status of D, not a row removal, so the sync can push it; listing and
        // the lookups skip rows with that status.
        cr.update(SomTodo.Todos.getContentUri(work), deleted, "_id IN (" + todoId("Reply to emails") + ")", null);
        // Shopping is marked D the same way and is absent from the expected listing.
        cr.update(ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, id(SomTodo.Folders.CONTENT_URI, "title", "Shopping")), deleted, null, null);
        // Makes sure a sync job is pending for runSync after the direct provider changes above.
        Utils.startSync(app, false, false);
        runSync();
        // The listing once every change is pushed is what the second install must rebuild from the
        // server alone.
        String first = listing();

        // Wipes rows, prefs and jobs, so the sync after signing in again starts from nothing
        // local.
        secondInstall();
        signIn();
        runSync();
        assertEquals(first, listing());
        // Spelled out so that a listing that is wrong on both installs cannot pass the first
        // check; done to-dos sort after open ones in each folder.
        assertEquals("Home: Go for a run [x]Read a book\n"
                + "Work: Prepare the meeting Send the weekly report [x]Update the schedule [x]Book a meeting room\n"
                + "Ideas: Learn a new recipe Start a journal Try a new hobby\n"
                + "Trip: Plan a trip Plane tickets [x]Passport\n", listing());
    }

    /** J19 conflicts: an edit made here after the other device's edit of the same to-do wins on both. */
    @Test
    public void j19_theLaterEditWinsAConflict() throws Exception {
        signIn();
        runSync();
        SomApi other = otherDevice();
        long run = todoId("Go for a run");
        remoteEdit(other, run, "Run 5 km");
        // rev_time counts whole seconds, so the local edit must fall in a later second than the
        // server's rev_time to count as the later one.
        waitPast(serverItem(other, run).getLong("rev_time"));

        // Saving through the edit screen stamps the newer time and schedules the sync that runs
        // next.
        editScreen(new Intent(Intent.ACTION_EDIT, todoUri(run)), R.id.todo_edit, "Run 10 km");
        runSync();
        assertEquals("Run 10 km", column(run, "content"));
        assertEquals("Run 10 km", serverItem(other, run).getString("content"));
    }

    /** J19 "sync now" in Settings runs a sync and the row shows when it ended. */
    @Test
    public void j19_settingsSyncNowRunsASyncAndShowsIt() {
        signIn();
        // Drops the job that signIn scheduled, so only the Sync now click can leave one for
        // runSync.
        app.getSystemService(JobScheduler.class).cancelAll();
        // 86400000 ms is 24 hours, so the stored time is one day back.
        long yesterday = System.currentTimeMillis() - 86400000L;
        PrefUtils.putLastSyncTime(app, yesterday);
        SettingActivity2 settings = (SettingActivity2) AppDriver.launch(new Intent(app, SettingActivity2.class));
        // The label is the second child of the first settings row; the same row is clicked below
        // to start the sync.
        TextView label = (TextView) ((ViewGroup) settings.findViewById(R.id.row_0)).getChildAt(1);
        SimpleDateFormat format = new SimpleDateFormat(app.getString(R.string.last_sync_time_date_format));
        assertTrue(label.getText().toString().contains(format.format(new Date(yesterday))));

        settings.findViewById(R.id.row_0).performClick();
        runSync();
        assertEquals(-1, folderSeq(0));
        // The label now equals the app's own last-sync string, so the row was refreshed once the
        // sync ended.
        assertEquals(PrefUtils.getLastSyncString(app), label.getText().toString());
        // The stored time also lies within the last 60 seconds.
        assertTrue(System.currentTimeMillis() - PrefUtils.getLastSyncTime(app) < 60000);
    }

    /** J20: auto, Wi-Fi only or manual, as chosen in the general settings, decides whether startSync schedules the sync. */
    @Test
    public void j20_theSyncChoiceDecidesWhenSyncRuns() {
        signIn();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Drops the job from signIn so each syncJob check below sees only what the startSync call
        // just before it left.
        scheduler.cancelAll();
        SettingActivity2 settings = (SettingActivity2) AppDriver.launch(new Intent(app, SettingActivity2.class));
        // btn_3 leads to SettingGeneralActivity, which AppDriver.follow hands back.
        settings.findViewById(R.id.btn_3).performClick();
        SettingGeneralActivity general = (SettingGeneralActivity) AppDriver.follow(settings);
        // Wi-Fi off, so the Wi-Fi only case first runs without Wi-Fi.
        wifi(false);

        // Entry 1 is Wi-Fi only, and the preference summary follows the chosen entry.
        choose(general, 1);
        assertEquals(app.getResources().getStringArray(R.array.sync_preference_item_summarys)[1],
                general.findPreference("preference_sync").getSummary());
        Utils.startSync(app, false, false);
        assertNull("Wi-Fi only, on mobile data", syncJob());
        wifi(true);
        Utils.startSync(app, false, false);
        assertNotNull("Wi-Fi only, on Wi-Fi", syncJob());
        // Cleared between cases so a leftover job cannot make the next assertNull fail or the next
        // assertNotNull pass.
        scheduler.cancelAll();

        choose(general, 2);
        Utils.startSync(app, false, false);
        assertNull("manual", syncJob());
        // Under manual, startSync(false, false) leaves no job but startSync(true, true) does.
        Utils.startSync(app, true, true);
        assertNotNull("manual, sync now", syncJob());
        scheduler.cancelAll();

        // Wi-Fi off again, so auto is shown to schedule without Wi-Fi.
        wifi(false);
        choose(general, 0);
        Utils.startSync(app, false, false);
        assertNotNull("auto", syncJob());
        // Auto is stored as sync network 0, the same index as its dialog entry.
        assertEquals(0, PrefUtils.getSyncNetwork(app));
    }

    /** The sync job tells the scheduler that it is done once its sync ends. */
    @Test
    public void theSyncJobFinishesWhenItsSyncEnds() {
        signIn();
        SomTodoSyncJobService service = Robolectric.buildService(SomTodoSyncJobService.class).create().get();
        // onStartJob returning true means the work goes on after it returns; the test then waits
        // for the shadow to record that the job finished.
        assertTrue(service.onStartJob(null));
        AppDriver.await(() -> shadowOf(service).getIsJobFinished());
    }

    /** A sync started with its notice leaves a showing reminder be, and takes its own notice away when it ends. */
    @Test
    public void aSyncNoticeLeavesAShowingReminder() {
        signIn();
        // Shows a reminder through the receiver before the sync begins.
        new NotificationReceiver().onReceive(app, new Intent().putExtra(NotificationReceiver.EXTRA_CONTENT, "Pay rent"));
        int[] ended = AppDriver.syncEnds();
        // The sync is started through SyncService with EXTRA_NOTIFY set, not through the job
        // service.
        Robolectric.buildService(SyncService.class, new Intent(SyncService.ACTION_SYNC).putExtra(SyncService.EXTRA_NOTIFY, true)).create().startCommand(0, 1);
        AppDriver.await(() -> ended[0] > 0);
        // Lets posted work run before the notices are counted.
        AppDriver.idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only one notice is left and it is the reminder, so the sync's notice is gone and the
        // reminder was not replaced.
        assertEquals(1, shown.size());
        assertEquals("Pay rent", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Pull before push, and "U" by rev_time: the other device's edit, later than an edit made here
     * before the sync, replaces it, and the older edit is not pushed over the server's copy.
     */
    @Test
    public void pullBeforePush_aLaterServerEditReplacesAnOlderLocalOne() throws Exception {
        signIn();
        runSync();
        SomApi other = otherDevice();
        long book = todoId("Read a book");
        ContentValues v = new ContentValues();
        v.put("content", "Read two books");
        // The local edit comes first; its rev_time is then the time the remote edit must beat.
        cr.update(todoUri(book), v, null, null);
        // The remote edit must land in a later second so that the server's rev_time is strictly
        // newer.
        waitPast(Long.parseLong(column(book, "rev_time")));
        remoteEdit(other, book, "Read a novel");

        Utils.startSync(app, false, false);
        runSync();
        assertEquals("Read a novel", column(book, "content"));
        // After the sync the row carries status S and the server's content, and the server keeps
        // its own edit, not the older local one.
        assertEquals("S", column(book, "status"));
        assertEquals("Read a novel", serverItem(other, book).getString("content"));
    }

    /** "U" reaches a folder whose local rev_time is unset. */
    @Test
    public void serverFolderEditReachesAFolderWithNoRevTime() throws Exception {
        signIn();
        runSync();
        long work = id(SomTodo.Folders.CONTENT_URI, "title", "Work");
        ContentValues noRev = new ContentValues();
        // A null rev_time on the folder is the case under test; the server's U must still get
        // through.
        noRev.putNull("rev_time");
        cr.update(SomTodo.Folders.CONTENT_URI, noRev, "_id = ?", new String[] {String.valueOf(work)});
        // The edit names the folder by its server id, with status U and a new title; an empty root
        // array goes with it.
        JSONObject edit = new JSONObject().put("folder_id", onlineId(SomTodo.Folders.CONTENT_URI, work)).put("status", "U")
                .put("title", "Job").put("update_time", now());
        otherDevice().updateFolder(new JSONObject().put("folders", new JSONArray().put(edit)).put("root", new JSONArray()).toString());

        Utils.startSync(app, false, false);
        runSync();
        // The same _id now carries the title Job, so the row was updated in place and not added
        // again.
        assertEquals(work, id(SomTodo.Folders.CONTENT_URI, "title", "Job"));
    }

    /**
     * "A" never overwrites: when the stored rev falls back (as when a sync broke off before its last
     * step), the server lists known to-dos as new again; the local row and its unsent edit stay.
     */
    @Test
    public void serverAddNeverOverwritesALocalRow() throws Exception {
        signIn();
        runSync();
        long run = todoId("Go for a run");
        ContentValues v = new ContentValues();
        v.put("content", "Run in the rain");
        cr.update(todoUri(run), v, null, null);
        // Counts every to-do row, including any marked D, before the sync.
        int rows = count(SomTodo.Todos.CONTENT_URI);
        // Resetting the stored rev to 0 makes the next pull list the known to-dos again, as
        // entries with status A.
        prefs.edit().putInt("rev", 0).commit();

        Utils.startSync(app, false, false);
        runSync();
        // No row was added for the repeated entries.
        assertEquals(rows, count(SomTodo.Todos.CONTENT_URI));
        assertEquals("Run in the rain", column(run, "content"));
        // The unsent local edit is kept and still reaches the server.
        assertEquals("Run in the rain", serverItem(otherDevice(), run).getString("content"));
    }

    /** "D": a folder deleted on the other device goes here with its to-dos, even one edited here since. */
    @Test
    public void serverDeleteRemovesFolderAndTodosDespiteALocalEdit() throws Exception {
        signIn();
        runSync();
        long work = id(SomTodo.Folders.CONTENT_URI, "title", "Work");
        String workId = onlineId(SomTodo.Folders.CONTENT_URI, work);
        ContentValues v = new ContentValues();
        v.put("content", "Send the monthly report");
        // A local edit inside Work that has not been pushed yet.
        cr.update(todoUri(todoId("Send the weekly report")), v, null, null);
        // The other device deletes Work by its server id with status D.
        JSONObject delete = new JSONObject().put("folder_id", workId).put("status", "D").put("update_time", now());
        otherDevice().updateFolder(new JSONObject().put("folders", new JSONArray().put(delete)).put("root", new JSONArray()).toString());

        Utils.startSync(app, false, false);
        runSync();
        // count applies no status filter, so zero here means the folder and its to-dos were
        // removed from the provider, not just marked D.
        assertEquals(0, count(ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, work)));
        assertEquals(0, count(SomTodo.Todos.getContentUri(work)));
        assertFalse(listing().contains("report"));
    }

    /**
     * The root folder's seq: the first sync stores the root as _id 0 with seq -1 and the folders
     * after it from 0; a later sync takes the root order as it comes.
     */
    @Test
    public void rootFolderSeqOnTheFirstSync() throws Exception {
        // Runs before signIn, so the server holds both folders before this device's first sync.
        SomApi other = otherDevice();
        JSONArray folders = new JSONArray();
        for (String title : new String[] {"Errands", "Books"}) {
            // app_folder_id and seq come from the array length on each pass: Errands gets "1" and
            // seq 0, Books gets "2" and seq 1.
            folders.put(new JSONObject().put("app_folder_id", String.valueOf(folders.length() + 1)).put("status", "A")
                    .put("title", title).put("color", 1).put("create_time", now()).put("update_time", now())
                    .put("item", new JSONArray()).put("done", new JSONArray()).put("seq", folders.length()));
        }
        // The reply's data array supplies the server folder ids, indexed below in the order the
        // folders were sent.
        JSONArray added = other.updateFolder(new JSONObject().put("folders", folders).put("root", new JSONArray()).toString()).getJSONArray("data");

        signIn();
        runSync();
        long errands = id(SomTodo.Folders.CONTENT_URI, "title", "Errands");
        long books = id(SomTodo.Folders.CONTENT_URI, "title", "Books");
        // The root is at -1, then the two folders from 0 in the server's order.
        assertEquals(-1, folderSeq(0));
        assertEquals(0, folderSeq(errands));
        assertEquals(1, folderSeq(books));

        // New root order, Books then Errands, built from the server ids that the first call
        // returned.
        JSONArray order = new JSONArray().put(added.getJSONObject(1).getString("folder_id")).put(added.getJSONObject(0).getString("folder_id"));
        // Only a root array this time, no folder entries.
        other.updateFolder(new JSONObject().put("root", order).toString());
        Utils.startSync(app, false, false);
        runSync();
        assertEquals(-1, folderSeq(0));
        assertEquals(0, folderSeq(books));
        assertEquals(1, folderSeq(errands));
    }

    // ==================== helpers

    private static Intent loginIntent() {
        // Action of the login screen; isSignup false asks for login rather than signup.
        return new Intent("com.albetor.somtodo.intent.action.LOGIN").putExtra("isSignup", false);
    }

    /**
     * Fills both fields, taps login and idles, so that effects of the click that need no server
     * call, such as the empty-field toast, can be checked right after.
     */
    private void typeAndLogin(LoginActivity login, String user, String pw) {
        ((EditText) login.findViewById(R.id.username_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(pw);
        login.findViewById(R.id.login_button).performClick();
        AppDriver.idle();
    }

    /** Signs in on the login screen, which schedules a sync. */
    private void signIn() {
        LoginActivity login = (LoginActivity) AppDriver.launch(loginIntent());
        typeAndLogin(login, USER, PW);
        // Waits for the screen to finish, the sign of a successful login that the tests rely on.
        AppDriver.await(login::isFinishing);
    }

    /** Opens the edit screen the intent names, types the text and taps save, which schedules a sync. */
    private void editScreen(Intent intent, int field, String text) {
        Activity screen = AppDriver.launch(intent);
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.save).performClick();
    }

    /**
     * The pending job whose service is SomTodoSyncJobService, or null; other pending jobs are
     * ignored.
     */
    private JobInfo syncJob() {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(SomTodoSyncJobService.class.getName())) {
                return job;
            }
        }
        return null;
    }

    /** Plays the job scheduler: takes the pending sync job, starts its service and waits for the sync to end well. */
    private void runSync() {
        JobInfo job = syncJob();
        assertNotNull("sync job scheduled", job);
        // Cancelled first, so the next syncJob check sees only jobs scheduled after this run.
        app.getSystemService(JobScheduler.class).cancel(job.getId());
        // The last sync time before the run; a successful sync must change it, which the final
        // assertion checks.
        long last = prefs.getLong("last_sync_time", 0);
        // Taken before the service starts, so the end of this sync cannot be missed.
        int[] ended = AppDriver.syncEnds();
        // The job service is started with null parameters, as in
        // theSyncJobFinishesWhenItsSyncEnds.
        Robolectric.buildService(SomTodoSyncJobService.class).create().get().onStartJob(null);
        AppDriver.await(() -> ended[0] > 0);
        assertNotEquals("sync failed", last, prefs.getLong("last_sync_time", 0));
    }

    /** A second install on the same account: no rows, no prefs, no jobs. */
    private void secondInstall() {
        // Deletes through the provider; unlike the status D updates, these remove the rows.
        cr.delete(SomTodo.Todos.CONTENT_URI, null, null);
        cr.delete(SomTodo.Folders.CONTENT_URI, null, null);
        prefs.edit().clear().commit();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    /** Picks an entry of the sync choice dialog in the general settings and confirms it. */
    private void choose(SettingGeneralActivity general, int which) {
        // Finds the row keyed preference_sync in the settings list and clicks it to open its
        // choice dialog.
        ListView list = general.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "preference_sync".equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        AppDriver.idle();
        // The dialog just opened; the entry is picked by index and confirmed with the positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(which, null, dialog.getListView()), which, which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the saved choice and the refreshed summary settle before the caller checks them.
        AppDriver.idle();
    }

    private void wifi(boolean on) {
        // Only the Wi-Fi network's info is set, with its detailed and plain states both connected
        // or both disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The same account on another device, as a plain SomApi client with its own token. */
    private SomApi otherDevice() throws Exception {
        // Signs in on its own, so this client holds its own token, not the app's.
        AccessToken token = new OAuth(USER, PW).signin();
        SomApi api = new SomApi(app);
        api.setAccessToken(token.getOauthToken(), token.getOauthTokenSecret());
        return api;
    }

    /** The other device changes the content of a to-do that both have. */
    private void remoteEdit(SomApi other, long todo, String content) throws Exception {
        // Names the to-do by the server ids the app stored in online_id and online_parent_id, with
        // status U and the current time in seconds.
        JSONObject item = new JSONObject().put("item_id", column(todo, "online_id")).put("folder_id", column(todo, "online_parent_id"))
                .put("content", content).put("expire_time", 0).put("is_done", false).put("is_favorite", false)
                .put("update_time", now()).put("status", "U");
        other.updateItem(new JSONObject().put("items", new JSONArray().put(item)).toString());
    }

    /** The server's copy of a to-do, as the other device pulls it. */
    private JSONObject serverItem(SomApi other, long todo) throws Exception {
        // Pulls the item list from rev 0 and matches on online_id; a miss fails the test.
        JSONArray items = other.checkItem(0).getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("item_id").equals(column(todo, "online_id"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("not on the server: " + todo);
    }

    private static long now() {
        // Seconds, the unit given to update_time here and used for rev_time in waitPast.
        return System.currentTimeMillis() / 1000;
    }

    /** Waits until the clock (in the seconds that rev_time counts) has passed t. */
    private static void waitPast(long t) {
        // Strictly greater, so the next stamp falls in a later second than t.
        AppDriver.await(() -> now() > t);
    }

    private long id(Uri table, String column, String value) {
        // Skips rows with status D, so a deleted row cannot shadow a live one; when values repeat,
        // the first match is returned.
        try (Cursor c = cr.query(table, new String[] {"_id"}, column + " = ? AND status != 'D'", new String[] {value}, null)) {
            // The looked-up value is the failure message.
            assertTrue(value, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private long todoId(String content) {
        return id(SomTodo.Todos.CONTENT_URI, "content", content);
    }

    private Uri todoUri(long todo) {
        // The to-do's URI hangs under its folder, so folder_id is read first.
        return ContentUris.withAppendedId(SomTodo.Todos.getContentUri(Long.parseLong(column(todo, "folder_id"))), todo);
    }

    private String column(long todo, String column) {
        try (Cursor c = cr.query(SomTodo.Todos.CONTENT_URI, new String[] {column}, "_id = ?", new String[] {String.valueOf(todo)}, null)) {
            assertTrue("to-do " + todo, c.moveToFirst());
            // Every value comes back as a string, so callers parse numbers themselves, as with
            // rev_time.
            return c.getString(0);
        }
    }

    private String onlineId(Uri table, long id) {
        try (Cursor c = cr.query(table, new String[] {"online_id"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private int count(Uri uri) {
        // No status filter, so rows marked D are counted too.
        try (Cursor c = cr.query(uri, new String[] {"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    private int folderSeq(long id) {
        try (Cursor c = cr.query(SomTodo.Folders.CONTENT_URI, new String[] {"seq"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
            assertTrue("folder " + id, c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Every live folder in order ("Home" for the root), each with its live to-dos in order, done ones marked [x]. */
    private String listing() {
        StringBuilder sb = new StringBuilder();
        // Folders are sorted by seq, so the root with seq -1 comes first as Home.
        try (Cursor f = cr.query(SomTodo.Folders.CONTENT_URI, new String[] {"_id", "title"}, "status != 'D'", null, "seq")) {
            while (f.moveToNext()) {
                sb.append(f.getLong(0) == 0 ? "Home" : f.getString(1)).append(':');
                // Open to-dos come before done ones, and each group is sorted by seq; is_done
                // reads 1 for done.
                try (Cursor t = cr.query(SomTodo.Todos.getContentUri(f.getLong(0)), new String[] {"content", "is_done"}, "status != 'D'", null, "is_done, seq")) {
                    while (t.moveToNext()) {
                        sb.append(t.getInt(1) == 1 ? " [x]" : " ").append(t.getString(0));
                    }
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
