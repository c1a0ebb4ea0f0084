/*
 * Robolectric tests that drive the ad and engagement screens the way a user meets them. setUp
 * starts the local CloudServer for each test, and AppDriver launches the real activities; the
 * tests let the looper run with await or idle, then check views, started intents, dialogs and the
 * default shared preferences. Premium is switched on only through the premium_end_date preference,
 * set to a date 30 days ahead. Ad image files that the tests expect under AttachUtils.AD_FILE_PATH
 * are recorded in madeFiles, and tearDown deletes them before it stops the server.
 */
package com.albetor.somtodo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.TnkExitAdActivity;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.ui.WebActivity;
import com.coupang.ads.view.banner.auto.AutoScrollBannerView;
import com.dravedor.sdk.cozysdk.CozyAdView;
import com.dravedor.sdk.cozysdk.data.AdWebView;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import cloudserver.CloudServer;

/** J42-J47: the ads and engagement prompts, each from its screen as a user meets it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdJobsTest {

    /**
     * Local server for one test; it serves the ad files and ad infos, holds the Cozy products and
     * counts Cozy impressions.
     */
    private CloudServer server;
    private Application app;
    /**
     * Paths of ad files the tests expect to be downloaded; each is recorded before its download
     * starts, so it is still deleted when a later await or assertion fails.
     */
    private final List<File> madeFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen launches, so every activity started later already holds the
        // account and phone-state permissions.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        for (File f : madeFiles) {
            // File.delete just returns false for a file that was never written, so a test that
            // stopped before its download finished still tears down.
            f.delete();
        }
        server.stop();
    }

    /**
     * J42: with no Cozy product, AdFit fills the main list, details and web banners; with one, Cozy's web
     * view fills the main list's and its impression is sent once; premium gets none.
     */
    @Test
    public void bottomBannerShowsOnItsScreensButNotForPremium() {
        // One to-do is inserted so the details screen has a row; the id parsed from the returned
        // URI builds the details VIEW intent below.
        Uri todo = app.getContentResolver().insert(SomTodo.Todos.getContentUri(0), values("content", "milk"));
        Activity main = launchMain();
        Activity details = AppDriver.launch(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(SomTodo.Todos.getContentUri(0), ContentUris.parseId(todo))));
        Activity web = AppDriver.launch(new Intent(app, WebActivity.class).putExtra("url", server.getBaseUrl()));
        // The Cozy server has no product yet, so each of the three banner containers must hold
        // exactly one child, the AdFit BannerAdView, and be shown.
        for (ViewGroup banner : new ViewGroup[] {fragmentBanner(main), fragmentBanner(details),
                (ViewGroup) web.findViewById(R.id.layout_label_ad)}) {
            AppDriver.await(() -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof BannerAdView);
            assertTrue(banner.isShown());
        }

        // Once a product is added Cozy can fill, so a freshly launched main list should show a
        // CozyAdView wrapping an AdWebView instead of AdFit.
        server.getCozy().addProduct("Desk lamp", 12900);
        ViewGroup cozy = fragmentBanner(launchMain());
        AppDriver.await(() -> cozy.getChildCount() == 1 && cozy.getChildAt(0) instanceof CozyAdView
                && ((ViewGroup) cozy.getChildAt(0)).getChildAt(0) instanceof AdWebView);
        AdWebView cozyWeb = (AdWebView) ((ViewGroup) cozy.getChildAt(0)).getChildAt(0);
        // The product name appears in the HTML passed to loadDataWithBaseURL, so the web view was
        // filled from the server's product.
        assertTrue(shadowOf(cozyWeb).getLastLoadDataWithBaseURL().data.contains("Desk lamp</div>"));
        AppDriver.await(() -> server.getCozy().getImpressions() == 1);
        // After the first impression arrives the looper is drained again and the count is checked
        // once more, so an impression sent a second time would fail the test.
        AppDriver.idle();
        assertEquals(1, server.getCozy().getImpressions());
        assertTrue(cozy.isShown());

        setPremium();
        // Premium removes the banner entirely: the container must have no child and be GONE, not
        // merely empty.
        ViewGroup banner = fragmentBanner(launchMain());
        AppDriver.idle();
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** J43: the settings top banner is AdFit; when AdFit fails, Coupang takes its place. */
    @Test
    public void settingsTopBannerFallsBackToCoupang() {
        Activity settings = openSettings(launchMain());
        ViewGroup wrap = settings.findViewById(R.id.ad_view_wrap);
        assertTrue(wrap.isShown());
        BannerAdView adfit = (BannerAdView) wrap.getChildAt(0);
        // The private mListener of the AdFit view is read by reflection, so the test can report a
        // failure with code -1 as the SDK would.
        AdListener listener = ReflectionHelpers.getField(adfit, "mListener");
        listener.onAdFailed(-1);
        AppDriver.idle();
        // Exactly one child afterwards means the AdFit view was replaced by the Coupang banner,
        // not left beside it.
        assertEquals(1, wrap.getChildCount());
        assertTrue(wrap.getChildAt(0) instanceof AutoScrollBannerView);
        assertTrue(wrap.isShown());
    }

    /** J44: downloaded house ads show as M in the main list, L pager and S flipper in settings; clicks go to their targets. */
    @Test
    public void houseAdsShowAndLeadToTheirTargets() throws Exception {
        // Blank PNGs sized per house-ad type: M 320x100, L 320x160, S 320x60.
        server.putFile("m.png", png(320, 100));
        server.putFile("l.png", png(320, 160));
        server.putFile("s.png", png(320, 60));
        server.setAdInfos(List.of(
                ad("11", "M", "m.png", "market://details?id=com.albetor.somnote"),
                ad("12", "L", "l.png", "somtodo://action?move=premiuminfo"),
                ad("13", "S", "s.png", "https://www.example.com/s")));
        for (String[] t : new String[][] {{"M", "m.png"}, {"L", "l.png"}, {"S", "s.png"}}) {
            // Each expected file sits in AD_FILE_PATH plus the type letter, named by the MD5 of
            // the full download URL; the test builds the same path so it can tell when each
            // download has finished.
            madeFiles.add(new File(AttachUtils.AD_FILE_PATH + t[0], EncryptionUtils.generateMD5(server.getBaseUrl() + "/files/" + t[1])));
        }
        BackgroundUtils.initAda(app);
        // initAda downloads in the background; the test waits until every file has content,
        // because a file that exists but is still empty does not count.
        AppDriver.await(() -> madeFiles.stream().allMatch(f -> f.length() > 0));

        Activity main = launchMain();
        ViewGroup con = fragment(main).getView().findViewById(R.id.ad_con);
        assertTrue(con.getChildCount() > 0);
        // The first child of ad_con is the M ad; its click must start a VIEW intent with the
        // market target as data.
        con.getChildAt(0).performClick();
        assertEquals(Uri.parse("market://details?id=com.albetor.somnote"), shadowOf(main).getNextStartedActivity().getData());

        Activity settings = openSettings(main);
        ViewPager pager = settings.findViewById(R.id.pager);
        // Only the one L ad goes into the pager, so the adapter count is 1.
        assertEquals(1, pager.getAdapter().getCount());
        // The L target is the app's own premiuminfo action, which opens PremiumActivity by class
        // rather than sending its URI.
        pager.getChildAt(0).performClick();
        assertEquals("com.albetor.somtodo.ui.phone.PremiumActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        ViewFlipper flipper = settings.findViewById(R.id.ad);
        // The flipper holds only the S ad.
        assertEquals(1, flipper.getChildCount());
        // The S banner sits under the settings list; the buttons stay on screen.
        assertTrue(settings.findViewById(R.id.btn_0).getGlobalVisibleRect(new android.graphics.Rect()));
        flipper.getChildAt(0).performClick();
        assertEquals(Uri.parse("https://www.example.com/s"), shadowOf(settings).getNextStartedActivity().getData());
    }

    /** J45: one back shows the toast; a second one within 2 s exits through the Tnk interstitial; premium exits at once. */
    @Test
    public void doubleBackExitsThroughInterstitial() {
        Activity main = launchMain();
        // A first press only shows the back-twice toast.
        main.onBackPressed();
        assertEquals(app.getString(R.string.back_twice_finish), ShadowToast.getTextOfLatestToast());
        // 2100 ms is just past the 2 s window, so the next press counts as a first press again and
        // only shows the toast.
        AppDriver.sleep(2100);
        main.onBackPressed();
        assertFalse("2 s passed: only the toast again", main.isFinishing());
        // This press comes right after the one before, inside the window, so main finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // follow picks up the activity main started, which must be the Tnk exit screen with its ad
        // dialog showing.
        Activity exit = AppDriver.follow(main);
        assertEquals(TnkExitAdActivity.class, exit.getClass());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Dismissing the ad dialog is what finishes the exit screen.
        ad.dismiss();
        AppDriver.idle();
        assertTrue(exit.isFinishing());

        setPremium();
        Activity premiumMain = launchMain();
        premiumMain.onBackPressed();
        // For premium, two quick presses finish main and start nothing, so there is no
        // interstitial.
        premiumMain.onBackPressed();
        assertTrue(premiumMain.isFinishing());
        assertNull(shadowOf(premiumMain).getNextStartedActivity());
    }

    /** J47: the 20th saved to-do brings the review prompt; accepting opens the store and stops it for good. */
    @Test
    public void reviewPromptAfterTwentySaves() {
        // Starting at 19 makes the next save the 20th; launching with 19 must show no prompt yet.
        prefs().putInt("reviewCnt", 19).commit();
        Activity main = launchMain();
        assertNull(ShadowDialog.getLatestDialog());

        // Clicking the empty-list view starts the edit screen for a result; Robolectric only
        // records that intent, so the test launches it itself.
        fragment(main).getView().findViewById(android.R.id.empty).performClick();
        Intent insert = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity edit = AppDriver.launch(new Intent(insert));
        ((EditText) edit.findViewById(R.id.todo_edit)).setText("the 20th");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // The prompt has to appear even though the result handed back is RESULT_CANCELED.
        shadowOf(main).receiveResult(insert, Activity.RESULT_CANCELED, null);
        AppDriver.idle();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The store page is opened for a result with request code 94, and reviewDlg becomes true,
        // which keeps the prompt from coming back.
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Uri.parse("market://details?id=com.albetor.somtodo"), store.intent.getData());
        assertEquals(94, store.requestCode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("reviewDlg", false));

        // reset clears the record of the last dialog, so the null check sees only what the next
        // launch shows.
        ShadowDialog.reset();
        launchMain();
        assertNull("accepted: no prompt again", ShadowDialog.getLatestDialog());
    }

    /** A premium end date change while settings is open (still not premium) rebuilds the S banners, not adds them again. */
    @Test
    public void settingsBannersRebuiltWhenPremiumDateChanges() throws Exception {
        server.putFile("s.png", png(320, 60));
        server.setAdInfos(List.of(ad("13", "S", "s.png", "https://www.example.com/s")));
        File s = new File(AttachUtils.AD_FILE_PATH + "S", EncryptionUtils.generateMD5(server.getBaseUrl() + "/files/s.png"));
        madeFiles.add(s);
        BackgroundUtils.initAda(app);
        AppDriver.await(() -> s.length() > 0);
        Activity settings = AppDriver.launch(new Intent(app, SettingActivity2.class));
        // An end date in the past changes the premium preference while settings is open but leaves
        // the user non-premium; idling lets settings react to the change.
        prefs().putString("premium_end_date", "2000-01-01").commit();
        AppDriver.idle();

        ViewFlipper flipper = settings.findViewById(R.id.ad);
        // Showing the last flipper child and clicking it checks that the rebuilt banner responds
        // to clicks.
        flipper.setDisplayedChild(flipper.getChildCount() - 1);
        flipper.getCurrentView().performClick();
        assertEquals(Uri.parse("https://www.example.com/s"), shadowOf(settings).getNextStartedActivity().getData());
        // A second build added on top of the first would leave more than one flipper child and
        // more than three ad_con children.
        assertEquals(1, flipper.getChildCount());
        assertEquals("flipper, label ad box, one close icon", 3, ((ViewGroup) settings.findViewById(R.id.ad_con)).getChildCount());
    }

    private Activity launchMain() {
        Activity main = AppDriver.launch(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(0)));
        assertEquals(TodoListActivity.class, main.getClass());
        return main;
    }

    /**
     * Finds the bottom-bar entry by its label, clicks the ibtn in the same parent, follows the
     * started intent into SettingActivity2 and idles so its banners can load.
     */
    private Activity openSettings(Activity main) {
        String label = app.getString(R.string.bottom_setting);
        View item = AppDriver.findText(main.getWindow().getDecorView(), label);
        ((View) item.getParent()).findViewById(R.id.ibtn).performClick();
        Activity settings = AppDriver.follow(main);
        assertEquals(SettingActivity2.class, settings.getClass());
        AppDriver.idle();
        return settings;
    }

    /**
     * Main list and details screens both put their content fragment in fragment_container, so one
     * lookup serves both.
     */
    private static androidx.fragment.app.Fragment fragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ViewGroup fragmentBanner(Activity activity) {
        return fragment(activity).getView().findViewById(R.id.layout_label_ad);
    }

    /**
     * Today plus 30 days as yyyy-MM-dd. The L suffix matters: 30 * 86400000 = 2,592,000,000, which
     * is above Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
     */
    private void setPremium() {
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L));
        prefs().putString("premium_end_date", end).commit();
    }

    /**
     * Each call returns a new editor, so every caller must commit what it puts.
     */
    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    /**
     * Eight pairs, within the ten that Map.of accepts; premium is always false here, and src
     * points at the server's files path for the given name.
     */
    private Map<String, Object> ad(String id, String type, String file, String target) {
        return Map.of("id", id, "advertiser", "SomTodo", "target", target, "bg", "#f5a623", "x", "1",
                "premium", false, "src", server.getBaseUrl() + "/files/" + file, "type", type);
    }

    /**
     * A new TYPE_INT_RGB image is all black, so this gives valid PNG bytes of the requested size
     * without drawing anything.
     */
    private static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
