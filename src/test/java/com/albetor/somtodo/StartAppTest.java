/*
 * Walks the launcher path end to end and checks one permission rule, both against the local cloud
 * server, with native graphics so the screenshot holds real pixels. The first test follows each
 * started intent in turn: splash, permission screen, a grant returned to the splash as a cancelled
 * result, the looper moved past the chooser's delay, the skip button, then the main list on folder
 * 0. The second drives PermissionUtils through its return from the settings screen and reads the
 * granted and denied lists its listener gets. Each test assigns the server field first, because
 * stopServer stops it after every test.
 */
package com.albetor.somtodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.phone.PermissionRequestActivity;
import com.albetor.somtodo.ui.phone.SplashActivity;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.util.permission.PermissionPref;
import com.albetor.somtodo.util.permission.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloudserver.CloudServer;

/**
 * J1, the start: the launcher as a phone starts it, through the permission screen and the
 * sign-in chooser (skipped, as a new user may) to the main list. README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    private CloudServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherReachesMainListShowingHome() throws Exception {
        // No accounts are added; the server binds a free port and the app's API base properties
        // point at it, so every call in the test reaches it.
        server = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast checks that the launcher intent resolves to the splash; any other activity
        // would throw ClassCastException here.
        SplashActivity splash = (SplashActivity) AppDriver.launch(launcher);
        System.out.println("screen: " + splash.getClass().getSimpleName());

        // follow consumes the splash's next started intent and launches the activity it resolves
        // to.
        Activity permission = AppDriver.follow(splash);
        assertEquals(PermissionRequestActivity.class, permission.getClass());
        System.out.println("screen: " + permission.getClass().getSimpleName());
        permission.findViewById(R.id.frame_permission_bt_container).performClick();
        // The grant is made on the application shadow after the click, so permission checks from
        // here on pass; the splash then gets a cancelled result with no data intent.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        shadowOf(splash).receiveResult(new Intent(splash, PermissionRequestActivity.class), Activity.RESULT_CANCELED, null);

        // The clock moves 600 ms, past the 500 ms after which the splash shows its chooser; idle
        // then runs the posted fragment work so findFragmentByTag can see it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppDriver.idle();
        androidx.fragment.app.Fragment chooser = ((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("tag_multi");
        assertNotNull("sign-in chooser", chooser);
        System.out.println("screen: " + chooser.getClass().getSimpleName());
        chooser.getView().findViewById(R.id.skip).performClick();

        // Skip makes the splash start the main list, which follow picks up from the splash's
        // started intents.
        TodoListActivity main = (TodoListActivity) AppDriver.follow(splash);
        AppDriver.idle();
        System.out.println("screen: " + main.getClass().getSimpleName() + " " + main.getIntent().getData());
        assertEquals(SomTodo.Todos.getContentUri(0), main.getIntent().getData());
        // isShown is true only if the list and all its ancestors are visible and attached to a
        // window.
        assertTrue(main.findViewById(android.R.id.list).isShown());
        // Writes target/screenshots/main_list.png from the decor view and prints its path.
        System.out.println("picture: " + AppDriver.screenshot(main, "main_list").getAbsolutePath());
    }

    /** Back from the app's settings screen after a lasting denial, each permission is reported as it now stands. */
    @Test
    public void settingsReturnReportsGrantedAndDeniedInTheirPlaces() throws Exception {
        server = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        String[] both = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
        // With both permissions marked in PermissionPref, the request below shows an AlertDialog
        // whose positive button starts an activity for result.
        PermissionPref.getInstance(app).setRationaleMessages(both, true);
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        PermissionUtils permissions = new PermissionUtils(screen);
        List<List<String>> result = new ArrayList<>();
        // The listener adds granted first and denied second, so result.get(0) and result.get(1)
        // hold them in that order.
        permissions.setPermissionListener((granted, denied) -> {
            result.add(granted);
            result.add(denied);
        });
        permissions.requestPermissions(both);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Only one of the two is granted in between, as if the user had enabled it on the settings
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The request code is taken from the activity the positive button started, so
        // onActivityResult treats this as the return from it; the code is cancelled with no data,
        // so the lists can only come from each permission's current state.
        permissions.onActivityResult(shadowOf(screen).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), result.get(0));
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), result.get(1));
    }
}
