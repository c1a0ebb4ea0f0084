/*
 * Robolectric tests of the rules behind the ad screens: the banner network fallback order, how
 * downloaded house-ad infos are filed and picked, where ad clicks lead, declining the review
 * prompt, event-banner link encoding, Cozy reloads, failed ad downloads and a late Manplus
 * callback. Like the journey tests, each test starts a CloudServer and launches screens through
 * AppDriver. Several tests build an ad helper directly on a bare LinearLayout and fire the SDK
 * listeners by reflection to simulate fill or failure. tearDown deletes the recorded ad files and
 * clears the Coupang view-model store before it stops the server.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.BannerAdNetworkType;
import com.albetor.somtodo.ad.BannerAdUnitType;
import com.albetor.somtodo.ad.BannerAdUtil;
import com.albetor.somtodo.ad.WrapBannerAdBase;
import com.albetor.somtodo.ad.WrapManplusUtil;
import com.albetor.somtodo.api.SomAdInfo;
import com.albetor.somtodo.api.item.HomeBannerInfo;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.EventAdDialogFragment;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.somtodo.util.download.DownloadFile;
import com.albetor.ui.WebActivity;
import com.albetor.util.AdUtils;
import com.coupang.ads.AdsContext;
import com.coupang.ads.config.AdsCreativeSize;
import com.coupang.ads.config.AdsMode;
import com.coupang.ads.java.Result;
import com.coupang.ads.tools.AdsViewModelFactory;
import com.coupang.ads.viewmodels.AdsRequest;
import com.coupang.ads.viewmodels.AdsViewModel;
import com.dravedor.sdk.cozysdk.CozyAdView;
import com.dravedor.sdk.cozysdk.data.AdWebView;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.mmc.man.view.AdManView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

import cloudserver.CloudServer;

/** The rules under J42-J47: the banner waterfall, house-ad selection, house-ad targets, the review prompt's decline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdRulesTest {

    private CloudServer server;
    private Application app;
    /**
     * Ad file paths created by a test, deleted in tearDown whether or not the test got far enough
     * to write them.
     */
    private final List<File> madeFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        for (File f : madeFiles) {
            f.delete();
        }
        // The waterfall test puts a failed result into a Coupang view model in this shared store;
        // clearing the store keeps that result from reaching later tests.
        AdsContext.context.getViewModelStore().clear();
        server.stop();
    }

    /** Each failure hands on to the next network, Cozy → AdFit → Coupang → Manplus, and after Manplus nothing is tried. */
    @Test
    public void waterfallFallsThroughInOrderAndStops() {
        AppCompatActivity main = (AppCompatActivity) launchMain();
        // A bare container added to main's content, so only the helper's own ad views land in it
        // and can be counted.
        LinearLayout box = new LinearLayout(main);
        main.addContentView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<String> events = new ArrayList<>();
        // The helper loads the MAIN_LIST unit bound to main's lifecycle; the listener appends one
        // fail or ok event per network, in the order they answer.
        BannerAdUtil util = new BannerAdUtil(main.getLifecycle(), box, BannerAdUnitType.MAIN_LIST, main);
        util.setOnAdLoadStatusListener(new WrapBannerAdBase.OnBannerAdLoadListener() {
            @Override
            public void onAdLoadStart() {
            }

            @Override
            public void onAdLoadSuccess(BannerAdNetworkType networkType) {
                events.add("ok " + networkType);
            }

            @Override
            public void onAdLoadFailed(BannerAdNetworkType networkType, Integer errCode, String errMsg) {
                events.add("fail " + networkType);
            }
        });
        util.setBottomAd();
        // With no Cozy product Cozy fails first, and AdFit fills next.
        AppDriver.await(() -> events.contains("ok ADFIT"));
        assertEquals(Arrays.asList("fail COZY", "ok ADFIT"), events);
        assertTrue(box.getChildAt(0) instanceof BannerAdView);

        // AdFit has no fill, and Coupang's next answer is an empty one.
        AdsRequest request = new AdsRequest("YOUR_COUPANG_WIDGET_ID", AdsCreativeSize._320x50, AdsMode.AUTO, main.getLocalClassName(), "Bottom");
        // Builds the Coupang view model under the key request.toString() in the shared AdsContext
        // store and posts a failed Result into its mData ahead of time, so when the chain reaches
        // Coupang it is recorded as fail CP instead of filling.
        AdsViewModel coupang = new ViewModelProvider(AdsContext.context, new AdsViewModelFactory(request)).get(request.toString(), AdsViewModel.class);
        ReflectionHelpers.<MutableLiveData<Result<String>>>getField(coupang, "mData").setValue(new Result<String>(new Exception("no fill")));
        // The AdFit failure is fired through its private listener; this starts the rest of the
        // chain.
        ReflectionHelpers.<AdListener>getField(box.getChildAt(0), "mListener").onAdFailed(-1);
        AppDriver.idle();
        assertEquals(Arrays.asList("fail COZY", "ok ADFIT", "fail ADFIT", "fail CP"), events);
        // After Coupang fails, a Manplus AdManView is somewhere inside the box, so the tree is
        // searched for it.
        AdManView manplus = find(box, AdManView.class);

        // A Manplus failure ends the chain: the event list grows by one entry only, and the box is
        // left with no child.
        ReflectionHelpers.<com.mmc.man.AdListener>getField(manplus, "mListener").onAdFailCode(manplus, "0", "banner", "500", "{}");
        AppDriver.idle();
        assertEquals(Arrays.asList("fail COZY", "ok ADFIT", "fail ADFIT", "fail CP", "fail MANPLUS"), events);
        assertEquals(0, box.getChildCount());
    }

    /** Downloaded ad infos go to the folder of their type; L ads are picked by the premium flag; dropped ads are pruned. */
    @Test
    public void houseAdsFiledByTypeAndPickedByPremiumFlag() {
        // One-byte files are enough, because only filing, selection and pruning are checked here,
        // not display.
        server.putFile("a.png", new byte[] {1});
        server.putFile("b.png", new byte[] {2});
        server.putFile("c.png", new byte[] {3});
        server.setAdInfos(List.of(ad("21", "L", "a.png", false), ad("22", "L", "b.png", true), ad("23", "M", "c.png", false)));
        File plainL = adFile("L", "a.png");
        File premiumL = adFile("L", "b.png");
        File m = adFile("M", "c.png");
        BackgroundUtils.initAda(app);
        AppDriver.await(() -> plainL.length() > 0 && premiumL.length() > 0 && m.length() > 0);
        // Each ad's target is stored in preferences under its file name plus _target.
        assertEquals("somtodo://action?move=notice&recent=0", prefs().getString(m.getName() + "_target", null));

        // getAdLFileList returns only L files whose premium flag matches the user: a non-premium
        // user gets the plain one, a premium user only the premium one.
        List<File> shown = Arrays.asList(AttachUtils.getAdLFileList(app));
        assertTrue(shown.contains(plainL));
        assertFalse(shown.contains(premiumL));
        setPremium();
        shown = Arrays.asList(AttachUtils.getAdLFileList(app));
        assertTrue(shown.contains(premiumL));
        assertFalse(shown.contains(plainL));

        // The new list keeps only ad 23, so both L files and their _target and _premium entries
        // must be removed, while the M file stays with its _id.
        server.setAdInfos(List.of(ad("23", "M", "c.png", false)));
        BackgroundUtils.initAda(app);
        AppDriver.await(() -> !plainL.exists() && !premiumL.exists()
                && !prefs().contains(plainL.getName() + "_target") && !prefs().contains(premiumL.getName() + "_premium"));
        assertTrue(m.exists());
        assertEquals("23", prefs().getString(m.getName() + "_id", null));
    }

    /** AdUtils.onClick: market, the notice page, the premium page, else the web. */
    @Test
    public void adClickTargets() {
        Activity main = launchMain();
        // A market link is passed on as a VIEW intent with the same data.
        AdUtils.onClick(main, "market://details?id=com.albetor.somnote");
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.albetor.somnote"), market.getData());

        // The notice action opens WebActivity with the notice title and a url ending in the same
        // recent value, 7.
        AdUtils.onClick(main, "somtodo://action?move=notice&recent=7");
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue(notice.getStringExtra("url"), notice.getStringExtra("url").endsWith("&recent=7"));
        assertEquals(app.getString(R.string.notice), notice.getStringExtra("title"));

        // premiuminfo opens PremiumActivity with from set to Setting_Page.
        AdUtils.onClick(main, "somtodo://action?move=premiuminfo");
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("Setting_Page", premium.getStringExtra("from"));

        // Any other link falls back to a VIEW intent carrying the link itself.
        AdUtils.onClick(main, "https://www.example.com/event");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.example.com/event"), web.getData());
    }

    /** J47's other answer: declining resets the count, so the prompt waits for another 20 saves. */
    @Test
    public void declinedReviewPromptResetsCount() {
        // A count of 20 at launch is enough to show the prompt without any save.
        prefs().edit().putInt("reviewCnt", 20).commit();
        launchMain();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Declining sets reviewCnt back to 0 and leaves reviewDlg false, so the prompt is put off
        // rather than turned off.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(0, prefs().getInt("reviewCnt", -1));
        assertFalse(prefs().getBoolean("reviewDlg", false));

        ShadowDialog.reset();
        // With the count back at 0, the next launch shows no dialog.
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The event banner popup stays open after a tap; each tap opens the landing page with the name and id encoded once. */
    @Test
    public void eventBannerTapsEncodeNameOnce() {
        FragmentActivity main = (FragmentActivity) launchMain();
        // The link template has three %s slots for name, id and source; the expected URL shows the
        // name as the account text before @ and the id as the whole account.
        HomeBannerInfo info = new HomeBannerInfo("7", "", "https://www.example.com/qcomment?name=%s&id=%s&from=%s", 0, 0);
        EventAdDialogFragment popup = new EventAdDialogFragment("kakao", "kim lee@example.com", "", info);
        popup.show(main.getSupportFragmentManager(), "event");
        AppDriver.idle();
        // Two taps on the same popup must give the same URL, with space as + and @ as %40, so the
        // values are encoded once and not again on the second tap.
        for (int tap = 0; tap < 2; tap++) {
            popup.getView().findViewById(R.id.bg).performClick();
            assertEquals(Uri.parse("https://www.example.com/qcomment?name=kim+lee&id=kim+lee%40example.com&from=kakao"),
                    shadowOf(main).getNextStartedActivity().getData());
        }
    }

    /** Cozy: loading again replaces the banner's web view; a link to an app that is not installed is no crash. */
    @Test
    public void cozyReloadKeepsOneWebViewAndSurvivesMissingApp() {
        server.getCozy().addProduct("Desk lamp", 12900);
        Activity main = launchMain();
        // A standalone CozyAdView with its own unit id, added to the screen with its own layout
        // params.
        CozyAdView cozy = new CozyAdView(main);
        cozy.setAdUnitId("unit");
        main.addContentView(cozy, cozy.getLayoutParams());
        cozy.loadAd();
        AppDriver.await(() -> cozy.getChildCount() == 1);
        AdWebView first = (AdWebView) cozy.getChildAt(0);
        cozy.loadAd();
        // The second load must leave exactly one child and destroy the first web view, not stack a
        // second one on top.
        AppDriver.await(() -> cozy.getChildAt(cozy.getChildCount() - 1) != first);
        assertEquals(1, cozy.getChildCount());
        assertTrue(shadowOf(first).wasDestroyCalled());

        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the link to an unknown package really has no handler.
        shadowOf(app).checkActivities(true);
        Uri link = Uri.parse("intent://open#Intent;scheme=nothere;package=com.example.nothere;end");
        // A dynamic proxy implements WebResourceRequest, returning the link from getUrl and null
        // from every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName()) ? link : null);
        AdWebView web = (AdWebView) cozy.getChildAt(0);
        // A true return means the client consumed the link and did not crash.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, request));
    }

    /** An ad download that fails, at the start or midway, leaves no file behind, so a later start fetches it again. */
    @Test
    public void failedAdDownloadLeavesNoFile() throws Exception {
        // An ad info whose src names a file the server does not have; onDownloadAds may throw
        // IOException, which the test accepts, but no file may remain.
        SomAdInfo missing = new SomAdInfo();
        missing.setSrc(server.getBaseUrl() + "/files/missing.png");
        missing.setAdType("S");
        File empty = adFile("S", "missing.png");
        try {
            DownloadFile.onDownloadAds(app, new ArrayList<>(List.of(missing)));
        } catch (IOException expected) {
        }
        assertFalse(empty.exists());

        File broken = adFile("S", "broken.png");
        // A 200 response whose entity declares 100 bytes but whose stream fails after 10, a
        // connection lost partway through.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new InputStreamEntity(new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                // Reads 0 through 9 each return a byte of 1, and the 11th read throws.
                if (sent++ < 10) {
                    return 1;
                }
                throw new IOException("connection reset");
            }
        }, 100));
        // The partial file written before the failure must be gone afterwards.
        DownloadFile.onStartAdsDownload(broken, response);
        assertFalse(broken.exists());
    }

    /** A Manplus success that arrives after the screen paused finds the banner released, and is no crash. */
    @Test
    public void manplusSuccessAfterPauseIsNoCrash() {
        Activity main = launchMain();
        LinearLayout box = new LinearLayout(main);
        // The Manplus wrapper is built on its own container, with no waterfall around it.
        WrapManplusUtil util = new WrapManplusUtil("unit", box, main);
        util.loadAd();
        AdManView manplus = find(box, AdManView.class);
        com.mmc.man.AdListener listener = ReflectionHelpers.getField(manplus, "mListener");
        // Pausing before the success arrives: the late success must not attach the banner, so the
        // box stays empty.
        util.onPause();
        listener.onAdSuccessCode(manplus, "0", "banner", "200", "{}");
        AppDriver.idle();
        assertEquals(0, box.getChildCount());
    }

    private Activity launchMain() {
        // Unlike the journey tests, this does not check which activity class the intent resolved
        // to.
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(0)));
    }

    /**
     * Depth-first search: returns v itself if it matches, otherwise the first match among
     * descendants in child order, and null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same path rule as the downloaded ad files: the type folder under AD_FILE_PATH, named by the
     * MD5 of the full download URL; each path is recorded for tearDown.
     */
    private File adFile(String type, String name) {
        File f = new File(AttachUtils.AD_FILE_PATH + type, EncryptionUtils.generateMD5(server.getBaseUrl() + "/files/" + name));
        madeFiles.add(f);
        return f;
    }

    /**
     * Every ad targets the notice action with recent=0, so the stored _target value shows the info
     * was filed; premium is the only flag that varies.
     */
    private Map<String, Object> ad(String id, String type, String file, boolean premium) {
        return Map.of("id", id, "advertiser", "SomTodo", "target", "somtodo://action?move=notice&recent=0", "bg", "#ffffff",
                "x", "0", "premium", premium, "src", server.getBaseUrl() + "/files/" + file, "type", type);
    }

    /**
     * Today plus 30 days; 30L * 86400000L is 2,592,000,000 ms, which stays in long because the
     * same product in int would exceed 2,147,483,647.
     */
    private void setPremium() {
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L));
        prefs().edit().putString("premium_end_date", end).commit();
    }

    /**
     * Returns the preferences themselves, so callers read directly and must call edit() and
     * commit() to write.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
