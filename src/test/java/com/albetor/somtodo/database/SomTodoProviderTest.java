package com.albetor.somtodo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J41: the provider's CRUD through the ContentResolver, as other callers reach it. */
@RunWith(RobolectricTestRunner.class)
public class SomTodoProviderTest {

    /**
     * Resolver of the Robolectric application; it routes each URI below to whichever provider the
     * app registers for it, as an outside caller would reach it.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertQueryUpdateDeleteFolderAndTodo() {
        ContentValues folder = new ContentValues();
        folder.put(SomTodo.Folders.TITLE, "Work");
        Uri folderUri = cr.insert(SomTodo.Folders.CONTENT_URI, folder);
        // parseId reads the last path segment as a number, so the insert must return a URI ending
        // in the new row's id.
        long folderId = ContentUris.parseId(folderUri);
        assertEquals(SomTodo.Folders.CONTENT_ITEM_TYPE, cr.getType(folderUri));

        ContentValues todo = new ContentValues();
        todo.put(SomTodo.Todos.CONTENT, "Write report");
        // The to-do gets no folder_id value; its folder comes only from the URI, which the query
        // below checks.
        Uri todoUri = cr.insert(SomTodo.Todos.getContentUri(folderId), todo);
        assertEquals(SomTodo.Todos.CONTENT_ITEM_TYPE, cr.getType(todoUri));
        // The folder's to-dos URI without an item id names a collection, so it must report the
        // directory type, unlike the two item URIs above.
        assertEquals(SomTodo.Todos.CONTENT_TYPE, cr.getType(SomTodo.Todos.getContentUri(folderId)));

        try (Cursor c = cr.query(todoUri, new String[] {"content", "folder_id", "status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Write report", c.getString(0));
            assertEquals(folderId, c.getLong(1));
        }

        ContentValues edit = new ContentValues();
        edit.put(SomTodo.Todos.CONTENT, "Send report");
        assertEquals(1, cr.update(todoUri, edit, null, null));
        try (Cursor c = cr.query(todoUri, new String[] {"content", "status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Send report", c.getString(0));
            // Edit sets only the content, yet the test expects the status column to read "U"
            // afterwards.
            assertEquals("U", c.getString(1));
        }
        try (Cursor c = cr.query(SomTodo.Folders.CONTENT_URI, new String[] {"title", "todo_count"},
                "_id = ?", new String[] {String.valueOf(folderId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Work", c.getString(0));
            assertEquals(1, c.getInt(1));
        }

        // The to-do is removed before its folder; afterwards a query on its URI must give an empty
        // cursor.
        cr.delete(todoUri, null, null);
        cr.delete(folderUri, null, null);
        try (Cursor c = cr.query(todoUri, new String[] {"_id"}, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    /** A folder's to-dos URI updates and deletes that folder's to-dos only, in both providers. */
    @Test
    public void folderTodosUriChangesOnlyThatFolder() {
        // Each provider is created fresh and called directly, bypassing the resolver, so both
        // classes are held to the same rule.
        for (ContentProvider p : new ContentProvider[] {Robolectric.buildContentProvider(SomTodoProvider.class).create().get(),
                Robolectric.buildContentProvider(com.albetor.somtodo.provider.SomTodoProvider.class).create().get()}) {
            ContentValues todo = new ContentValues();
            todo.put(SomTodo.Todos.CONTENT, "Same");
            p.insert(SomTodo.Todos.getContentUri(1), todo);
            // Identical content in folder 2 makes the selection alone match two rows; only the
            // folder in the URI can narrow update and delete to one.
            Uri other = p.insert(SomTodo.Todos.getContentUri(2), todo);
            ContentValues edit = new ContentValues();
            edit.put(SomTodo.Todos.MEMO, "edited");
            // A count of 1 shows the selection was combined with the URI's folder; 2 would mean
            // folder 2's row was changed too.
            assertEquals(1, p.update(SomTodo.Todos.getContentUri(1), edit, "content = 'Same'", null));
            assertEquals(1, p.delete(SomTodo.Todos.getContentUri(1), "content = 'Same'", null));
            try (Cursor c = p.query(other, new String[] {"memo"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The other folder's to-do keeps a null memo, so the update did not reach it.
                assertNull(c.getString(0));
            }
            // Removes the remaining row before the next provider's turn.
            p.delete(other, null, null);
        }
    }
}
