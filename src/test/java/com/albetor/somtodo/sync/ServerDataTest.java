/*
 * Drives the app's cold start under Robolectric against a local CloudServer seeded per test, then
 * checks what the start-up fetches leave behind: preferences, downloaded files and posted
 * notifications. Each test seeds the server, starts the app through launchApp, and polls with
 * AppDriver.await, because the fetches finish after the launch call has returned. A fresh server
 * is started before every test and stopped after it, so seeded data never carries over between
 * tests.
 */
package com.albetor.somtodo.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.albetor.api.auth.AccessToken;
import com.albetor.api.auth.OAuth;
import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.api.item.FaqCategoryItem;
import com.albetor.somtodo.ui.phone.LoginActivity;
import com.albetor.somtodo.ui.phone.MarketActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.util.FaqCategoryUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.somtodo.util.permission.PermissionTkbList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import cloudserver.CloudServer;

/**
 * What the start screen fetches from the server (SplashActivity.initProcess through
 * BackgroundUtils and SomApi): J3 the version check, J34 the notice time, J35 the FAQ
 * categories, J44 the house ads, the init data and the premium status.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {

    /**
     * The Robolectric application for the whole test; preferences, system services and string
     * resources are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // The credential pair passed here is the account the premium test later signs in with,
        // both through OAuth and through the login screen.
        server = AppDriver.startServer("mina:sesame");
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so the next startServer never finds a
        // server still holding the previous test's data.
        server.stop();
    }

    /**
     * The update notice takes two launches: the first only stores the server's version, and the
     * second compares against it and posts notification id 55.
     */
    @Test
    public void j3_aNewerVersionBringsTheUpdateNotificationThatOpensTheStore() {
        // The version code set here is the exact value the await below waits for in the stored
        // preference.
        server.setAppVersion(2026020101, "2.8.0");
        launchApp();
        // Notification 55 is checked only after the version has been stored, which is how the
        // first launch shows it has finished its check.
        AppDriver.await(() -> PrefUtils.getSomManVersionCode(app) == 2026020101);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull("the first start only learns of it", shadowOf(nm).getNotification(55));

        launchApp();
        Notification update = shadowOf(nm).getNotification(55);
        assertNotNull(update);
        assertEquals(app.getString(R.string.update_noty_title), shadowOf(update).getContentTitle().toString());
        // Starts the notification's saved content intent as a real activity, so the test takes the
        // same path a tap on the notice would.
        Activity market = AppDriver.launch(shadowOf(update.contentIntent).getSavedIntent());
        assertEquals(MarketActivity.class, market.getClass());
        // The market screen forwards to the store page for the app's own package and then finishes
        // itself.
        Intent store = shadowOf(market).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.albetor.somtodo"), store.getData());
        assertTrue(market.isFinishing());
    }

    /** J3 on Android 8 and later: the update notice is posted to a channel the app made, or the system drops it. */
    @Test
    public void j3_theUpdateNotificationGoesToAChannel() {
        server.setAppVersion(2026020101, "2.8.0");
        launchApp();
        AppDriver.await(() -> PrefUtils.getSomManVersionCode(app) == 2026020101);
        launchApp();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // On Android 8 and later a notification posted without a channel is dropped, so both the
        // id and the channel's existence are checked.
        String channel = shadowOf(nm).getNotification(55).getChannelId();
        assertNotNull(channel);
        assertNotNull(nm.getNotificationChannel(channel));
    }

    @Test
    public void j34_theLastNoticeTimeFillsTheUnreadBadge() {
        // Seconds since the epoch, one hour ago; the preference is compared in the same unit, so
        // the await matches only the exact stored value.
        long notice = System.currentTimeMillis() / 1000 - 3600;
        server.setLastNoticeTime(notice);
        launchApp();
        AppDriver.await(() -> PrefUtils.getLastNoticeTime(app) == notice);

        SettingActivity2 settings = (SettingActivity2) AppDriver.launch(new Intent(app, SettingActivity2.class));
        // The unread badge is the third child of the btn_4 group on the settings screen; VISIBLE
        // means the stored notice time counts as unread.
        View badge = ((ViewGroup) settings.findViewById(R.id.btn_4)).getChildAt(2);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void j35_theFaqCategoriesAndTheirIconsAreStored() throws Exception {
        // Four arbitrary bytes, compared byte for byte with each downloaded icon file.
        byte[] icon = {1, 2, 3, 4};
        server.putFile("help.png", icon);
        // Both categories point at the same icon URL, so each stored icon file must hold exactly
        // these bytes.
        server.setFaqCategories(Arrays.asList(
                Map.<String, Object>of("id", "7", "title_ko", "사용법", "title_en", "How to use", "title_ja", "使い方", "title_zh", "使用方法",
                        "icon", server.getBaseUrl() + "/files/help.png", "suffix", "usage", "cdate", 1700000000L),
                Map.<String, Object>of("id", "8", "title_ko", "동기화", "title_en", "Sync", "title_ja", "同期", "title_zh", "同步",
                        "icon", server.getBaseUrl() + "/files/help.png", "suffix", "sync", "cdate", 1700000001L)));
        launchApp();
        // A non-empty FAQ_CAT_INFO preference marks that the category list has been stored; the
        // icons are read only after that.
        AppDriver.await(() -> !PrefUtils.getString(app, "FAQ_CAT_INFO").isEmpty());

        ArrayList<FaqCategoryItem> items = FaqCategoryUtils.loadCategoryItemList(app);
        assertEquals(2, items.size());
        // Under Robolectric's default English locale, getTitleForLocal returns the title_en value,
        // and the items keep the server's order.
        assertEquals("How to use", items.get(0).getTitleForLocal());
        assertEquals("Sync", items.get(1).getTitleForLocal());
        assertEquals("8", items.get(1).getId());
        for (FaqCategoryItem item : items) {
            // Each icon is saved under FAQ_ICON_PATH in a file named by the item's key.
            assertArrayEquals(icon, Files.readAllBytes(new File(AttachUtils.FAQ_ICON_PATH, item.getItemKey()).toPath()));
        }
    }

    @Test
    public void j44_theHouseAdsAndTheirFilesAreDownloaded() throws Exception {
        // A file in the small-ad folder whose name is not the MD5 of any listed URL; the ad fetch
        // is expected to delete it.
        File stale = new File(AttachUtils.AD_FILE_PATH_S, "0123456789abcdef0123456789abcdef");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        byte[] small = {5, 6, 7}, large = {8, 9};
        server.putFile("s.png", small);
        server.putFile("l.png", large);
        String smallUrl = server.getBaseUrl() + "/files/s.png", largeUrl = server.getBaseUrl() + "/files/l.png";
        server.setAdInfos(Arrays.asList(
                Map.<String, Object>of("id", "11", "advertiser", "SomTodo", "target", "somtodo://action?move=notice", "bg", "#f5a623",
                        "x", "1", "premium", false, "src", smallUrl, "type", "S"),
                Map.<String, Object>of("id", "12", "advertiser", "Albetor", "target", "https://www.vendor.example", "bg", "336699",
                        "x", "0", "premium", true, "src", largeUrl, "type", "L")));
        launchApp();
        // Ad files are named by the MD5 of their source URL, type S ads under AD_FILE_PATH_S and
        // type L ads under AD_FILE_PATH_L.
        File smallFile = new File(AttachUtils.AD_FILE_PATH_S, EncryptionUtils.generateMD5(smallUrl));
        File largeFile = new File(AttachUtils.AD_FILE_PATH_L, EncryptionUtils.generateMD5(largeUrl));
        // Waits on the file lengths rather than on existence, so a file that is still being
        // written does not end the wait early.
        AppDriver.await(() -> smallFile.length() == small.length && largeFile.length() == large.length);

        assertArrayEquals(small, Files.readAllBytes(smallFile.toPath()));
        assertArrayEquals(large, Files.readAllBytes(largeFile.toPath()));
        assertFalse("an ad no longer listed is dropped", stale.exists());
        // Each ad's fields are stored as preferences keyed by the ad's file name, an underscore
        // and the field name, for example the MD5 name followed by _id.
        String s = smallFile.getName(), l = largeFile.getName();
        assertEquals("11", PrefUtils.getString(app, s + "_id"));
        assertEquals("somtodo://action?move=notice", PrefUtils.getString(app, s + "_target"));
        assertEquals("#f5a623", PrefUtils.getString(app, s + "_bg"));
        assertFalse(PrefUtils.getBoolean(app, s + "_premium"));
        assertEquals("Albetor", PrefUtils.getString(app, l + "_advertiser"));
        assertEquals("0", PrefUtils.getString(app, l + "_x"));
        assertTrue(PrefUtils.getBoolean(app, l + "_premium"));
    }

    /** The init data, and J37's server side: a premium account's level and end date are stored. */
    @Test
    public void theInitDataAndThePremiumStatusAreStored() throws Exception {
        // Signs in directly through OAuth to give a second API client, standing in for another
        // device, a token to buy premium before this app has logged in.
        AccessToken token = new OAuth("mina", "sesame").signin();
        SomApi otherDevice = new SomApi(app);
        otherDevice.setAccessToken(token.getOauthToken(), token.getOauthTokenSecret());
        // The end date returned by the pay call is the value the app is expected to store after
        // its next start.
        String endDate = otherDevice.pay("GPA.1", "albetor.todo.premium.1.android", 1200, "KRW", "2.7.6",
                System.currentTimeMillis(), 1, "token-1", null, null).getEnddate();

        // Logs in through the real login screen so the app holds the account when it starts again.
        LoginActivity login = (LoginActivity) AppDriver.launch(new Intent("com.albetor.somtodo.intent.action.LOGIN"));
        ((EditText) login.findViewById(R.id.username_text)).setText("mina");
        ((EditText) login.findViewById(R.id.password_text)).setText("sesame");
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes only once sign-in has completed, so the launch below runs with
        // the account in place.
        AppDriver.await(login::isFinishing);
        launchApp();
        // Both the init-data flag and user level 3 must be stored before the premium end date is
        // compared.
        AppDriver.await(() -> PrefUtils.getBoolean(app, "NewKakao") && PrefUtils.getUserLevel(app) == 3);
        assertEquals(endDate, PrefUtils.getPremiumEndDate(app));
    }

    /** Starts the app from its launcher with the permissions granted, which runs the start-up fetches. */
    private void launchApp() {
        // Grants PERMISSION_ALL before every launch so no permission request holds the start
        // screen back from its fetches.
        shadowOf(app).grantPermissions(PermissionTkbList.PERMISSION_ALL);
        AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }
}
