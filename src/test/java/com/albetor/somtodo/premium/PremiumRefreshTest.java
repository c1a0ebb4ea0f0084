/*
 * Checks that launching the app refreshes premium state against both the server and the store,
 * with PaidStore installed as the static store answers and the account signed in before each test.
 * In the first test the server already has a premium month but no token, and the store holds a
 * bought purchase; the launch must store level and end date and upload the token. In the second
 * test the store holds a pending purchase and a bought one, and only the bought twelve-month
 * purchase may reach the server. tearDown resets the static answers to unpaid.
 */
package com.albetor.somtodo.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.ui.phone.SplashActivity;
import com.albetor.somtodo.util.PrefUtils;
import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

import cloudserver.CloudServer;

/**
 * J37, premium refresh at start (SplashActivity → BackgroundUtils.refreshPremiumInfo(.., true) →
 * SomApi.premium → BillingUtils.chkPremium) against what the store holds (test store).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumRefreshTest {

    private CloudServer server;
    private Application app;
    /**
     * JUnit creates a new instance for each test, so owned and asked start empty every time.
     */
    private final PremiumSteps.PaidStore store = new PremiumSteps.PaidStore();

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer("mia:pw1234");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        // Installed before sign-in, so the store is already in place for anything the app asks
        // from that point on.
        BillingClient.storeAnswers = store;
        PremiumSteps.signIn("mia", "pw1234");
    }

    @After
    public void tearDown() {
        BillingClient.storeAnswers = BillingClient.UNPAID;
        server.stop();
    }

    private void startApp() {
        // The package's launcher intent makes the start go through the app's entry activity, as a
        // tap on its icon would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("screen: " + AppDriver.launch(launcher).getClass().getSimpleName());
    }

    @Test
    public void startStoresLevelAndEndDateAndUploadsTheMissingToken() throws Exception {
        String endDate = PremiumSteps.payOnServerWithoutToken(app);
        // The store holds a purchased month (state 0) whose token the server lacks.
        store.owned.add(PremiumSteps.purchase("albetor.todo.premium.1.android", "held-1", 0));

        startApp();
        // Two waits in order: first the subscription query, then the token appearing on the
        // server.
        AppDriver.await(() -> store.asked.contains("query subs"));
        AppDriver.await(() -> serverHasToken());

        assertEquals(3, PrefUtils.getUserLevel(app));
        assertEquals(endDate, PrefUtils.getPremiumEndDate(app));
        assertEquals(endDate, PremiumSteps.serverPremium(app).getEndDate());
    }

    @Test
    public void startResendsAPurchaseTheServerLacksButNotAPendingOne() throws Exception {
        // A pending month and a purchased twelve months; only the purchased one should count, so
        // the end date lies twelve months ahead.
        store.owned.add(PremiumSteps.purchase("albetor.todo.premium.1.android", "pending-1", 4));
        store.owned.add(PremiumSteps.purchase("albetor.todo.premium.12.android", "held-12", 0));

        startApp();
        // Both null and an empty string mean the end date has not been set yet.
        AppDriver.await(() -> PrefUtils.getPremiumEndDate(app) != null && !PrefUtils.getPremiumEndDate(app).isEmpty());

        String endDate = LocalDate.now().plusMonths(12).toString();
        assertEquals(endDate, PrefUtils.getPremiumEndDate(app));
        Premium server = PremiumSteps.serverPremium(app);
        assertTrue(server.isPremium());
        assertEquals(endDate, server.getEndDate());
        assertTrue(server.isExistToken());
    }

    /**
     * Turns an IOException into an AssertionError, so a failed server call fails the test and the
     * caller handles no checked exception.
     */
    private boolean serverHasToken() {
        try {
            return PremiumSteps.serverPremium(app).isExistToken();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
