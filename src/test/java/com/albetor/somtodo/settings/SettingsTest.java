/*
 * Exercises the settings hub and the screens it opens through real activities under Robolectric,
 * along with the utility rules those screens use. Before each test a local server starts, all
 * permissions are granted, and FontHelper's static context is cleared; after each test any
 * downloaded ad file is deleted. Screen tests move by clicking a view, reading the next started
 * intent with click, and launching it with AppDriver, so every step checks where a view leads
 * before opening it. Web pages are checked by the URL the WebView last loaded, which ends in QUERY
 * or extends it, and by the action bar title. The other tests call Utils, PrefUtils, AlbeTorUrls
 * and ThemeUtils directly.
 */
package com.albetor.somtodo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.albetor.api.auth.AccessToken;
import com.albetor.api.auth.OAuth;
import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.service.SomTodoSyncJobService;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.FaqCategoryUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.util.FontHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cloudserver.CloudServer;

/**
 * J30 settings hub, J31 font, J33 general, J34 notices, J35 support, J17 help, and the rules they
 * rest on: Utils' font names, the notice badge and makeAlbeTorWebUrl.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The query every web page URL carries under the default test locale;
     * webUrlCarriesAppVersionAndWebLanguage shows that the l part changes with Locale.
     */
    private static final String QUERY = "?o=android&a=todo&v=2.7.6&l=en";

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    /**
     * Set only by the hub test, so stopServer deletes a banner only when one was downloaded.
     */
    private File adFile;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer("alice:secret1");
        shadowOf(app).grantPermissions(PermissionTkbList.PERMISSION_ALL);
        // FontHelper keeps the first Application in a static; each test has a new one, as a new
        // process would, so the helper starts again with it.
        Field context = FontHelper.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // The target is null because the field is static.
        context.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        if (adFile != null) {
            adFile.delete();
        }
    }

    @Test
    public void hubOpensEachScreenSyncsNowAndShowsHousePager() throws Exception {
        // a house banner of type L, downloaded as the app does it
        String src = server.getBaseUrl() + "/files/ad-s1.png";
        // A single house banner, so the pager is expected to hold exactly one page.
        server.setAdInfos(List.of(Map.of("id", "7", "advertiser", "SomTodo", "target", "somtodo://action?move=notice",
                "bg", "#ffffff", "x", "0", "premium", false, "src", src, "type", "L")));
        // The downloaded file sits in the L folder, named by the MD5 of its source URL.
        adFile = new File(AttachUtils.AD_FILE_PATH_L, EncryptionUtils.generateMD5(src));
        BackgroundUtils.initAda(app);
        AppDriver.await(() -> adFile.length() > 0);
        signIn();
        // A last sync one day back gives the sync row a label that the sync run must then change.
        PrefUtils.putLastSyncTime(app, System.currentTimeMillis() - 86400000L);

        Activity main = mainList();
        Activity settings = AppDriver.launch(click(main, item(main, R.string.bottom_setting)));

        ViewPager pager = settings.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        // getGlobalVisibleRect returns true only when part of the view is visible, which serves
        // here as the check that the view is really on screen.
        assertTrue(pager.getGlobalVisibleRect(new Rect()));
        assertTrue(settings.findViewById(R.id.banner_indicator).getGlobalVisibleRect(new Rect()));

        String[] screens = {"AccountActivity", "FontSettingActivity", "LockActivity", "SettingGeneralActivity",
                "WebActivity", "SupportReformActivity", "PremiumActivity"};
        for (int i = 0; i < screens.length; i++) {
            // Ids are looked up by name, so btn_0 to btn_6 can be walked in order against the
            // screens array.
            View button = settings.findViewById(id("btn_" + i));
            assertTrue("btn_" + i + " on screen", button.getGlobalVisibleRect(new Rect()));
            Intent next = click(settings, button);
            // The intent is resolved through the package manager, and only the simple class name
            // is compared.
            String screen = next.resolveActivityInfo(app.getPackageManager(), 0).name;
            assertEquals("btn_" + i, screens[i], screen.substring(screen.lastIndexOf('.') + 1));
        }
        // btn_7 is present but must not react to taps.
        assertFalse(settings.findViewById(R.id.btn_7).isClickable());

        View row = settings.findViewById(R.id.row_0);
        assertTrue(row.getGlobalVisibleRect(new Rect()));
        String before = PrefUtils.getLastSyncString(app);
        // The row's second child is its label; it shows the last sync text before the tap.
        TextView label = (TextView) ((ViewGroup) row).getChildAt(1);
        assertEquals(before, label.getText().toString());
        row.performClick();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Tapping only schedules a job; the first pending job must target the sync service, and
        // the next line runs it.
        assertEquals(new ComponentName(app, SomTodoSyncJobService.class), jobs.get(0).getService());
        // the system runs the job
        Robolectric.setupService(SomTodoSyncJobService.class).onStartJob(null);
        // The label changes once the sync has finished, and it must then equal the new last-sync
        // string.
        AppDriver.await(() -> !label.getText().toString().equals(before));
        assertEquals(PrefUtils.getLastSyncString(app), label.getText().toString());
    }

    @Test
    public void chosenFontShowsInMainList() throws Exception {
        // One to-do in the home list, so there is a row whose font can be measured.
        ContentValues todo = new ContentValues();
        todo.put(SomTodo.Todos.CONTENT, "Buy milk");
        app.getContentResolver().insert(SomTodo.Todos.getContentUri(0), todo);

        Activity main = mainList();
        Intent toSettings = click(main, item(main, R.string.bottom_setting));
        Activity settings = AppDriver.launch(toSettings);
        Intent toFont = click(settings, settings.findViewById(R.id.btn_1));
        PreferenceActivity font = (PreferenceActivity) AppDriver.launch(toFont);
        clickPreference(font, "preference_font");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 2 is chosen and confirmed; the setting then holds index 2, and the font screen
        // closes.
        clickRow(dialog.getListView(), 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(2, PrefUtils.getFontSetting(app));
        assertTrue(font.isFinishing());

        // each screen hands its result back, and the main list is built again
        Activity[] rebuilt = new Activity[1];
        // Registered before any result is delivered, so the rebuild's creation is caught.
        app.registerActivityLifecycleCallbacks(new Created(rebuilt));
        // Results are fed back in order: from the font screen to settings, which then finishes,
        // and from settings to the main list, which rebuilds.
        shadowOf(settings).receiveResult(toFont, shadowOf(font).getResultCode(), null);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
        AppDriver.await(() -> rebuilt[0] != null && AppDriver.findText(rebuilt[0].getWindow().getDecorView(), "Buy milk") != null);

        TextView row = AppDriver.findText(rebuilt[0].getWindow().getDecorView(), "Buy milk");
        float moonRabbit = width(row, "fonts/SandolMoonRabbitLight.mp3");
        // The two assets must measure differently by more than 0.01, so the final match cannot be
        // a coincidence of equal widths.
        assertNotEquals(width(row, "fonts/NanumGothic.mp3"), moonRabbit, 0.01f);
        // The row's own paint must measure like the chosen font's asset.
        assertEquals(moonRabbit, row.getPaint().measureText("Buy milk"), 0.01f);
    }

    @Test
    public void generalOpensTermsPrivacyAndVersionWithStore() throws Exception {
        // The server reports a newer version name, which the refresh stores.
        server.setAppVersion(2026020100, "2.8.0");
        BackgroundUtils.refreshUpdateInfo(app);
        AppDriver.await(() -> PrefUtils.getSomManVersionName(app) != null);

        Activity main = mainList();
        Activity settings = AppDriver.launch(click(main, item(main, R.string.bottom_setting)));
        // The general button's third child is visible once a newer version has been stored.
        assertEquals(View.VISIBLE, ((ViewGroup) settings.findViewById(R.id.btn_3)).getChildAt(2).getVisibility());
        PreferenceActivity general = (PreferenceActivity) AppDriver.launch(click(settings, settings.findViewById(R.id.btn_3)));

        clickPreference(general, "preference_terms");
        // follow launches the intent the preference started.
        assertShowsPage(AppDriver.follow(general), "https://m.todo-cloud.example/user/terms" + QUERY, "Terms of service");
        clickPreference(general, "preference_privacy");
        assertShowsPage(AppDriver.follow(general), "https://m.todo-cloud.example/user/privacy" + QUERY, "Privacy policy");

        clickPreference(general, "preference_version");
        Activity version = AppDriver.follow(general);
        assertEquals("2.7.6", ((TextView) version.findViewById(R.id.current_version)).getText().toString());
        assertEquals("2.8.0", ((TextView) version.findViewById(R.id.latest_version)).getText().toString());
        View update = version.findViewById(R.id.update_button);
        assertTrue(update.isShown());
        // The update button opens a market-scheme link for the app's package.
        assertEquals("market://details?id=com.albetor.somtodo", click(version, update).getDataString());
    }

    @Test
    public void noticeOpensAndClearsUnreadBadge() throws Exception {
        // Seconds, not milliseconds, and one hour back, which is inside the three-day badge
        // window.
        long noticeTime = System.currentTimeMillis() / 1000 - 3600;
        server.setLastNoticeTime(noticeTime);
        BackgroundUtils.refreshNoticeInfo(app);
        AppDriver.await(() -> PrefUtils.getLastNoticeTime(app) == noticeTime);

        Activity main = mainList();
        View settingsItem = item(main, R.string.bottom_setting);
        // The bottom bar's settings item shows newicon while the notice is unread.
        assertEquals(View.VISIBLE, settingsItem.findViewById(R.id.newicon).getVisibility());
        Activity settings = AppDriver.launch(click(main, settingsItem));
        View badge = ((ViewGroup) settings.findViewById(R.id.btn_4)).getChildAt(2);
        assertEquals(View.VISIBLE, badge.getVisibility());

        Intent toNotice = click(settings, settings.findViewById(R.id.btn_4));
        Activity notice = AppDriver.launch(toNotice);
        assertShowsPage(notice, "https://m.todo-cloud.example/help/notice" + QUERY, "Notice");
        // Opening the notice page records a read time at or after the notice time.
        assertTrue(PrefUtils.getLastNoticeReadTime(app) >= noticeTime);

        notice.finish();
        // Returning with a cancelled result makes settings refresh its badge, which becomes
        // INVISIBLE, not GONE.
        shadowOf(settings).receiveResult(toNotice, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        badge = ((ViewGroup) settings.findViewById(R.id.btn_4)).getChildAt(2);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void supportListsFaqOpensCategoryAndMailsQna() throws Exception {
        BackgroundUtils.initFaqCategory(app);
        // Two FAQ categories must have been stored before the support screen reads them.
        AppDriver.await(() -> FaqCategoryUtils.loadCategoryItemList(app).size() == 2);
        // the system starts the providers that the manifest declares
        ProviderInfo picasso = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".com.squareup.picasso", 0);
        assertNotNull("Picasso's provider in the manifest", picasso);
        Robolectric.buildContentProvider(PicassoProvider.class).create(picasso);

        Activity main = mainList();
        Activity settings = AppDriver.launch(click(main, item(main, R.string.bottom_setting)));
        Activity support = AppDriver.launch(click(settings, settings.findViewById(R.id.btn_5)));
        ListView list = support.findViewById(android.R.id.list);

        TextView usage = AppDriver.findText(list, "How to use");
        assertNotNull(AppDriver.findText(list, "Account"));
        // The icon is looked up in the same row as the category's text.
        ImageView icon = ((View) usage.getParent()).findViewById(R.id.item_icon);
        // Picasso hands decoded images over in timed batches, so the clock has to move on
        AppDriver.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return icon.getDrawable() != null;
        });

        // Row 2 opens its category's page, whose URL adds category_id=1 to the query.
        clickRow(list, 2);
        assertShowsPage(AppDriver.follow(support), "https://m.todo-cloud.example/help/qna" + QUERY + "&category_id=1",
                "How to use");

        // a mail app is installed
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        // One activity that answers SENDTO mailto in the default category, so the chooser has a
        // target.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        // The position is offset by the list's header views, so it points at the same row however
        // many headers the list has.
        clickRow(list, list.getHeaderViewsCount() + 2 + 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ask about Account", dialog.getListView().getAdapter().getItem(1).toString());
        // Choosing the dialog's second entry starts a chooser that wraps a SENDTO intent.
        clickRow(dialog.getListView(), 1);
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        String text = send.getData().getSchemeSpecificPart();
        // The mailto's scheme-specific part holds the address, subject and body; the body must
        // contain the text that makeQnaReformText builds.
        assertTrue(text, text.startsWith("support+account@example.com?subject=[Account] SomTodo Contact us&body="));
        assertTrue(text, text.contains(Utils.makeQnaReformText(app)));
    }

    @Test
    public void editBarHelpOpensTutorial() throws Exception {
        Activity main = mainList();
        // Edit mode shows the help item in the bottom bar.
        item(main, R.string.bottom_edit).performClick();
        View help = item(main, R.string.bottom_help);
        assertTrue(help.isShown());
        assertShowsPage(AppDriver.launch(click(main, help)), "https://m.todo-cloud.example/tutorial/tutorial" + QUERY, "Help");
    }

    @Test
    public void fontNamesFollowLocaleAndBadIndexFallsBack() {
        // Locale.setDefault affects the whole JVM, so the old default is restored in finally.
        Locale locale = Locale.getDefault();
        try {
            assertArrayEquals(new String[] {"Nanum Gothic", "System font", "Moon Rabbit", "Growing Grade"},
                    Utils.getFontNames(app));
            assertEquals("Nanum Gothic", Utils.getFontName(app));
            PrefUtils.putFontSetting(app, 3);
            assertEquals("Growing Grade", Utils.getFontName(app));

            // With Japan as the default only two names exist, and the stored index 3 is out of
            // range; the name falls back to the first entry and the setting reads 0.
            Locale.setDefault(Locale.JAPAN);
            assertArrayEquals(new String[] {"Nanum Gothic", "System font"}, Utils.getFontNames(app));
            assertEquals("Nanum Gothic", Utils.getFontName(app));
            assertEquals(0, PrefUtils.getFontSetting(app));
            // With the key removed entirely, the name is System font, not the first entry.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("font_type").commit();
            assertEquals("System font", Utils.getFontName(app));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noticeBadgeOnlyForUnreadNoticeOfLastThreeDays() {
        long now = System.currentTimeMillis() / 1000;
        assertFalse(Utils.hasUnreadNotice(app));
        // An hour-old notice is unread, and a read time after it clears the badge. A notice four
        // days old gives no badge even when the read time is 0.
        PrefUtils.putLastNoticeTime(app, now - 3600);
        assertTrue(Utils.hasUnreadNotice(app));
        PrefUtils.putLastNoticeReadTime(app, now - 60);
        assertFalse(Utils.hasUnreadNotice(app));
        PrefUtils.putLastNoticeReadTime(app, 0);
        PrefUtils.putLastNoticeTime(app, now - 4 * 86400);
        assertFalse(Utils.hasUnreadNotice(app));
    }

    @Test
    public void webUrlCarriesAppVersionAndWebLanguage() {
        Locale locale = Locale.getDefault();
        try {
            assertEquals("https://m.todo-cloud.example/help/notice" + QUERY,
                    AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, app));
            assertEquals("https://m.todo-cloud.example/help/qna" + QUERY + "&category_id=7",
                    AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.FAQ_NEW, app, "category_id=7"));
            // Korea gives ko_KR, the Japanese language without a country gives ja, and Taiwan
            // falls back to en.
            Locale.setDefault(Locale.KOREA);
            assertTrue(AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, app).endsWith("&l=ko_KR"));
            Locale.setDefault(Locale.JAPANESE);
            assertTrue(AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, app).endsWith("&l=ja"));
            Locale.setDefault(Locale.TAIWAN);
            assertTrue(AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, app).endsWith("&l=en"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void syncLabelLeavesOutTheDateBeforeTheFirstSync() {
        // Before any sync, the label is just the sync-now string with no date.
        assertEquals(app.getString(R.string.setting_btn_sync_now), PrefUtils.getLastSyncString(app));
    }

    @Test
    public void themeInstallerGetsTheFileAsAContentUri() {
        AppCompatActivity settings = (AppCompatActivity) AppDriver.launch(new Intent(app, SettingActivity2.class));
        // The installer intent must carry a content URI with the read grant.
        ThemeUtils.installTheme(settings, new File(app.getCacheDir(), "theme.apk"));
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void highlightAndBoldSkipAnEmptyWord() throws Exception {
        TextView view = new TextView(app);
        view.setText("Som Premium");
        // The marking runs on a daemon thread that is joined for at most 5 s, so a loop that never
        // ends on an empty word fails as still marking instead of hanging the run.
        Thread marking = new Thread(() -> {
            Utils.changeTextinView(view, "", 0xff86bdbb);
            Utils.changeTextSpanBold(view, "");
            Utils.changeTextSpanBold(view, new ArrayList<>(Arrays.asList("", "Som")));
        });
        marking.setDaemon(true);
        marking.start();
        marking.join(5000);
        assertFalse("still marking", marking.isAlive());
        Spanned text = (Spanned) view.getText();
        assertEquals("Som Premium", text.toString());
        // Only Som gets bold; the empty words add no style spans, so exactly one StyleSpan
        // remains.
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
    }

    /** Signs in on the server and stores the token as LoginActivity does. */
    private void signIn() throws Exception {
        AccessToken token = new OAuth("alice", "secret1").signin();
        // commit writes the keys synchronously, so they are in place before the next screen reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", "alice")
                .putString("oauth_token", token.getOauthToken())
                .putString("oauth_token_secret", token.getOauthTokenSecret())
                .putBoolean("login", true)
                .commit();
    }

    private Activity mainList() {
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(0)));
    }

    /** The bottom-bar item labelled with the given string. */
    private View item(Activity activity, int label) {
        // Finds the label anywhere in the window and returns its parent, the whole clickable item.
        return (View) AppDriver.findText(activity.getWindow().getDecorView(), app.getString(label)).getParent();
    }

    private Intent click(Activity activity, View view) {
        // idle lets the click's posted work run before the started intent is read; a null intent
        // fails here.
        view.performClick();
        AppDriver.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        Object preference = activity.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are matched by identity with the Preference object; if none matches,
            // the test fails and names the key.
            if (list.getAdapter().getItem(i) == preference) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    private static void assertShowsPage(Activity web, String url, String title) {
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(title, ((TextView) web.findViewById(R.id.action_bar_title)).getText().toString());
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id of that name exists.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private float width(TextView view, String asset) {
        // The view's paint is copied so size and other settings match and only the typeface
        // changes; the view's own paint is left untouched.
        Paint paint = new Paint(view.getPaint());
        paint.setTypeface(Typeface.createFromAsset(app.getAssets(), asset));
        return paint.measureText(view.getText().toString());
    }

    /** Keeps the last activity created, such as the main list built again by recreate(). */
    private static final class Created implements Application.ActivityLifecycleCallbacks {
        /**
         * The one-slot array is shared with the test, which reads it after the rebuild.
         */
        private final Activity[] last;

        Created(Activity[] last) {
            this.last = last;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            // Overwritten on each creation, so after the rebuild it holds the newest activity.
            last[0] = activity;
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
