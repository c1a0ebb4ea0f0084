/*
 * Drives the premium purchase flow through real screens under Robolectric, with a local server
 * started for each test and the billing client's static storeAnswers replaced by a scripted store.
 * The first test wraps the unpaid answers so that each product asked for is recorded. It checks
 * that a purchase first sends an unsigned user to sign-in, and that two unpaid purchases leave no
 * premium, either locally or on the server. The second test installs the paid test store, reaches
 * the pay dialog through the Settings ad bar's close view, and follows the purchase to the
 * congratulations screen. tearDown puts the unpaid answers back because storeAnswers is static and
 * would otherwise carry into later tests.
 */
package com.albetor.somtodo.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.phone.CongratulationsActivity;
import com.albetor.somtodo.ui.phone.MultiAccountActivity;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cloudserver.CloudServer;

/** J36, buying premium: on PremiumActivity against the unpaid store, and paid (test store) from the Settings pay dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyPremiumTest {

    /**
     * Started with one account's credentials before each test and stopped in tearDown; signIn
     * later uses the same pair.
     */
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer("mia:pw1234");
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any screen launches, so no screen in these tests
        // sees them denied.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // The static answers are reset before stopping the server, so they are already back to
        // unpaid even if stop throws.
        BillingClient.storeAnswers = BillingClient.UNPAID;
        server.stop();
    }

    @Test
    public void premiumScreenSignsInFirstThenUnpaidStoreEndsWithoutPremium() throws Exception {
        // Product ids in the order purchase was called; the final check expects exactly the
        // one-month id, then the twelve-month id.
        final List<String> asked = new ArrayList<>();
        // Every answer is delegated to UNPAID and only recording is added, so the store behaves as
        // the unpaid one does.
        BillingClient.storeAnswers = new BillingClient.StoreAnswers() {
            @Override
            public List<Purchase> queryPurchases(String productType) {
                return BillingClient.UNPAID.queryPurchases(productType);
            }

            @Override
            public List<Purchase> purchase(ProductDetails productDetails) {
                asked.add(productDetails.getProductId());
                return BillingClient.UNPAID.purchase(productDetails);
            }
        };
        Activity premium = AppDriver.launch(new Intent(app, PremiumActivity.class));
        System.out.println("screen: " + premium.getClass().getSimpleName());

        premium.findViewById(R.id.one_month_button).performClick();
        // Before sign-in, the first tap starts MultiAccountActivity instead of a purchase, so
        // nothing has been recorded in asked yet.
        assertEquals(MultiAccountActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());

        PremiumSteps.signIn("mia", "pw1234");
        premium.findViewById(R.id.one_month_button).performClick();
        // After sign-in, the same tap reaches the store and shows a progress dialog while it
        // waits.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(app.getString(R.string.loading_message_wait), shadowOf(wait).getMessage().toString());
        // The first round must end before the second tap, so that the latest dialog checked in the
        // next wait belongs to the second round.
        AppDriver.await(() -> !wait.isShowing());
        premium.findViewById(R.id.one_year_button).performClick();
        // Both conditions are needed: the count alone could reach two while the second round's
        // dialog is still showing.
        AppDriver.await(() -> asked.size() == 2 && !((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

        assertEquals(List.of("albetor.todo.premium.1.android", "albetor.todo.premium.12.android"), asked);
        // An unpaid answer ends quietly: no toast, the screen stays open, nothing is started, and
        // neither the stored end date nor the server shows premium.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(premium.isFinishing());
        assertNull(shadowOf(premium).getNextStartedActivity());
        assertNull(PrefUtils.getPremiumEndDate(app));
        assertFalse(PremiumSteps.serverPremium(app).isPremium());

        View sticky = premium.findViewById(R.id.sticky);
        int placeholderTop = premium.findViewById(R.id.placeholder).getTop();
        // The sticky view is translated to follow the placeholder. At scroll 0 its translation
        // equals the placeholder's top, and once the page is scrolled 50 px past that, the
        // translation equals the scroll offset. For example, a top of 300 gives 300, then scrollY
        // 350 gives 350.
        assertEquals(placeholderTop, sticky.getTranslationY(), 0f);
        ScrollView page = premium.findViewById(R.id.scroll_view);
        page.scrollTo(0, placeholderTop + 50);
        // idle lets the scroll listener run before the translation is read.
        AppDriver.idle();
        assertEquals(placeholderTop + 50, page.getScrollY());
        assertEquals(placeholderTop + 50, sticky.getTranslationY(), 0f);
    }

    @Test
    public void paidMonthFromSettingsPayDialogStoresEndDateAcknowledgesAndCongratulates() throws Exception {
        // PaidStore answers subscription queries with what it has sold and logs each query and buy
        // in asked.
        PremiumSteps.PaidStore store = new PremiumSteps.PaidStore();
        BillingClient.storeAnswers = store;
        PremiumSteps.signIn("mia", "pw1234");
        // The bottom banner (and its close "x") comes from the server's ads, fetched as at start-up.
        BackgroundUtils.initAda(app);
        // listFiles returns null while the ad folder does not exist, hence the null check; the
        // first listed file must also have content before settings builds its ad bar.
        AppDriver.await(() -> {
            File[] ads = new File(AttachUtils.AD_FILE_PATH_S).listFiles();
            return ads != null && ads.length > 0 && ads[0].length() > 0;
        });

        FragmentActivity settings = (FragmentActivity) AppDriver.launch(new Intent(app, SettingActivity2.class));
        System.out.println("screen: " + settings.getClass().getSimpleName());
        ViewGroup adBar = settings.findViewById(R.id.ad_con);
        // The close view is the ad bar's last child.
        View close = adBar.getChildAt(adBar.getChildCount() - 1);
        close.performClick();
        AppDriver.idle();
        // idle lets the fragment transaction commit, so the pay dialog can be found by its tag.
        DialogFragment pay = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("pay_dialog");
        assertNotNull("pay dialog", pay);
        System.out.println("screen: " + pay.getClass().getSimpleName());
        pay.getDialog().findViewById(R.id.btn).performClick();

        // A started activity marks the point at which the purchase handling has finished.
        AppDriver.await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // The expected end is today plus one calendar month in ISO form; the stored preference and
        // the server's end date are both compared with it.
        String endDate = LocalDate.now().plusMonths(1).toString();
        assertEquals(endDate, PrefUtils.getPremiumEndDate(app));
        assertEquals(endDate, PremiumSteps.serverPremium(app).getEndDate());
        assertTrue(PremiumSteps.serverPremium(app).isExistToken());
        // After the buy, the acknowledgement's answer is checked by asking the store for subscriptions again.
        List<String> afterBuy = store.asked.subList(store.asked.indexOf("buy albetor.todo.premium.1.android"), store.asked.size());
        // The sublist starts at the buy entry, so queries made before the purchase are ignored;
        // exactly one subscription query must follow it.
        assertEquals(List.of("buy albetor.todo.premium.1.android", "query subs"), afterBuy);
        // The pay dialog has been dismissed by now, so it holds no Dialog.
        assertNull(pay.getDialog());

        // follow launches the intent the settings screen started, which must open the
        // congratulations screen.
        Activity congratulations = AppDriver.follow(settings);
        assertEquals(CongratulationsActivity.class, congratulations.getClass());
        System.out.println("screen: " + congratulations.getClass().getSimpleName());
        congratulations.findViewById(R.id.start).performClick();
        // The start button closes the congratulations screen.
        assertTrue(congratulations.isFinishing());
    }
}
