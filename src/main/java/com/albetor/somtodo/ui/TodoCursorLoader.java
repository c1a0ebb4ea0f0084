package com.albetor.somtodo.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.database.SomTodoCursor;

/**
 * Loads one folder's list (folders/{id}/todos) as a SomTodoCursor: the folders (root list only),
 * then the undone to-dos, then the done ones, each in seq order and without deleted rows.
 *
 * The projections fix the column order TodoListAdapter and TodoListFragment read by index:
 * folder rows 0 _id, 1 item_type (0), 2 icon, 3 title, 4 seq, 5 todo_count, 6 lock;
 * to-do rows 0 _id, 1 item_type (1), 2 folder_id, 3 content, 4 is_done, 5 is_favorite,
 * 6 expire_time, 7 memo, 8 seq, 9 has_notification.
 */
public class TodoCursorLoader extends AsyncTaskLoader<Cursor> {

    private static final String[] FOLDER_PROJECTION = {
            "_id",
            SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0,
            "icon",
            "title",
            "seq",
            "todo_count",
            "lock"
    };

    private static final String[] TODO_PROJECTION = {
            "_id",
            SomTodo.CommonNoteColumns.AS_ITEM_TYPE_1,
            "folder_id",
            "content",
            "is_done",
            "is_favorite",
            "expire_time",
            "memo",
            "seq",
            "has_notification"
    };

    private final ForceLoadContentObserver mObserver;
    private final Uri mUri;
    private Cursor mCursor;

    public TodoCursorLoader(FragmentActivity activity, Uri uri) {
        super(activity);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        long folderId = Long.parseLong(mUri.getPathSegments().get(1));

        Cursor todos = resolver.query(mUri, TODO_PROJECTION,
                "status != 'D' AND is_done = 0", null, null);
        Cursor doneTodos = resolver.query(mUri, TODO_PROJECTION,
                "status != 'D' AND is_done = 1", null, null);

        // SomTodoCursor tells the two layouts apart by the number of parts: three with folders,
        // two without. Folders are listed only in the root (home) list.
        Cursor[] cursors;
        if (folderId == 0) {
            Cursor folders = resolver.query(SomTodo.Folders.CONTENT_URI, FOLDER_PROJECTION,
                    "status != 'D' AND _id != 0", null, null);
            cursors = new Cursor[]{folders, todos, doneTodos};
        } else {
            cursors = new Cursor[]{todos, doneTodos};
        }

        SomTodoCursor cursor = new SomTodoCursor(cursors);
        // Fills the cursor windows here, off the main thread.
        cursor.getCount();
        cursor.registerContentObserver(mObserver);
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
