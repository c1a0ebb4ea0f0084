/*
 * Tests the app's two widget providers with Robolectric. Each widget is placed the way a launcher
 * would place it: addWidget binds an id and opens the configure screen, choose picks a folder
 * there, and the test then reads and clicks the views that the shadow AppWidgetManager holds for
 * that id. Folders and to-dos are written straight through the ContentResolver. AppDriver.idle
 * runs after each click or write, so the providers' redraws are finished before anything is
 * checked. Every id bound by addWidget is recorded in placed. After each test those widgets are
 * deleted, and the server started before the test is stopped.
 */
package com.albetor.somtodo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.appwidget.HoneycombTodoListWidgetProvider;
import com.albetor.somtodo.appwidget.TodoListWidgetProvider;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.phone.LockActivity;
import com.albetor.somtodo.ui.phone.TodoDetailsActivity;
import com.albetor.somtodo.ui.phone.TodoEditActivity;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.ui.lock.LockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloudserver.CloudServer;

/**
 * J38 paged widget, J39 list widget, J40 choosing a widget's folder, and the paging rule at the
 * list's end. Widgets are placed as a launcher does: from the provider's manifest XML, through
 * its configure screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The Android resource namespace. getAttributeValue needs it to read android:-prefixed
     * attributes from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * JUnit makes a new test instance for each test, so this shadow and the placed map are fresh
     * every time.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Maps each widget id that addWidget binds to its provider component, so removeWidgets can
     * send the delete broadcast to the provider that owns that id.
     */
    private final Map<Integer, ComponentName> placed = new HashMap<>();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void removeWidgets() {
        // The providers keep an observer per widget id in static maps; remove the widgets as the
        // launcher would, so the next test's widget ids start clean.
        for (Map.Entry<Integer, ComponentName> widget : placed.entrySet()) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setComponent(widget.getValue())
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getKey()));
        }
        // Idling first lets the providers handle the delete broadcasts before the server is
        // stopped.
        AppDriver.idle();
        server.stop();
    }

    @Test
    public void pagedWidgetPagesActsOnRowsOpensFolderAndAddAndIsRedrawn() throws Exception {
        long work = folder("Work");
        // The array has nine slots so that tasks[i] holds "task i". Slot 0 is unused.
        long[] tasks = new long[9];
        for (int i = 1; i <= 8; i++) {
            tasks[i] = todo(work, "task " + i);
        }
        Activity configure = addWidget(TodoListWidgetProvider.class);
        int id = widgetId(configure);
        choose(configure, work);

        View widget = widgets.getViewFor(id);
        assertEquals("Work", text(widget, R.id.folder_title_text));
        // Rows run newest first, six to a page. The eight tasks give a first page of task 8 to
        // task 3 and a second page of task 2 and task 1. The previous button is disabled on the
        // first page.
        assertEquals(Arrays.asList("task 8", "task 7", "task 6", "task 5", "task 4", "task 3"), rows(widget));
        assertFalse(widget.findViewById(R.id.prev_button).isEnabled());
        click(widget, R.id.next_button);
        assertEquals(Arrays.asList("task 2", "task 1"), rows(widgets.getViewFor(id)));
        click(widgets.getViewFor(id), R.id.prev_button);
        assertEquals("task 8", rows(widgets.getViewFor(id)).get(0));

        // Done and star on the first row; the widget is redrawn from the changed data.
        row(widgets.getViewFor(id), 0).findViewById(R.id.done_check).performClick();
        AppDriver.idle();
        // The first row was task 8, so its is_done column is now set. The next assert shows that a
        // done to-do leaves the widget and task 7 moves up.
        assertEquals(1, column(work, tasks[8], "is_done"));
        assertEquals("task 7", rows(widgets.getViewFor(id)).get(0));
        row(widgets.getViewFor(id), 0).findViewById(R.id.favorite_check).performClick();
        AppDriver.idle();
        assertEquals(1, column(work, tasks[7], "is_favorite"));
        // No click is made here. Inserting into the folder alone is enough for the widget to
        // redraw with the new to-do on top.
        todo(work, "task 9");
        AppDriver.idle();
        assertEquals("task 9", rows(widgets.getViewFor(id)).get(0));

        // Clearing first means getNextStartedActivity returns the activity started by this click
        // and not an earlier one.
        shadowOf(app).clearNextStartedActivities();
        click(widgets.getViewFor(id), R.id.folder_title_text);
        Activity folder = AppDriver.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(TodoListActivity.class, folder.getClass());
        assertEquals(SomTodo.Todos.getContentUri(work), folder.getIntent().getData());
        // The add button opens the edit screen with ACTION_INSERT on the folder's to-do URI, so
        // the new to-do is created in that folder.
        click(widgets.getViewFor(id), R.id.add_button);
        Activity add = AppDriver.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(TodoEditActivity.class, add.getClass());
        assertEquals(Intent.ACTION_INSERT, add.getIntent().getAction());
        assertEquals(SomTodo.Todos.getContentUri(work), add.getIntent().getData());
    }

    @Test
    public void listWidgetRowsFollowProviderAndRowClickOpensTodo() throws Exception {
        // Robolectric's manager ignores notifyAppWidgetViewDataChanged; recreating the views on
        // each update makes its list read the rows again, as the launcher's list would.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        long work = folder("Work");
        long milk = todo(work, "buy milk");
        todo(work, "call mom");
        // "old one" is marked done below. The list widget must leave it out, just as the paged
        // widget does.
        long old = todo(work, "old one");
        ContentValues done = new ContentValues();
        done.put("is_done", 1);
        cr.update(ContentUris.withAppendedId(SomTodo.Todos.getContentUri(work), old), done, null, null);
        Activity configure = addWidget(HoneycombTodoListWidgetProvider.class);
        int id = widgetId(configure);
        choose(configure, work);

        assertEquals("Work", text(widgets.getViewFor(id), R.id.folder_title_text));
        // Rows run newest first, and the done to-do is missing.
        assertEquals(Arrays.asList("call mom", "buy milk"), listRows(widgets.getViewFor(id)));
        todo(work, "water plants");
        AppDriver.idle();
        assertEquals(Arrays.asList("water plants", "call mom", "buy milk"), listRows(widgets.getViewFor(id)));

        shadowOf(app).clearNextStartedActivities();
        // After "water plants" is added, position 2 is "buy milk". The click goes first as a
        // broadcast to the provider, and only then is the details screen started.
        clickListRow(widgets.getViewFor(id), 2);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The click broadcast is the last intent sent, so it is read from the end of the list.
        Intent click = sent.get(sent.size() - 1);
        assertEquals(new ComponentName(app, HoneycombTodoListWidgetProvider.class), click.getComponent());
        assertEquals(HoneycombTodoListWidgetProvider.ACTION_ITEM_CLICK, click.getAction());
        Activity details = AppDriver.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(TodoDetailsActivity.class, details.getClass());
        assertEquals(ContentUris.withAppendedId(SomTodo.Todos.getContentUri(work), milk), details.getIntent().getData());
        assertEquals("buy milk", ((EditText) details.findViewById(R.id.todo_edit)).getText().toString());
    }

    @Test
    public void configureStoresHomeOrFolderAndLockedFolderAsksPinFirst() throws Exception {
        long diary = folder("Diary");
        ContentValues lock = new ContentValues();
        lock.put("lock", 1);
        // Sets the lock flag on the folder and a PIN, so choosing this folder must pass the lock
        // screen first.
        cr.update(ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, diary), lock, null, null);
        LockUtils.setFolderLock(app, "1234");

        Activity home = addWidget(TodoListWidgetProvider.class);
        int homeId = widgetId(home);
        // Folder id 0 is the HOME row on the configure screen.
        choose(home, 0);
        assertEquals(0L, storedFolder(homeId));
        assertResultOk(home, homeId);
        assertEquals("HOME", text(widgets.getViewFor(homeId), R.id.folder_title_text));

        Activity locked = addWidget(HoneycombTodoListWidgetProvider.class);
        int lockedId = widgetId(locked);
        choose(locked, diary);
        ShadowActivity.IntentForResult unlock = shadowOf(locked).getNextStartedActivityForResult();
        // While the lock screen is still open, nothing is stored for this widget, so storedFolder
        // returns its default of -1.
        assertEquals(-1L, storedFolder(lockedId));
        Activity pin = AppDriver.launch(new Intent(unlock.intent));
        assertEquals(LockActivity.class, pin.getClass());
        // Each button is looked up by its resource name. The four presses must make up the PIN set
        // above for the lock screen to finish.
        for (String button : new String[] {"ibtn0", "ibtn1", "ibtn2", "ibtn3"}) {
            pin.findViewById(pin.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
        }
        // Advancing the main looper runs work the lock screen has posted with a delay, before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(pin.isFinishing());
        // Hands the lock screen's result back to the configure screen, as the system would. Only
        // then does the chosen folder get stored.
        shadowOf(locked).receiveResult(unlock.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertEquals(diary, storedFolder(lockedId));
        assertResultOk(locked, lockedId);
        assertEquals("Diary", text(widgets.getViewFor(lockedId), R.id.folder_title_text));
    }

    @Test
    public void pagingStopsAtTheListEnd() throws Exception {
        long full = folder("Twelve");
        for (int i = 1; i <= 12; i++) {
            todo(full, "task " + i);
        }
        // This done to-do must not count toward the pages. Without that rule, thirteen rows would
        // open a third page.
        long closed = todo(full, "closed");
        ContentValues done = new ContentValues();
        done.put("is_done", 1);
        cr.update(ContentUris.withAppendedId(SomTodo.Todos.getContentUri(full), closed), done, null, null);
        Activity configure = addWidget(TodoListWidgetProvider.class);
        int id = widgetId(configure);
        choose(configure, full);

        // Twelve open to-dos are two full pages: the second is the last.
        click(widgets.getViewFor(id), R.id.next_button);
        View widget = widgets.getViewFor(id);
        assertEquals(6, rows(widget).size());
        // The second page is full but last: six rows, next disabled, previous enabled.
        assertFalse(widget.findViewById(R.id.next_button).isEnabled());
        assertTrue(widget.findViewById(R.id.prev_button).isEnabled());

        // A thirteenth opens a third page holding one row.
        todo(full, "task 13");
        AppDriver.idle();
        // With thirteen open to-dos, page one holds task 13 to task 8, page two task 7 to task 2,
        // and page three task 1 alone.
        click(widgets.getViewFor(id), R.id.next_button);
        assertTrue(widgets.getViewFor(id).findViewById(R.id.next_button).isEnabled());
        click(widgets.getViewFor(id), R.id.next_button);
        widget = widgets.getViewFor(id);
        assertEquals(Arrays.asList("task 1"), rows(widget));
        assertFalse(widget.findViewById(R.id.next_button).isEnabled());

        // An empty folder shows the empty row and no next page.
        long empty = folder("Empty");
        configure = addWidget(TodoListWidgetProvider.class);
        int emptyId = widgetId(configure);
        choose(configure, empty);
        widget = widgets.getViewFor(emptyId);
        // The empty row has no content_text view, so rows skips it and returns an empty list. That
        // row is read directly below as the list's first child.
        assertEquals(0, rows(widget).size());
        assertEquals("No to-dos", ((TextView) ((ViewGroup) widget.findViewById(R.id.todo_list)).getChildAt(0)).getText().toString());
        assertFalse(widget.findViewById(R.id.next_button).isEnabled());
        assertFalse(widget.findViewById(R.id.prev_button).isEnabled());
    }

    @Test
    public void twoPagedWidgetsEachMarkTheirOwnRows() throws Exception {
        long work = folder("Work");
        long shop = folder("Shop");
        long report = todo(work, "report");
        long milk = todo(shop, "milk");
        // Both widgets use the same provider class. The asserts below check that clicks on the
        // first widget change only its own folder's to-do.
        Activity first = addWidget(TodoListWidgetProvider.class);
        choose(first, work);
        choose(addWidget(TodoListWidgetProvider.class), shop);

        row(widgets.getViewFor(widgetId(first)), 0).findViewById(R.id.favorite_check).performClick();
        AppDriver.idle();
        assertEquals(1, column(work, report, "is_favorite"));
        assertEquals(0, column(shop, milk, "is_favorite"));
        row(widgets.getViewFor(widgetId(first)), 0).findViewById(R.id.done_check).performClick();
        AppDriver.idle();
        assertEquals(1, column(work, report, "is_done"));
        assertEquals(0, column(shop, milk, "is_done"));
    }

    /** Places a widget as a launcher does: reads the provider's XML, binds an id, opens its configure screen. */
    private Activity addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        // The provider's receiver meta-data holds the resource id of its appwidget-provider XML.
        int xmlId = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser xml = app.getResources().getXml(xmlId);
        // Skips the document start and any leading events until the first start tag, which is the
        // root <appwidget-provider> element.
        while (xml.next() != XmlPullParser.START_TAG) {
            // skip to <appwidget-provider>
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        // The configure attribute holds an activity class name, which becomes the component
        // launched below.
        info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        // The shadow inflates initialLayout for the new id. addBoundWidget then registers the
        // info, so getAppWidgetInfo works for that id.
        int id = widgets.createWidget(provider, info.initialLayout);
        widgets.addBoundWidget(id, info);
        placed.put(id, component);
        // The configure screen gets the widget id in EXTRA_APPWIDGET_ID, the same way a launcher
        // sends it.
        return AppDriver.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private static int widgetId(Activity configure) {
        // Reads back the id that addWidget put in the configure intent. If that extra is missing,
        // it returns 0.
        return configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /** Clicks the configure screen's row of the folder (0 is HOME). */
    private static void choose(Activity configure, long folderId) {
        ListView list = configure.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // In this list, item ids are folder ids, so the row is found by id and not by title.
            if (list.getItemIdAtPosition(i) == folderId) {
                // getChildAt counts only visible children, so the position is offset by the first
                // visible position.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, folderId);
                AppDriver.idle();
                return;
            }
        }
        // Fails the test when the configure list has no row for the folder.
        throw new AssertionError("no row for folder " + folderId);
    }

    private static void assertResultOk(Activity configure, int id) {
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The configure screen must hand back the same widget id, or the launcher would not keep
        // the widget.
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private long storedFolder(int id) {
        // Reads the folder the configure screen stored, under a key built from the widget id.
        // Returns -1 when nothing is stored.
        return app.getSharedPreferences("widget_preference", 0).getLong("appWidgetId_" + id + "_folderId", -1);
    }

    private static void click(View widget, int viewId) {
        widget.findViewById(viewId).performClick();
        AppDriver.idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(View widget, int index) {
        return ((ViewGroup) widget.findViewById(R.id.todo_list)).getChildAt(index);
    }

    /** The paged widget's shown rows. */
    private static List<String> rows(View widget) {
        ViewGroup list = widget.findViewById(R.id.todo_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only visible rows with a content_text view are counted, so hidden slots and the
            // empty row are skipped.
            if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.content_text) != null) {
                rows.add(text(row, R.id.content_text));
            }
        }
        return rows;
    }

    /** The list widget's rows, read through its RemoteViewsService as the launcher would. */
    private static List<String> listRows(View widget) {
        ListView list = widget.findViewById(R.id.todo_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built by the adapter with no recycled view, so the text comes from a
            // freshly filled row.
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.content_text));
        }
        return rows;
    }

    /**
     * Lays the list widget out and clicks a row. The launcher's list adapter marks each row as a
     * collection item, which is what routes its fill-in intent through the list's template.
     */
    private static void clickListRow(View widget, int position) {
        // Measuring and laying out the widget makes the ListView create its child views. Without
        // this, getChildAt below finds no row to click.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 1080, 1920);
        ListView list = widget.findViewById(R.id.todo_list);
        RemoteViews item = (RemoteViews) list.getItemAtPosition(position);
        // The flag is added to the row's RemoteViews, which are then applied again to the row
        // view. This is what sends the row's click through the list's template.
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        item.reapply(widget.getContext(), row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    private long folder(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // The id of the new folder is taken from the URI that insert returns.
        return ContentUris.parseId(cr.insert(SomTodo.Folders.CONTENT_URI, values));
    }

    private long todo(long folderId, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        return ContentUris.parseId(cr.insert(SomTodo.Todos.getContentUri(folderId), values));
    }

    private int column(long folderId, long id, String column) {
        Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
        // The cursor is closed after reading. The assert fails if the to-do is not found in that
        // folder.
        try (Cursor c = cr.query(uri, new String[] {column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }
}
