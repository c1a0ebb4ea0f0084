/*
 * Robolectric tests that drive the app's content provider through the application ContentResolver
 * and check every effect by querying it back. Each test writes through folder, to-do group, item,
 * table or search URIs, then reads single values, whole columns in cursor order, or row counts
 * through helpers that each run one query. The sync helper gives a row an online id and status "S"
 * first wherever a test needs that row to count as synced. Steps inside a test depend on each
 * other, because later asserts expect the positions and statuses that earlier writes left.
 */
package com.albetor.somtodo.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.database.SomTodo.Folders;
import com.albetor.somtodo.database.SomTodo.Todos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider rules the to-do jobs rest on (triggers, move, change_folder, search), on the sample
 * data of a new database: folders Work (3), Shopping (2), Ideas (1) in that order; home holds
 * "Go for a run" and the done "Read a book". Then J41: the URIs that SomTodoProviderTest leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoRulesTest {

    /**
     * Row ids of the sample folders; tests use them both as folder_id values and as ids appended
     * to folder and to-do group URIs.
     */
    private static final long IDEAS = 1;
    private static final long SHOPPING = 2;
    private static final long WORK = 3;

    /**
     * All helpers read and write through this resolver, so every assert sees the provider that the
     * application registers for SomTodo.AUTHORITY.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void todoTriggersOrderTheGroupsAndMarkTheFolder() {
        // Ideas gets an online id before the insert, so the new to-do has one to copy into its
        // online_parent_id.
        sync(Folders.CONTENT_URI, IDEAS, "f-ideas");
        Uri ideas = Todos.getContentUri(IDEAS);
        ContentValues values = new ContentValues();
        values.put("content", "Paint the fence");
        // The group URI alone names the folder, so the values carry no folder_id.
        Uri paint = cr.insert(ideas, values);

        // A new to-do goes on top of its group and takes its folder's online id.
        assertEquals(Arrays.asList("Paint the fence", "Plan a trip", "Learn a new recipe", "Start a journal",
                "Try a new hobby"), contents(ideas, "is_done = 0"));
        assertEquals("f-ideas", string(paint, "online_parent_id"));
        assertEquals("U", string(folder(IDEAS), "status"));
        // A rev_time above 1 shows that the insert stamped a fresh time on the folder row.
        assertTrue(Long.parseLong(string(folder(IDEAS), "rev_time")) > 1);

        // Done or undone again, a to-do goes on top of the group it joins.
        setDone(paint, true);
        // "Plan a trip" is done after "Paint the fence", so it lands above it in the done group.
        setDone(ContentUris.withAppendedId(ideas, id(ideas, "Plan a trip")), true);
        assertEquals(Arrays.asList("Plan a trip", "Paint the fence"), contents(ideas, "is_done = 1"));
        // Undone again, "Paint the fence" leads the four to-dos still open; "Plan a trip" stays in
        // the done group.
        setDone(paint, false);
        assertEquals(Arrays.asList("Paint the fence", "Learn a new recipe", "Start a journal", "Try a new hobby"),
                contents(ideas, "is_done = 0"));
        assertEquals("U", string(paint, "status"));
    }

    @Test
    public void deleteMarkRemovesRowsNeverSyncedAndKeepsSyncedOnes() {
        Uri home = Todos.getContentUri(0);
        Uri run = ContentUris.withAppendedId(home, id(home, "Go for a run"));
        Uri book = ContentUris.withAppendedId(home, id(home, "Read a book"));
        // Only "Go for a run" gets an online id; "Read a book" stays never synced.
        sync(Todos.CONTENT_URI, ContentUris.parseId(run), "t-run");
        markDeleted(run);
        markDeleted(book);
        assertEquals("D", string(run, "status"));
        assertEquals(0, count(book, null));

        // A deleted folder takes its to-dos along, with the same rule for each row.
        Uri work = Todos.getContentUri(WORK);
        sync(Folders.CONTENT_URI, WORK, "f-work");
        // Of Work's to-dos only "Reply to emails" is synced, so it is the one row left after the
        // folder is deleted; Ideas and all its to-dos were never synced and vanish.
        sync(Todos.CONTENT_URI, id(work, "Reply to emails"), "t-reply");
        markDeleted(folder(WORK));
        markDeleted(folder(IDEAS));
        assertEquals("D", string(folder(WORK), "status"));
        assertEquals(Arrays.asList("Reply to emails"), contents(work, "status = 'D'"));
        assertEquals(1, count(work, null));
        assertEquals(0, count(folder(IDEAS), null));
        assertEquals(0, count(Todos.getContentUri(IDEAS), null));
    }

    @Test
    public void moveItemShiftsOnlyTheRowsBetweenInTheSameGroup() {
        // Positions count in list order Work, Shopping, Ideas, so moving position 2 to 0 lifts
        // Ideas to the top and the two rows before it shift down one.
        assertTrue(Folders.moveItem(cr, 2, 0));
        assertEquals(Arrays.asList("Ideas", "Work", "Shopping"), titles());
        assertTrue(Folders.moveItem(cr, 0, 1));
        assertEquals(Arrays.asList("Work", "Ideas", "Shopping"), titles());
        // Same source and target position is refused with false.
        assertFalse(Folders.moveItem(cr, 1, 1));

        Uri work = Todos.getContentUri(WORK);
        // Work's open group starts as Send, Prepare, Reply; moving position 0 to 2 puts Send last
        // and shifts the two rows after it up one, while the done group keeps its order.
        assertTrue(Todos.moveItem(cr, WORK, 0, 2, false));
        assertEquals(Arrays.asList("Prepare the meeting", "Reply to emails", "Send the weekly report"),
                contents(work, "is_done = 0"));
        assertEquals(Arrays.asList("Update the schedule", "Book a meeting room"), contents(work, "is_done = 1"));
        // The last argument picks the done group, so only its two rows swap.
        assertTrue(Todos.moveItem(cr, WORK, 1, 0, true));
        assertEquals(Arrays.asList("Book a meeting room", "Update the schedule"), contents(work, "is_done = 1"));
        assertEquals(Arrays.asList("Prepare the meeting", "Reply to emails", "Send the weekly report"),
                contents(work, "is_done = 0"));
        // The home group is left as it was.
        assertEquals(Arrays.asList("Go for a run"), contents(Todos.getContentUri(0), "is_done = 0"));
        assertEquals("U", string(folder(WORK), "status"));
    }

    @Test
    public void changeFolderPutsRowsOnTopOfTheTargetGroupsAtOnce() {
        sync(Folders.CONTENT_URI, WORK, "f-work");
        sync(Folders.CONTENT_URI, IDEAS, "f-ideas");
        Uri work = Todos.getContentUri(WORK);
        Uri ideas = Todos.getContentUri(IDEAS);
        long reply = id(work, "Reply to emails");
        // Open and done ids go in separate arrays, as each lands on top of the matching group in
        // the target.
        long[] undone = {reply, id(work, "Prepare the meeting")};
        long[] done = {id(work, "Book a meeting room")};

        // Moved rows keep their array order on top: Reply, then Prepare, then the four rows Ideas
        // already held.
        assertTrue(Todos.changeFolderItems(cr, WORK, IDEAS, undone, done));
        assertEquals(Arrays.asList("Reply to emails", "Prepare the meeting", "Plan a trip", "Learn a new recipe",
                "Start a journal", "Try a new hobby"), contents(ideas, "is_done = 0"));
        assertEquals(Arrays.asList("Book a meeting room"), contents(ideas, "is_done = 1"));
        assertEquals(Arrays.asList("Send the weekly report"), contents(work, "is_done = 0"));
        assertEquals(Arrays.asList("Update the schedule"), contents(work, "is_done = 1"));
        Uri moved = ContentUris.withAppendedId(ideas, reply);
        assertEquals("f-ideas", string(moved, "online_parent_id"));
        assertEquals("U", string(moved, "status"));
        assertEquals("U", string(folder(WORK), "status"));
        assertEquals("U", string(folder(IDEAS), "status"));

        // Same source and target folder is refused with false.
        assertFalse(Todos.changeFolderItems(cr, IDEAS, IDEAS, undone, done));
        // Empty id arrays are refused with false.
        assertFalse(Todos.changeFolderItems(cr, IDEAS, WORK, new long[0], new long[0]));
        // Folder 0 is home; the moved row's online_parent_id becomes null there.
        assertTrue(Todos.changeFolderItems(cr, IDEAS, 0, new long[] {reply}, new long[0]));
        assertEquals(Arrays.asList("Reply to emails", "Go for a run"), contents(Todos.getContentUri(0), "is_done = 0"));
        assertNull(string(ContentUris.withAppendedId(Todos.getContentUri(0), reply), "online_parent_id"));
    }

    @Test
    public void searchMatchesTextInEveryFolderInListOrderAndTakesQuotes() {
        ContentValues values = new ContentValues();
        values.put("content", "Rock 'n' roll");
        // Both contents hold an apostrophe, which the search term below must match as text.
        cr.insert(Todos.getContentUri(0), values);
        values.put("content", "Don't forget the keys");
        cr.insert(Todos.getContentUri(WORK), values);

        // The single quote goes in the URI path as the search term.
        try (Cursor c = cr.query(Uri.withAppendedPath(Todos.CONTENT_SEARCH_URI, "'"),
                new String[] {"content", "folder_id", "folder_title", "folder_color"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Rock 'n' roll", c.getString(0));
            // Home rows have no folder, so folder_title is null.
            assertNull(c.getString(2));
            c.moveToNext();
            assertEquals("Don't forget the keys", c.getString(0));
            assertEquals("Work", c.getString(2));
            assertEquals(1, c.getInt(3));
        }
        // Home first, then folders in their order, to-dos before done ones.
        assertEquals(Arrays.asList("Read a book", "Send the weekly report", "Prepare the meeting",
                "Reply to emails", "Learn a new recipe"), contents(Uri.withAppendedPath(Todos.CONTENT_SEARCH_URI, "re"), null));
        // With no term in the path the search URI lists every to-do, so a folder_id selection
        // narrows it to Work: the new open to-do first, then open, then done rows.
        assertEquals(Arrays.asList("Don't forget the keys", "Send the weekly report", "Prepare the meeting",
                "Reply to emails", "Update the schedule", "Book a meeting room"),
                contents(Todos.CONTENT_SEARCH_URI, "folder_id = 3"));
    }

    @Test
    public void j41OtherUrisServeOtherCallers() {
        assertEquals(Folders.CONTENT_TYPE, cr.getType(Folders.CONTENT_URI));
        // Eleven is every to-do in home and in all folders of the sample.
        assertEquals(11, count(Todos.CONTENT_URI, null));
        long run = id(Todos.getContentUri(0), "Go for a run");
        assertEquals("Go for a run", string(ContentUris.withAppendedId(Todos.CONTENT_URI, run), "content"));
        // The search URI with no term returns the same eleven rows.
        assertEquals(11, count(Todos.CONTENT_SEARCH_URI, null));
        try (Cursor c = cr.query(folder(WORK), new String[] {"title", "todo_count", SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Work", c.getString(0));
            // Three is the number of Work's open to-dos in the sample.
            assertEquals(3, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }

        // Item URIs stamp the change for sync; the table URIs write only what they get.
        ContentValues title = new ContentValues();
        title.put("title", "Groceries");
        assertEquals(1, cr.update(folder(SHOPPING), title, null, null));
        // The folder item URI stamped the rename as "U".
        assertEquals("U", string(folder(SHOPPING), "status"));
        title = new ContentValues();
        title.put("title", "Garden");
        // A row inserted through the table URI starts with status "A".
        long garden = ContentUris.parseId(cr.insert(Folders.CONTENT_URI, title));
        title = new ContentValues();
        title.put("title", "Yard");
        assertEquals(1, cr.update(Folders.CONTENT_URI, title, "_id = ?", new String[] {String.valueOf(garden)}));
        // Still "A": the update through the table URI did not change status.
        assertEquals("A", string(folder(garden), "status"));
        ContentValues star = new ContentValues();
        star.put("is_favorite", 1);
        String[] done = {"Update the schedule", "Book a meeting room"};
        assertEquals(2, cr.update(Todos.getContentUri(WORK), star, "content IN (?, ?)", done));
        // Both starred rows came through the Work group URI, so each was stamped "U".
        assertEquals(Arrays.asList("U", "U"), column(Todos.getContentUri(WORK), "status", "is_done = 1"));
        star = new ContentValues();
        star.put("is_favorite", 1);
        assertEquals(4, cr.update(Todos.CONTENT_URI, star, "folder_id = ?", new String[] {String.valueOf(IDEAS)}));
        // Through the table URI all four Ideas rows keep "A".
        assertEquals(Arrays.asList("A", "A", "A", "A"), column(Todos.getContentUri(IDEAS), "status", null));

        ContentValues loose = new ContentValues();
        loose.put("content", "Loose end");
        loose.put("folder_id", IDEAS);
        // Through the table URI the folder comes from the folder_id value rather than the path.
        Uri inserted = cr.insert(Todos.CONTENT_URI, loose);
        assertEquals("Loose end", string(inserted, "content"));

        assertEquals(1, cr.delete(Todos.CONTENT_URI, "content = ?", new String[] {"Loose end"}));
        assertEquals(2, cr.delete(Todos.getContentUri(WORK), "content IN (?, ?)", done));
        assertEquals(1, cr.delete(Folders.CONTENT_URI, "_id = ?", new String[] {String.valueOf(garden)}));
        assertEquals(Arrays.asList("Work", "Groceries", "Ideas"), titles());
        // Eleven, plus the inserted and deleted "Loose end", minus the two done Work rows, gives
        // nine.
        assertEquals(9, count(Todos.CONTENT_URI, null));

        // A path the provider does not match fails with IllegalArgumentException for query, insert
        // and getType alike.
        Uri unknown = Uri.parse("content://" + SomTodo.AUTHORITY + "/notes");
        assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(unknown, loose));
        assertThrows(IllegalArgumentException.class, () -> cr.getType(unknown));
    }

    // --- helpers -------------------------------------------------------------------------------

    private static Uri folder(long id) {
        // Item URI of one folder row.
        return ContentUris.withAppendedId(Folders.CONTENT_URI, id);
    }

    /** Gives a row an online id as the sync does, through the table URI. */
    private void sync(Uri table, long id, String onlineId) {
        ContentValues values = new ContentValues();
        values.put("online_id", onlineId);
        // Status "S" goes with the online id, and writing through the table URI keeps the provider
        // from stamping "U" over it.
        values.put("status", "S");
        cr.update(table, values, "_id = ?", new String[] {String.valueOf(id)});
    }

    private void setDone(Uri todo, boolean done) {
        ContentValues values = new ContentValues();
        values.put("is_done", done);
        // The item URI must match exactly one row.
        assertEquals(1, cr.update(todo, values, null, null));
    }

    private void markDeleted(Uri uri) {
        ContentValues values = new ContentValues();
        values.put("status", "D");
        // No count is checked, since the row may be marked or removed.
        cr.update(uri, values, null, null);
    }

    private long id(Uri uri, String content) {
        try (Cursor c = cr.query(uri, new String[] {"_id"}, "content = ?", new String[] {content}, null)) {
            // The assert message names the missing content; only the first match's id is returned.
            assertTrue(content, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private List<String> contents(Uri uri, String selection) {
        return column(uri, "content", selection);
    }

    private List<String> titles() {
        return column(Folders.CONTENT_URI, "title", null);
    }

    /**
     * With no sort order passed, the list follows the order the provider gives each URI.
     */
    private List<String> column(Uri uri, String column, String selection) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, new String[] {column}, selection, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private String string(Uri uri, String column) {
        try (Cursor c = cr.query(uri, new String[] {column}, null, null, null)) {
            // The assert message names the URI; only the first row is read, and a null column
            // gives null.
            assertTrue(uri.toString(), c.moveToFirst());
            return c.getString(0);
        }
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = cr.query(uri, new String[] {"_id"}, selection, null, null)) {
            // Counts rows only; the _id column keeps the projection small.
            return c.getCount();
        }
    }
}
