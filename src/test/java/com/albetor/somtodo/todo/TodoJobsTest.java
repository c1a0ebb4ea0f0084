package com.albetor.somtodo.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo.Folders;
import com.albetor.somtodo.database.SomTodo.Todos;
import com.albetor.somtodo.ui.phone.FolderEditActivity;
import com.albetor.somtodo.ui.phone.LockActivity;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.ui.phone.SearchActivity;
import com.albetor.somtodo.ui.phone.TodoDetailsActivity;
import com.albetor.somtodo.ui.phone.TodoEditActivity;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.ui.widget.FolderListItemView;
import com.albetor.somtodo.ui.widget.TodoListItemView;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.lock.LockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;
import prirofen.widget.SortableListView;

/**
 * J4-J16: the to-do, folder, search and share jobs, each run from its screen as a new user meets
 * it (the sample folders and to-dos of a new database), through the provider and back onto the
 * screen. Rows are read as the list shows them: "#" for a section header, "Title n" for a folder
 * with n open to-dos, the text for a to-do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class TodoJobsTest {

    /**
     * The resolver of the Robolectric application, so the tests read and write through the same
     * provider the screens use.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private CloudServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server, which stop() shuts down after it.
        server = AppDriver.startServer();
        // Granted before any screen starts so no permission request interrupts the flows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The method's own qualifiers give a 360dp tall screen, too short for the eight home rows, so
     * scrolling changes which section header is pinned.
     */
    @Test
    @Config(qualifiers = "w360dp-h360dp")
    public void j4BrowseHomeAndFolderWithCountsAndPinnedHeader() throws Exception {
        // Folder id 0 is HOME: folders first, then open to-dos, then done to-dos, each under a "#"
        // section header.
        TodoListActivity home = openList(0);
        SortableListView list = list(home);
        assertEquals(Arrays.asList("#", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a run", "#", "Read a book"),
                allRows(list));
        assertEquals("HOME", home.getTitle().toString());

        // The pinned header shows the section of the first row on screen as the list scrolls.
        list.setSelection(0);
        settle();
        assertPinned(list, R.drawable.folder_section);
        // Selecting the last position scrolls to the end; where the first visible row lands
        // depends on row heights, so the check only asks that the folder section has scrolled
        // away.
        list.setSelection(list.getCount() - 1);
        settle();
        int first = list.getFirstVisiblePosition();
        assertTrue("scrolled to " + first, first >= 4);
        // Positions 4 and 5 are the open section's header and row, and 6 and 7 the done section's,
        // so a first visible position below 6 means the to-do header is pinned.
        assertPinned(list, first < 6 ? R.drawable.todo_section : R.drawable.done_section);

        // Scrolls back to the top so the Work row is laid out again; row and clickRow only find
        // children currently on screen.
        list.setSelection(0);
        settle();
        clickRow(list, "Work 3");
        // follow returns the activity that home started, here the Work folder's own list.
        TodoListActivity work = (TodoListActivity) AppDriver.follow(home);
        assertEquals(Arrays.asList("#", "Send the weekly report", "Prepare the meeting", "Reply to emails",
                "#", "Update the schedule", "Book a meeting room"), allRows(list(work)));
        assertEquals("Work", work.getTitle().toString());

        // Completing one in the folder lowers the folder's count on the main list.
        list(work).setSelection(0);
        // Settles after scrolling the folder list back to the top so the Reply to emails row is
        // laid out before its checkbox is clicked.
        settle();
        ((CheckBox) row(list(work), "Reply to emails").findViewById(R.id.done)).performClick();
        // Waits until the completed to-do has left the open section; the size check keeps subList
        // from throwing while the list has fewer than four children.
        await(() -> rows(list(work)).size() > 3 && rows(list(work)).subList(0, 4).equals(Arrays.asList("#", "Send the weekly report",
                "Prepare the meeting", "#")));
        assertEquals(Arrays.asList("#", "Send the weekly report", "Prepare the meeting",
                "#", "Reply to emails", "Update the schedule", "Book a meeting room"), allRows(list(work)));
        // The home list reloads from the provider on its own, so its Work count drops from 3 to 2
        // without any action on home.
        await(() -> rows(list).contains("Work 2"));
        assertEquals(Arrays.asList("#", "Work 2", "Shopping 0", "Ideas 4", "#", "Go for a run",
                "#", "Read a book"), allRows(list));
    }

    @Test
    public void j5AddTodoFromEmptyRowAndAddButtonButNotEmptyText() {
        TodoListActivity home = openList(0);
        clickRow(list(home), "Shopping 0");
        TodoListActivity shopping = (TodoListActivity) AppDriver.follow(home);
        View empty = shopping.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(android.R.id.empty);
        // Shopping has no open to-dos, so the list shows its empty view, which doubles as the
        // first add row.
        await(empty::isShown);

        empty.performClick();
        TodoEditActivity edit = (TodoEditActivity) AppDriver.follow(shopping);
        // Tapping the empty row starts the editor in insert mode on Shopping's URI.
        assertEquals(Intent.ACTION_INSERT, edit.getIntent().getAction());
        ((EditText) edit.findViewById(R.id.todo_edit)).setText("Buy milk");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // Once a row exists, the empty view is hidden.
        waitRows(list(shopping), "#", "Buy milk");
        assertFalse(empty.isShown());

        // Once the list has rows, the add button takes the next one, saved from the keyboard's done key.
        shopping.findViewById(R.id.add_todo_button).performClick();
        edit = (TodoEditActivity) AppDriver.follow(shopping);
        EditText text = edit.findViewById(R.id.todo_edit);
        text.setText("Buy bread");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(edit.isFinishing());
        // The newest to-do is listed first, so Buy bread sits above Buy milk.
        waitRows(list(shopping), "#", "Buy bread", "Buy milk");

        // An editor saved with empty text still finishes but inserts nothing: Shopping (folder 2)
        // keeps its two to-dos.
        shopping.findViewById(R.id.add_todo_button).performClick();
        edit = (TodoEditActivity) AppDriver.follow(shopping);
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        settle();
        // Counted through the provider after a settle, since there is no new row on screen to wait
        // for.
        assertEquals(2, count(Todos.getContentUri(2), null));

        // HOME shows folders, so it has no empty row: its add button adds there.
        home.findViewById(R.id.add_todo_button).performClick();
        edit = (TodoEditActivity) AppDriver.follow(home);
        ((EditText) edit.findViewById(R.id.todo_edit)).setText("Call mom");
        edit.findViewById(R.id.save).performClick();
        // The new to-do goes to the top of HOME's open section, and Shopping's count now reads 2.
        waitRows(list(home), "#", "Work 3", "Shopping 2", "Ideas 4", "#", "Call mom", "Go for a run", "#", "Read a book");
    }

    @Test
    public void j6QuickEditTodoText() {
        TodoListActivity home = openList(0);
        // Edit mode shows each row's edit button; a tap on the row itself would check it instead.
        clickBar(home, R.string.bottom_edit);
        View row = row(list(home), "Go for a run");
        assertTrue(row.findViewById(R.id.edit_button).isShown());
        row.findViewById(R.id.edit_button).performClick();

        TodoEditActivity edit = (TodoEditActivity) AppDriver.follow(home);
        EditText text = edit.findViewById(R.id.todo_edit);
        assertEquals("Go for a run", text.getText().toString());
        text.setText("Go for a long run");
        edit.findViewById(R.id.save).performClick();

        assertTrue(edit.isFinishing());
        // Reads the row back through the editor's own data URI, which points at the to-do it
        // edited.
        try (Cursor c = cr.query(edit.getIntent().getData(), new String[] {"content", "status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Go for a long run", c.getString(0));
            assertEquals("U", c.getString(1));
        }
        // The list reloads with the new text in the same place.
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a long run", "#", "Read a book");
    }

    @Test
    public void j7DetailsSaveDueReminderMemoStarThenShareAndDelete() {
        // Choosing a sound plays it; Robolectric's player is told that each bell exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        TodoListActivity home = openList(0);
        clickRow(list(home), "Go for a run");
        TodoDetailsActivity details = (TodoDetailsActivity) AppDriver.follow(home);
        View v = details.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        EditText todo = v.findViewById(R.id.todo_edit);
        // The details fragment fills the field after loading the to-do, so reading it before that
        // would see an empty field.
        await(() -> todo.length() > 0);
        assertEquals("Go for a run", todo.getText().toString());
        CheckBox star = v.findViewById(R.id.favorite_check);
        // Go for a run starts starred in the sample data, so the click below unstars it, and
        // is_favorite is later read as 0.
        assertTrue(star.isChecked());
        // The due-time controls stay hidden until the expire checkbox is ticked.
        assertFalse(v.findViewById(R.id.expire_time_container).isShown());

        todo.setText("Go for a long run");
        star.performClick();
        v.findViewById(R.id.expire_time_check).performClick();
        v.findViewById(R.id.date_picker_button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 9:30 on 15 January 2030 in the local zone; the check below rebuilds the same
        // moment with GregorianCalendar and divides by 1000, since the provider stores seconds.
        date.updateDate(2030, Calendar.JANUARY, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        v.findViewById(R.id.time_picker_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        v.findViewById(R.id.notification_check).performClick();
        ((Spinner) v.findViewById(R.id.notification_time_spinner)).setSelection(2);
        ((Spinner) v.findViewById(R.id.notification_repeat_spinner)).setSelection(3);
        ((Spinner) v.findViewById(R.id.notification_sound_spinner)).setSelection(4);
        ((EditText) v.findViewById(R.id.memo_edit)).setText("Twice around the park.");
        // Lets the spinners' selection callbacks run before the confirm tap reads the form.
        settle();
        // The confirm action is found by its text anywhere in the window rather than by id.
        clickText(details, details.getString(R.string.confirm));
        assertTrue(details.isFinishing());

        long due = new GregorianCalendar(2030, Calendar.JANUARY, 15, 9, 30).getTimeInMillis() / 1000;
        try (Cursor c = cr.query(details.getIntent().getData(), new String[] {"content", "is_favorite",
                "expire_time", "has_notification", "minutes", "repeat", "sound", "memo"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Go for a long run", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(due, c.getLong(2));
            assertEquals(1, c.getInt(3));
            // The spinner positions are stored differently: time position 2 becomes 10 minutes,
            // repeat position 3 becomes REPEAT_WEEK, and sound position 4 is stored as 4.
            assertEquals(10, c.getInt(4));
            assertEquals(Todos.REPEAT_WEEK, c.getInt(5));
            assertEquals(4, c.getInt(6));
            assertEquals("Twice around the park.", c.getString(7));
        }
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a long run", "#", "Read a book");
        View row = row(list(home), "Go for a long run");
        // The row shows the due date formatted from milliseconds, hence due * 1000.
        assertEquals(Utils.getDate(due * 1000), ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        assertTrue(row.findViewById(R.id.notification_icon).isShown());
        assertFalse(((CheckBox) row.findViewById(R.id.favorite)).isChecked());

        // Opened again, the screen shows what was stored; share sends it, delete removes it.
        clickRow(list(home), "Go for a long run");
        // Opening the edited to-do again checks that every stored field is loaded back into its
        // control.
        details = (TodoDetailsActivity) AppDriver.follow(home);
        View v2 = details.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        await(() -> ((EditText) v2.findViewById(R.id.todo_edit)).length() > 0);
        assertTrue(((CheckBox) v2.findViewById(R.id.expire_time_check)).isChecked());
        assertTrue(((CheckBox) v2.findViewById(R.id.notification_check)).isChecked());
        assertEquals(2, ((Spinner) v2.findViewById(R.id.notification_time_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) v2.findViewById(R.id.notification_repeat_spinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) v2.findViewById(R.id.notification_sound_spinner)).getSelectedItemPosition());
        assertEquals("Twice around the park.", ((EditText) v2.findViewById(R.id.memo_edit)).getText().toString());

        clickBar(details, R.string.bottom_share);
        Intent send = sent(details);
        // The shared text is a [To do] heading, the to-do with its mark and month/day due date
        // after a tilde, the memo on its own line, then the footer.
        assertEquals("[To do]\n\n✓ Go for a long run (~01/15)\nTwice around the park.\n\n(from SomTodo)",
                send.getStringExtra(Intent.EXTRA_TEXT));

        clickBar(details, R.string.bottom_delete);
        // Delete asks for confirmation first; the positive button runs it.
        positive();
        assertTrue(details.isFinishing());
        // The to-do was never synced, so its row is removed from the provider entirely.
        assertEquals(0, count(details.getIntent().getData(), null));
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4", "#", "Read a book");
    }

    @Test
    public void j8CompleteAndStarFromListAndFromSearch() {
        TodoListActivity home = openList(0);
        ((CheckBox) row(list(home), "Go for a run").findViewById(R.id.favorite)).performClick();
        // Waits on both the checkbox and the provider, since the click writes the database and the
        // list only redraws once it reloads.
        await(() -> !((CheckBox) row(list(home), "Go for a run").findViewById(R.id.favorite)).isChecked()
                && value(Todos.getContentUri(0), "is_favorite", "content = 'Go for a run'") == 0);
        ((CheckBox) row(list(home), "Go for a run").findViewById(R.id.done)).performClick();
        // Completed, Go for a run moves into the done section beside Read a book.
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a run", "Read a book");
        assertTrue(((CheckBox) row(list(home), "Go for a run").findViewById(R.id.done)).isChecked());
        assertEquals(1, value(Todos.getContentUri(0), "is_done", "content = 'Go for a run'"));

        clickRow(list(home), "Ideas 4");
        TodoListActivity ideas = (TodoListActivity) AppDriver.follow(home);
        waitRows(list(ideas), "#", "Plan a trip", "Learn a new recipe", "Start a journal", "Try a new hobby");
        // Search started from a folder opens with that folder's id; typing "new" matches two Ideas
        // to-dos under one [Ideas] header.
        clickBar(ideas, R.string.bottom_search);
        SearchActivity search = (SearchActivity) AppDriver.follow(ideas);
        type(search, "new");
        waitSearch(search, "[Ideas]", "Learn a new recipe", "Try a new hobby");
        ListView results = searchList(search);
        ((CheckBox) searchRow(results, "Learn a new recipe").findViewById(R.id.favorite)).performClick();
        ((CheckBox) searchRow(results, "Try a new hobby").findViewById(R.id.done)).performClick();
        // Toggles in the search results write through to the provider at once; folder 1 is Ideas.
        assertEquals(1, value(Todos.getContentUri(1), "is_favorite", "content = 'Learn a new recipe'"));
        assertEquals(1, value(Todos.getContentUri(1), "is_done", "content = 'Try a new hobby'"));

        // The favorite filter keeps only starred results and the done filter only done ones, both
        // on the same query.
        search.findViewById(R.id.favorite_button).performClick();
        waitSearch(search, "[Ideas]", "Learn a new recipe");
        search.findViewById(R.id.done_button).performClick();
        waitSearch(search, "[Ideas]", "Try a new hobby");
        // Back in the Ideas list, the to-do completed from search has moved to the done section.
        waitRows(list(ideas), "#", "Plan a trip", "Learn a new recipe", "Start a journal", "#", "Try a new hobby");
    }

    @Test
    public void j9DeleteCheckedTodosInEditMode() {
        TodoListActivity home = openList(0);
        // In edit mode a row tap checks the row instead of opening it.
        clickBar(home, R.string.bottom_edit);
        clickRow(list(home), "Go for a run");
        clickRow(list(home), "Read a book");
        assertTrue(((TodoListItemView) row(list(home), "Read a book")).isChecked());

        clickBar(home, R.string.bottom_delete);
        positive();
        // Both to-dos are gone, so both to-do sections disappear from HOME.
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4");
        // Never synced, so the rows are gone, not only marked deleted.
        assertEquals(0, count(Todos.getContentUri(0), null));
    }

    @Test
    public void j10ClearAllDoneSendsNonPremiumUserToPremium() {
        // The clear-done button appears only in edit mode.
        TodoListActivity home = openList(0);
        View clear = home.findViewById(R.id.done_tasks_clear_button);
        assertFalse(clear.isShown());
        clickBar(home, R.string.bottom_edit);
        assertTrue(clear.isShown());

        clear.performClick();
        Activity premium = AppDriver.follow(home);
        assertEquals(PremiumActivity.class, premium.getClass());
        assertEquals("TodoList_Page", premium.getIntent().getStringExtra("from"));
        assertEquals(1, count(Todos.getContentUri(0), "is_done = 1"));
    }

    @Test
    public void j11ReorderFoldersAndTodosByDrag() {
        TodoListActivity home = openList(0);
        clickBar(home, R.string.bottom_edit);
        // Drags Work onto Ideas' place, which moves it to the end of the folders; seq then follows
        // the new display order from 0, so Shopping is 0 and Work 2.
        drag(home, list(home), "Work 3", "Ideas 4");
        waitRows(list(home), "#", "Shopping 0", "Ideas 4", "Work 3", "#", "Go for a run", "#", "Read a book");
        assertEquals(2, value(Folders.CONTENT_URI, "seq", "title = 'Work'"));
        assertEquals(0, value(Folders.CONTENT_URI, "seq", "title = 'Shopping'"));

        // Leaving edit mode makes a row tap open the folder again.
        clickBar(home, R.string.done);
        clickRow(list(home), "Work 3");
        TodoListActivity work = (TodoListActivity) AppDriver.follow(home);
        waitRows(list(work), "#", "Send the weekly report", "Prepare the meeting", "Reply to emails",
                "#", "Update the schedule", "Book a meeting room");
        clickBar(work, R.string.bottom_edit);
        // Drags the third open to-do onto the first one's place within Work.
        drag(work, list(work), "Reply to emails", "Send the weekly report");
        waitRows(list(work), "#", "Reply to emails", "Send the weekly report", "Prepare the meeting",
                "#", "Update the schedule", "Book a meeting room");
        // Folder 3 is Work; the moved to-do now has seq 0.
        assertEquals(0, value(Todos.getContentUri(3), "seq", "content = 'Reply to emails'"));
    }

    @Test
    public void j12MoveCheckedTodosToFolderAndBackHome() {
        TodoListActivity home = openList(0);
        clickBar(home, R.string.bottom_edit);
        clickRow(list(home), "Go for a run");
        clickRow(list(home), "Read a book");
        clickBar(home, R.string.bottom_move_folder);
        // The move dialog picks the target folder by its title; positive() then confirms the move.
        chooseInDialog("Ideas");
        positive();
        // Of the two moved to-dos only one was open, so Ideas' count goes from 4 to 5, and HOME
        // loses both to-do sections.
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 5");
        assertEquals(2, count(Todos.getContentUri(1), "content IN ('Go for a run', 'Read a book')"));

        clickBar(home, R.string.done);
        clickRow(list(home), "Ideas 5");
        TodoListActivity ideas = (TodoListActivity) AppDriver.follow(home);
        // The moved open to-do appears at the top of Ideas' open section, and the done one joins
        // its done section.
        waitRows(list(ideas), "#", "Go for a run", "Plan a trip", "Learn a new recipe", "Start a journal",
                "Try a new hobby", "#", "Read a book");
        clickBar(ideas, R.string.bottom_edit);
        clickRow(list(ideas), "Go for a run");
        clickBar(ideas, R.string.bottom_move_folder);
        // HOME is offered as a target too, so to-dos can be moved back out of a folder.
        chooseInDialog("HOME");
        positive();
        waitRows(list(ideas), "#", "Plan a trip", "Learn a new recipe", "Start a journal", "Try a new hobby",
                "#", "Read a book");
        // The home list, still live behind the folder, shows the returned to-do and the restored
        // count.
        waitRows(list(home), "#", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a run");
    }

    @Test
    public void j13CreateAndRenameFolderWithIconButNotEmptyTitle() throws Exception {
        TodoListActivity home = openList(0);
        // The new-folder editor puts the fourth icon choice (child index 3 of folders_container)
        // on the folder.
        clickBar(home, R.string.bottom_newfolder);
        FolderEditActivity edit = (FolderEditActivity) AppDriver.follow(home);
        ((EditText) edit.findViewById(R.id.folder_edit)).setText("Travel");
        ((ViewGroup) edit.findViewById(R.id.folders_container)).getChildAt(3).performClick();
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // A new folder appears first among the folders, with a count of 0.
        waitRows(list(home), "#", "Travel 0", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a run", "#", "Read a book");
        // The icon is stored as its index, 3, and is drawn from folder_ico_4, one above the index.
        assertEquals(3, value(Folders.CONTENT_URI, "icon", "title = 'Travel'"));
        assertSameImage(R.drawable.folder_ico_4,
                ((ImageView) row(list(home), "Travel 0").findViewById(R.id.folder_image)));

        clickBar(home, R.string.bottom_edit);
        row(list(home), "Travel 0").findViewById(R.id.edit_button).performClick();
        edit = (FolderEditActivity) AppDriver.follow(home);
        EditText title = edit.findViewById(R.id.folder_edit);
        // Reopened, the editor shows the stored title and marks the chosen icon by showing that
        // choice's second child.
        assertEquals("Travel", title.getText().toString());
        assertTrue(((ViewGroup) ((ViewGroup) edit.findViewById(R.id.folders_container)).getChildAt(3))
                .getChildAt(1).isShown());
        title.setText("Trips");
        edit.findViewById(R.id.save).performClick();
        waitRows(list(home), "#", "Trips 0", "Work 3", "Shopping 0", "Ideas 4", "#", "Go for a run", "#", "Read a book");
        // A rename sets the folder's status to U.
        assertEquals("U", string(edit.getIntent().getData(), "status"));

        // An empty title saves nothing, whether new or renamed.
        edit = (FolderEditActivity) AppDriver.launch(new Intent(Intent.ACTION_INSERT, Folders.CONTENT_URI));
        // An editor opened straight on the Folders URI and saved with no title finishes without
        // inserting.
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // Home is still in edit mode, so the renamed row's edit button is shown.
        row(list(home), "Trips 0").findViewById(R.id.edit_button).performClick();
        edit = (FolderEditActivity) AppDriver.follow(home);
        ((EditText) edit.findViewById(R.id.folder_edit)).setText("");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        settle();
        // Four folders: Trips plus the three sample ones, so neither empty save wrote anything.
        assertEquals(4, count(Folders.CONTENT_URI, null));
        assertEquals("Trips", string(edit.getIntent().getData(), "title"));
    }

    @Test
    public void j14DeleteFolderAskingPinWhenLocked() {
        // Sets a folder-lock PIN, then flags Ideas as locked directly in the provider.
        LockUtils.setFolderLock(RuntimeEnvironment.getApplication(), "1234");
        ContentValues lock = new ContentValues();
        lock.put("lock", 1);
        cr.update(Folders.CONTENT_URI, lock, "title = 'Ideas'", null);

        TodoListActivity home = openList(0);
        clickBar(home, R.string.bottom_edit);
        // Shopping holds no to-dos, so it is deleted at once with no confirmation.
        row(list(home), "Shopping 0").findViewById(R.id.delete_button).performClick();
        waitRows(list(home), "#", "Work 3", "Ideas 4", "#", "Go for a run", "#", "Read a book");

        row(list(home), "Ideas 4").findViewById(R.id.delete_button).performClick();
        // Ideas holds to-dos, so deleting asks for confirmation; being locked, it then starts the
        // lock screen for a result, and the folder remains until that returns.
        positive();
        // peek leaves the started intent queued, so the get below still finds it to check the
        // request code.
        Intent unlock = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(LockUtils.REQUEST_SINGLELOCK, shadowOf(home).getNextStartedActivityForResult().requestCode);
        assertEquals(1, count(Folders.CONTENT_URI, "title = 'Ideas'"));

        // Runs the lock screen from a copy of that intent and taps ibtn0 to ibtn3 in that order.
        LockActivity pin = (LockActivity) AppDriver.launch(new Intent(unlock));
        for (String id : new String[] {"ibtn0", "ibtn1", "ibtn2", "ibtn3"}) {
            pin.findViewById(pin.getResources().getIdentifier(id, "id", pin.getPackageName())).performClick();
        }
        // 200 ms lets the lock screen's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Hands the lock screen's result to home as the answer to its request, which completes the
        // pending delete.
        shadowOf(home).receiveResult(unlock, Activity.RESULT_OK, shadowOf(pin).getResultIntent());

        waitRows(list(home), "#", "Work 3", "#", "Go for a run", "#", "Read a book");
        assertEquals(0, count(Folders.CONTENT_URI, "title = 'Ideas'"));
        // Deleting the folder also removes its to-dos (folder 1).
        assertEquals(0, count(Todos.getContentUri(1), null));
    }

    @Test
    public void j15SearchInFolderAndEverywhereWithEachFilter() {
        // Due times in seconds: now, a day ahead and a day behind, read by the Today filter.
        long now = System.currentTimeMillis() / 1000;
        setDue("Reply to emails", now);
        setDue("Send the weekly report", now + 86400);
        setDue("Prepare the meeting", now - 86400);
        setDue("Read a book", now);

        TodoListActivity home = openList(0);
        clickBar(home, R.string.bottom_search);
        SearchActivity search = (SearchActivity) AppDriver.follow(home);
        assertEquals(0, search.getIntent().getLongExtra("folder_id", -1));
        type(search, "re");
        // Matches from every folder are grouped under a header per folder, with HOME first.
        waitSearch(search, "[HOME]", "Read a book", "[Work]", "Send the weekly report", "Prepare the meeting",
                "Reply to emails", "[Ideas]", "Learn a new recipe");
        search.findViewById(R.id.today_button).performClick();
        waitSearch(search, "[Work]", "Reply to emails");
        // Switching filters keeps the typed query; the favorite filter shows only the two starred
        // Work to-dos.
        search.findViewById(R.id.favorite_button).performClick();
        waitSearch(search, "[Work]", "Send the weekly report", "Prepare the meeting");
        search.findViewById(R.id.todo_button).performClick();
        waitSearch(search, "[Work]", "Send the weekly report", "Prepare the meeting", "Reply to emails",
                "[Ideas]", "Learn a new recipe");
        search.findViewById(R.id.done_button).performClick();
        waitSearch(search, "[HOME]", "Read a book");

        // A locked folder stays out of a search of all folders.
        ContentValues lock = new ContentValues();
        lock.put("lock", 1);
        cr.update(Folders.CONTENT_URI, lock, "title = 'Ideas'", null);
        // The all filter runs the query again, and the locked Ideas folder no longer appears.
        search.findViewById(R.id.all_button).performClick();
        waitSearch(search, "[HOME]", "Read a book", "[Work]", "Send the weekly report", "Prepare the meeting",
                "Reply to emails");

        clickRow(list(home), "Work 3");
        TodoListActivity work = (TodoListActivity) AppDriver.follow(home);
        clickBar(work, R.string.bottom_search);
        // Search started inside Work is limited to that folder.
        search = (SearchActivity) AppDriver.follow(work);
        type(search, "re");
        waitSearch(search, "[Work]", "Send the weekly report", "Prepare the meeting", "Reply to emails");
        search.findViewById(R.id.done_button).performClick();
        // No done Work to-do contains "re", so the result list is empty.
        waitSearch(search);
    }

    /** Search text with "/" or "%", a deleted synced to-do, and Today as the local day (Korean time here). */
    @Test
    public void j15SearchTakesAnyTextLeavesDeletedOutAndTodayIsTheLocalDay() {
        // 0:30 and 23:30 of the current local day, both of which must count as today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 30);
        setDue("Reply to emails", day.getTimeInMillis() / 1000);
        day.set(Calendar.HOUR_OF_DAY, 23);
        setDue("Prepare the meeting", day.getTimeInMillis() / 1000);
        // Giving the to-do an online_id and then status D keeps the row but marks it deleted;
        // search must leave such rows out.
        ContentValues synced = new ContentValues();
        synced.put("online_id", "77");
        cr.update(Todos.CONTENT_URI, synced, "content = ?", new String[] {"Send the weekly report"});
        ContentValues deleted = new ContentValues();
        deleted.put("status", "D");
        cr.update(Todos.CONTENT_URI, deleted, "content = ?", new String[] {"Send the weekly report"});
        // "%" is a wildcard in SQL LIKE, so these to-dos check that search matches the typed text
        // literally.
        for (String content : new String[] {"Eat 1/2 of the cake", "Sand 50% of the wall"}) {
            ContentValues todo = new ContentValues();
            todo.put("content", content);
            cr.insert(Todos.getContentUri(0), todo);
        }

        TodoListActivity home = openList(0);
        clickBar(home, R.string.bottom_search);
        SearchActivity search = (SearchActivity) AppDriver.follow(home);
        type(search, "1/2");
        waitSearch(search, "[HOME]", "Eat 1/2 of the cake");
        type(search, "50%");
        waitSearch(search, "[HOME]", "Sand 50% of the wall");
        type(search, "re");
        waitSearch(search, "[HOME]", "Read a book", "[Work]", "Prepare the meeting", "Reply to emails",
                "[Ideas]", "Learn a new recipe");
        search.findViewById(R.id.today_button).performClick();
        // Both ends of the local day show under Today.
        waitSearch(search, "[Work]", "Prepare the meeting", "Reply to emails");
    }

    @Test
    public void j16ShareFolderListThroughSend() {
        TodoListActivity home = openList(0);
        clickRow(list(home), "Work 3");
        TodoListActivity work = (TodoListActivity) AppDriver.follow(home);
        waitRows(list(work), "#", "Send the weekly report", "Prepare the meeting", "Reply to emails",
                "#", "Update the schedule", "Book a meeting room");
        clickBar(work, R.string.bottom_share);
        Intent send = sent(work);
        // The list is sent as plain text wrapped in a chooser.
        assertEquals("text/plain", send.getType());
        // Format: folder title, a [To do] section with ★ for starred and ✓ for the rest, a [Done]
        // section, then the footer.
        assertEquals("Work\n\n[To do]\n★ Send the weekly report\n★ Prepare the meeting\n✓ Reply to emails\n"
                + "\n[Done]\n✓ Update the schedule\n✓ Book a meeting room\n\n(from SomTodo)",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- helpers -------------------------------------------------------------------------------

    private static TodoListActivity openList(long folderId) {
        TodoListActivity a = (TodoListActivity) AppDriver.launch(
                new Intent(Intent.ACTION_VIEW, Todos.getContentUri(folderId)));
        await(() -> list(a).getCount() > 1);
        return a;
    }

    private static SortableListView list(Activity a) {
        // The list inside the fragment in fragment_container, which the list and details screens
        // both use.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(android.R.id.list);
    }

    private static ListView searchList(Activity a) {
        // The same lookup, typed as a plain ListView for the search screen.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(android.R.id.list);
    }

    /** Runs the main looper, the frame clock and the loaders' threads until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall clock; each pass runs the paused main looper and
        // sleeps 10 ms so the loaders' background threads can deliver.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                // Throws AssertionError, which waitRows and waitSearch catch to report the actual
                // rows instead.
                throw new AssertionError("timed out");
            }
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One more settle after success lets work posted by the last update run before the caller
        // checks anything.
        settle();
    }

    private static void settle() {
        // Robolectric's main looper is paused, so nothing posted runs until its clock is advanced;
        // 20 ms runs everything due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Only children currently laid out are read, not the whole adapter; allRows scrolls to cover
     * the rest.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String label = label(list.getChildAt(i));
            if (label != null) {
                out.add(label);
            }
        }
        return out;
    }

    /**
     * A folder row is read as title and count joined by a space, a to-do by its text, and a
     * section header as "#"; anything else returns null and is skipped.
     */
    private static String label(View v) {
        if (v instanceof FolderListItemView) {
            return ((TextView) v.findViewById(R.id.title_text)).getText() + " "
                    + ((TextView) v.findViewById(R.id.todo_count_text)).getText();
        } else if (v instanceof TodoListItemView) {
            return ((TextView) v.findViewById(R.id.content_text)).getText().toString();
        } else if (v.findViewById(R.id.section_image) != null) {
            return "#";
        }
        return null;
    }

    /** The rows of the whole list, scrolling it page by page. */
    private static List<String> allRows(ListView list) {
        // Scrolls one page at a time; next is the first position not yet read.
        List<String> out = new ArrayList<>();
        int next = 0;
        while (true) {
            list.setSelection(next);
            settle();
            int first = list.getFirstVisiblePosition();
            for (int i = 0; i < list.getChildCount(); i++) {
                // After a scroll near the end the list may show rows already read, so children
                // above next are skipped. Example: 8 rows, 5 on screen: the first page reads 0 to
                // 4; the next may show 3 to 7, and only 5 to 7 are added.
                if (first + i >= next) {
                    String label = label(list.getChildAt(i));
                    if (label != null) {
                        out.add(label);
                    }
                }
            }
            // Stops once the last visible position reaches the end of the adapter.
            next = list.getLastVisiblePosition() + 1;
            if (next >= list.getCount()) {
                return out;
            }
        }
    }

    private static void waitRows(ListView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // On timeout, assertEquals reports the expected and actual rows instead of the bare
            // timeout.
            await(() -> rows(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, rows(list));
        }
    }

    /**
     * Searches only the rows on screen and fails listing the visible labels when none matches.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (label.equals(label(v))) {
                return v;
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(list));
    }

    private static void clickRow(ListView list, String label) {
        View v = row(list, label);
        int position = list.getPositionForView(v);
        // Passes the row's adapter position and id so the list's item click listener gets the same
        // arguments as from a real tap.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Taps the bottom-bar item (toolbar, edit bar) or action bar text with that label. */
    private static void clickBar(Activity a, int label) {
        // Looks through the toolbar and then the edit bar for a shown item whose tv text matches;
        // a bar missing from the screen is null and skipped.
        String text = a.getString(label);
        for (int id : new int[] {R.id.toolbar, R.id.editbar}) {
            ViewGroup bar = a.findViewById(id);
            for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
                View item = bar.getChildAt(i);
                if (item.isShown() && text.equals(((TextView) item.findViewById(R.id.tv)).getText().toString())) {
                    item.performClick();
                    settle();
                    return;
                }
            }
        }
        // With no matching bar item, falls back to any shown text in the window, such as an action
        // bar entry.
        clickText(a, text);
    }

    private static void clickText(Activity a, String text) {
        // Searches the whole window, so a dialog or bar item with the same text on screen could
        // match first.
        View v = findText(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text, v);
        v.performClick();
        settle();
    }

    private static View findText(View v, String text) {
        // Depth-first; returns the first shown TextView whose text equals the label exactly.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void positive() {
        // Takes the latest dialog, which must still be showing and must be an appcompat
        // AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void chooseInDialog(String title) {
        // Settles after fetching the list so its rows are laid out; this only picks, and callers
        // confirm with positive().
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        settle();
        for (int i = 0; i < choices.getChildCount(); i++) {
            View v = choices.getChildAt(i);
            if (findText(v, title) != null) {
                int position = choices.getPositionForView(v);
                choices.performItemClick(v, position, choices.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no folder " + title);
    }

    /** The ACTION_SEND inside the chooser that the activity started. */
    private static Intent sent(Activity a) {
        // Screens share through a chooser, which carries the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Drags the row's move handle onto another row's place with touch events, then lets it drop. */
    private static void drag(Activity a, SortableListView list, String from, String to) {
        // The finger starts on the move handle's center.
        Rect handle = new Rect();
        row(list, from).findViewById(R.id.move_image).getGlobalVisibleRect(handle);
        Rect fromRect = new Rect();
        row(list, from).getGlobalVisibleRect(fromRect);
        Rect toRect = new Rect();
        row(list, to).getGlobalVisibleRect(toRect);
        float x = handle.centerX();
        float y = handle.centerY();
        // The finger ends at the same offset inside the target row. Example: rows with tops 100
        // and 300 and the handle's center at 130 give endY 330.
        float endY = y + toRect.top - fromRect.top;
        long down = SystemClock.uptimeMillis();
        // Ten move steps let the list follow the finger as in a real drag.
        touch(a, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(a, down, MotionEvent.ACTION_MOVE, x, y + (endY - y) * i / 10);
        }
        touch(a, down, MotionEvent.ACTION_UP, x, endY);
        // The drop animation ends on the frames drawn after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Draws the list once into a throwaway bitmap, since nothing else draws a frame in the
        // test.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();
    }

    private static void touch(Activity a, long down, int action, float x, float y) {
        // Every event shares the down time so the list reads them as one gesture; each is recycled
        // after dispatch, and the 16 ms idle stands for one frame.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void type(SearchActivity a, String text) {
        // The SearchView appears only once the screen's menu is built, hence the wait; setQuery
        // does not submit, so results come from the text-change handling.
        await(() -> findSearchView(a.getWindow().getDecorView()) != null);
        findSearchView(a.getWindow().getDecorView()).setQuery(text, false);
        settle();
    }

    private static SearchView findSearchView(View v) {
        // Depth-first search of the view tree for the first SearchView.
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Search results as shown: "[Folder]" where a folder's group starts, then the to-do texts. */
    private static List<String> searchRows(ListView list) {
        List<String> out = new ArrayList<>();
        // Returns empty while the list is hidden; a folder label is added only where folder_text
        // is visible, which marks the start of that folder's group.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView folder = v.findViewById(R.id.folder_text);
            if (folder.getVisibility() == View.VISIBLE) {
                out.add("[" + folder.getText() + "]");
            }
            out.add(((TextView) v.findViewById(R.id.content_text)).getText().toString());
        }
        return out;
    }

    private static View searchRow(ListView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.todo_view);
            if (content.equals(((TextView) v.findViewById(R.id.content_text)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no result " + content + " in " + searchRows(list));
    }

    private static void waitSearch(SearchActivity a, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            await(() -> searchRows(searchList(a)).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, searchRows(searchList(a)));
        }
    }

    private static void assertPinned(SortableListView list, int drawable) throws Exception {
        // Reads SortableListView's private header fields by reflection, so these names must match
        // that class's fields.
        Field visible = SortableListView.class.getDeclaredField("mHeaderViewVisible");
        Field header = SortableListView.class.getDeclaredField("mHeaderView");
        visible.setAccessible(true);
        header.setAccessible(true);
        assertTrue(visible.getBoolean(list));
        assertSameImage(drawable, (ImageView) ((View) header.get(list)).findViewById(R.id.section_image));
    }

    private static void assertSameImage(int drawable, ImageView view) {
        // Decodes the resource and compares pixels with sameAs; the view's drawable must be a
        // BitmapDrawable, and the native graphics mode gives real pixels to compare.
        Bitmap want = BitmapFactory.decodeResource(view.getResources(), drawable);
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(want));
    }

    private void setDue(String content, long seconds) {
        ContentValues values = new ContentValues();
        values.put("expire_time", seconds);
        // Updates by exact content and requires exactly one changed row, so a missing or repeated
        // text fails here.
        assertEquals(1, cr.update(Todos.CONTENT_URI, values, "content = ?", new String[] {content}));
    }

    private int count(android.net.Uri uri, String selection) {
        // A null selection counts every row under the URI.
        try (Cursor c = cr.query(uri, new String[] {"_id"}, selection, null, null)) {
            return c.getCount();
        }
    }

    private int value(android.net.Uri uri, String column, String selection) {
        // Reads the first matching row's value as an int and fails when nothing matches.
        try (Cursor c = cr.query(uri, new String[] {column}, selection, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    private String string(android.net.Uri uri, String column) {
        // Reads the column from the first row under the URI, usually a single item's URI.
        try (Cursor c = cr.query(uri, new String[] {column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
