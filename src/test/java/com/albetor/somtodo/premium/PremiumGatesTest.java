/*
 * Checks the features that depend on premium membership on their real screens, first with a
 * signed-in free account and then after the server marks that account premium. The main test seeds
 * a folder and two done to-dos through the content provider. While the account is free, clearing
 * done to-dos and choosing a lock row open PremiumActivity with a from extra naming the screen,
 * and the ad bar fills. After a payment made directly on the server and a premium refresh, the ad
 * is gone, clearing deletes only the home list's done to-do, and the lock row stays checked. The
 * second test pins where Utils.isPremiumMember starts answering false relative to the stored end
 * date.
 */
package com.albetor.somtodo.premium;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.phone.LockSettingActivity;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import cloudserver.CloudServer;

/** J10 and the other premium gates of jobs.md §5, on their screens, before and after the account turns premium. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumGatesTest {

    /**
     * Only the first test starts a server, so stopServer checks for null.
     */
    private CloudServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void clearDoneFolderLockAndAdsFollowPremiumMembership() throws Exception {
        server = AppDriver.startServer("mia:pw1234");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        ContentValues folder = new ContentValues();
        folder.put(SomTodo.Folders.TITLE, "Work");
        // One done to-do goes into the new folder and one into folder 0, the home list, so the
        // later clear can be shown to leave the folder's to-do alone.
        long work = ContentUris.parseId(app.getContentResolver().insert(SomTodo.Folders.CONTENT_URI, folder));
        ContentValues filed = new ContentValues();
        filed.put(SomTodo.Todos.CONTENT, "Filed task");
        filed.put(SomTodo.Todos.IS_DONE, 1);
        Uri filedUri = app.getContentResolver().insert(SomTodo.Todos.getContentUri(work), filed);
        ContentValues done = new ContentValues();
        done.put(SomTodo.Todos.CONTENT, "Old task");
        done.put(SomTodo.Todos.IS_DONE, 1);
        Uri doneUri = app.getContentResolver().insert(SomTodo.Todos.getContentUri(0), done);
        PremiumSteps.signIn("mia", "pw1234");

        FragmentActivity main = openMainList(app);
        ViewGroup ad = adOf(main);
        // The ad bar fills asynchronously; waiting for a child keeps the visibility check from
        // racing it.
        AppDriver.await(() -> ad.getChildCount() > 0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        clearDone(main);
        // For a free account, clearing done to-dos starts the upsell instead of asking for
        // confirmation.
        Intent upsell = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), upsell.getComponent().getClassName());
        assertEquals("TodoList_Page", upsell.getStringExtra("from"));

        Activity lock = openLockSetting(app);
        ListView rows = lock.findViewById(android.R.id.list);
        // Tapping row 1 and confirming its dialog leads to the upsell for a free account.
        rows.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        upsell = shadowOf(lock).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), upsell.getComponent().getClassName());
        assertEquals("LockSetting_Page", upsell.getStringExtra("from"));
        // The gate must also leave the row unchecked, not just open the upsell.
        assertFalse(rows.isItemChecked(1));

        // The account turns premium on the server; the app learns it from its premium refresh.
        String endDate = PremiumSteps.payOnServerWithoutToken(app);
        // Waiting until the stored end date equals the server's proves the refresh has finished.
        BackgroundUtils.refreshPremiumInfo(main);
        AppDriver.await(() -> endDate.equals(PrefUtils.getPremiumEndDate(app)));
        assertTrue(Utils.isPremiumMember(app));

        // The main list is launched again after the refresh; this new instance hides its ad bar
        // and has no ad children.
        main = openMainList(app);
        ViewGroup premiumAd = adOf(main);
        assertEquals(View.GONE, premiumAd.getVisibility());
        assertEquals(0, premiumAd.getChildCount());
        clearDone(main);
        // For a premium account, clearing starts nothing and shows the confirmation dialog in
        // place.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(app.getString(R.string.done_tasks_clear_dialog_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Clearing the home list's done to-dos (never synced, so deleted) leaves those of other folders.
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // statusOf gives null once the row is gone, so null proves the home to-do was deleted; the
        // filed to-do keeps status A.
        assertNull(statusOf(app, doneUri));
        assertEquals("A", statusOf(app, filedUri));

        lock = openLockSetting(app);
        rows = lock.findViewById(android.R.id.list);
        // performItemClick is given the row, position and id as the list's own click would pass
        // them; for premium the row becomes checked and nothing is started.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertTrue(rows.isItemChecked(1));
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    /**
     * Reads the STATUS column of one to-do; null when the query finds no row, as after a deletion.
     */
    private static String statusOf(Application app, Uri todo) {
        try (Cursor c = app.getContentResolver().query(todo, new String[] {SomTodo.Todos.STATUS}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Opens the home list, folder 0, through a VIEW intent on its content URI.
     */
    private static FragmentActivity openMainList(Application app) {
        FragmentActivity main = (FragmentActivity) AppDriver.launch(new Intent(Intent.ACTION_VIEW, SomTodo.Todos.getContentUri(0)));
        System.out.println("screen: " + main.getClass().getSimpleName());
        return main;
    }

    private static ViewGroup adOf(FragmentActivity main) {
        // The ad bar lives in the list fragment's view, so it is looked up there and not in the
        // activity's window.
        return listView(main).findViewById(R.id.layout_label_ad);
    }

    private static View listView(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** The bottom bar's Edit item, then the clear-done button that edit mode shows. */
    private static void clearDone(FragmentActivity main) {
        // Toolbar items are told apart by the text of their tv child; every item whose label
        // equals Edit is clicked.
        ViewGroup toolbar = listView(main).findViewById(R.id.toolbar);
        String edit = main.getString(R.string.bottom_edit);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View item = toolbar.getChildAt(i);
            if (edit.equals(((TextView) item.findViewById(R.id.tv)).getText().toString())) {
                item.performClick();
            }
        }
        View clear = listView(main).findViewById(R.id.done_tasks_clear_button);
        // Fails at once if edit mode did not show the clear button.
        assertTrue(clear.isShown());
        clear.performClick();
    }

    private static Activity openLockSetting(Application app) {
        Activity lock = AppDriver.launch(new Intent(app, LockSettingActivity.class).putExtra("lock_password", "1234"));
        System.out.println("screen: " + lock.getClass().getSimpleName());
        return lock;
    }

    @Test
    public void isPremiumMemberEndsAtTheStartOfTheEndDate() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse("never premium", Utils.isPremiumMember(app));
        PrefUtils.putPremiumEndDate(app, "");
        assertFalse("cleared by a restore", Utils.isPremiumMember(app));
        PrefUtils.putPremiumEndDate(app, LocalDate.now().minusDays(1).toString());
        assertFalse("ended yesterday", Utils.isPremiumMember(app));
        PrefUtils.putPremiumEndDate(app, LocalDate.now().toString());
        assertFalse("the end day itself", Utils.isPremiumMember(app));
        PrefUtils.putPremiumEndDate(app, LocalDate.now().plusDays(1).toString());
        assertTrue("ends tomorrow", Utils.isPremiumMember(app));
    }
}
