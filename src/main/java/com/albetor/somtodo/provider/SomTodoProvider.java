package com.albetor.somtodo.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * All instances share the static matcher and projection maps; each instance owns one
 * DatabaseHelper, created in onCreate, from which every CRUD method takes its database.
 */
public class SomTodoProvider extends ContentProvider {

    private static final String TAG = "SomTodoProvider";

    private static final String DATABASE_NAME = "som_todo.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, which acts
     * only when moving from below 3.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Column maps for SQLiteQueryBuilder: query looks up each requested column name here and puts
     * the mapped SQL expression into the SELECT, so a key can stand for a subquery or an aliased
     * join column instead of a plain column.
     */
    private static HashMap<String, String> sTodosProjectionMap;
    private static HashMap<String, String> sFoldersProjectionMap;
    private static HashMap<String, String> sTodosSearchProjectionMap;

    /**
     * Codes returned by sUriMatcher.match; the insert, update, delete, query and getType switches
     * all branch on these. Both search URIs share code 7.
     */
    private static final int TODOS = 1;
    private static final int TODO_ID = 2;
    private static final int FOLDERS = 3;
    private static final int FOLDER_ID = 4;
    private static final int FOLDER_ID_TODOS = 5;
    private static final int FOLDER_ID_TODO_ID = 6;
    private static final int TODOS_SEARCH = 7;

    private static final UriMatcher sUriMatcher;

    private DatabaseHelper mOpenHelper;

    static {
        // NO_MATCH is what match returns for the root and for any path not added below, which
        // lands in each switch's default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos", TODOS);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos/#", TODO_ID);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders", FOLDERS);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#", FOLDER_ID);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#/todos", FOLDER_ID_TODOS);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#/todos/#", FOLDER_ID_TODO_ID);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos/search", TODOS_SEARCH);
        // '*' accepts any single segment; query reads it as getPathSegments().get(2), the text to
        // search for.
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos/search/*", TODOS_SEARCH);

        sTodosProjectionMap = new HashMap<String, String>();
        sTodosProjectionMap.put("_id", "_id");
        sTodosProjectionMap.put("folder_id", "folder_id");
        sTodosProjectionMap.put("content", "content");
        sTodosProjectionMap.put("is_done", "is_done");
        sTodosProjectionMap.put("is_favorite", "is_favorite");
        sTodosProjectionMap.put("expire_time", "expire_time");
        sTodosProjectionMap.put("has_notification", "has_notification");
        sTodosProjectionMap.put("minutes", "minutes");
        sTodosProjectionMap.put("repeat", "repeat");
        sTodosProjectionMap.put("sound", "sound");
        sTodosProjectionMap.put("memo", "memo");
        sTodosProjectionMap.put("seq", "seq");
        sTodosProjectionMap.put("create_time", "create_time");
        sTodosProjectionMap.put("update_time", "update_time");
        sTodosProjectionMap.put("online_id", "online_id");
        sTodosProjectionMap.put("online_parent_id", "online_parent_id");
        sTodosProjectionMap.put("rev_time", "rev_time");
        sTodosProjectionMap.put("status", "status");

        sFoldersProjectionMap = new HashMap<String, String>();
        sFoldersProjectionMap.put("_id", "_id");
        sFoldersProjectionMap.put("icon", "icon");
        sFoldersProjectionMap.put("title", "title");
        sFoldersProjectionMap.put("lock", "lock");
        sFoldersProjectionMap.put("seq", "seq");
        sFoldersProjectionMap.put("todo_count", "(SELECT COUNT(*) FROM todos WHERE todos.folder_id = folders._id AND todos.is_done = 0 AND todos.status != 'D') AS todo_count");
        sFoldersProjectionMap.put("create_time", "create_time");
        sFoldersProjectionMap.put("update_time", "update_time");
        sFoldersProjectionMap.put("online_id", "online_id");
        sFoldersProjectionMap.put("rev_time", "rev_time");
        sFoldersProjectionMap.put("status", "status");

        sTodosSearchProjectionMap = new HashMap<String, String>();
        sTodosSearchProjectionMap.put("_id", "todos._id AS _id");
        sTodosSearchProjectionMap.put("folder_id", "folder_id");
        sTodosSearchProjectionMap.put("folder_color", "folders.icon AS folder_color");
        sTodosSearchProjectionMap.put("folder_title", "folders.title AS folder_title");
        sTodosSearchProjectionMap.put("is_done", "is_done");
        sTodosSearchProjectionMap.put("is_favorite", "is_favorite");
        sTodosSearchProjectionMap.put("content", "content");
        sTodosSearchProjectionMap.put("expire_time", "expire_time");
        sTodosSearchProjectionMap.put("has_notification", "has_notification");
        sTodosSearchProjectionMap.put("memo", "memo");
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened and, if needed, created or upgraded
        // on the first getWritableDatabase or getReadableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String contentType;
        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                contentType = "vnd.android.cursor.dir/vnd.albetor.somtodo.folder";
                break;
            case FOLDER_ID:
                contentType = "vnd.android.cursor.item/vnd.albetor.somtodo.folder";
                break;
            case TODOS:
            case TODOS_SEARCH:
            case FOLDER_ID_TODOS:
                contentType = "vnd.android.cursor.dir/vnd.albetor.somtodo.todo";
                break;
            case TODO_ID:
            case FOLDER_ID_TODO_ID:
                contentType = "vnd.android.cursor.item/vnd.albetor.somtodo.todo";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return contentType;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table;
        String nullColumnHack;
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId;
        // Timestamps are whole seconds, matching the strftime('%s', 'now') values the triggers
        // write; for example 12,345,678 ms becomes 12345 s.
        long currentTime = (System.currentTimeMillis() / 1000);

        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                table = "folders";
                // nullColumnHack names a column that SQLiteDatabase.insert can set to NULL when
                // values is empty, since an INSERT needs at least one column.
                nullColumnHack = "title";
                // create_time, update_time and rev_time default to now only when absent; values
                // the caller supplies are kept.
                if (values.containsKey("create_time") == false) {
                    values.put("create_time", currentTime);
                }
                if (values.containsKey("update_time") == false) {
                    values.put("update_time", currentTime);
                }
                if (values.containsKey("rev_time") == false) {
                    values.put("rev_time", currentTime);
                }
                break;
            case TODOS:
                table = "todos";
                nullColumnHack = "content";
                break;
            case FOLDER_ID_TODOS:
                table = "todos";
                nullColumnHack = "content";
                if (values.containsKey("folder_id") == false) {
                    long folderId = Long.parseLong(uri.getPathSegments().get(1));
                    values.put("folder_id", folderId);
                }
                if (values.containsKey("create_time") == false) {
                    values.put("create_time", currentTime);
                }
                if (values.containsKey("update_time") == false) {
                    values.put("update_time", currentTime);
                }
                if (values.containsKey("rev_time") == false) {
                    values.put("rev_time", currentTime);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        rowId = db.insert(table, nullColumnHack, values);
        // SQLiteDatabase.insert reports failure as -1 rather than throwing, so the negative id is
        // turned into an SQLException here, before any notification is sent.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        Uri insertUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(insertUri, null);
        return insertUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        String finalWhere;
        long currentTime = (System.currentTimeMillis() / 1000);

        switch (sUriMatcher.match(uri)) {
            case TODOS:
                count = db.update("todos", values, where, whereArgs);
                return count;
            case FOLDERS:
                count = db.update("folders", values, where, whereArgs);
                break;
            case FOLDER_ID:
                // Only the presence of the move parameter matters; its value is never read. In a
                // move request the numeric segment is the folder's current seq, not its _id:
                // folders/3?move=1 with seq = 0 in values moves the folder at seq 3 to seq 0.
                // moveFoldersEntry sends its own notification.
                String moveFlag = uri.getQueryParameter("move");
                if (moveFlag != null && values.containsKey("seq")) {
                    int newSeq = values.getAsInteger("seq");
                    List<String> pathSegmentList = uri.getPathSegments();
                    int oldSeq = Integer.valueOf(pathSegmentList.get(1));
                    return moveFoldersEntry(db, oldSeq, newSeq);
                } else {
                    // Unless the caller set them, the row is stamped with the current time and
                    // status 'U'; a caller that passes status 'D' instead fires
                    // folder_update_dflag_trigger.
                    if (values.containsKey("update_time") == false) {
                        values.put("update_time", currentTime);
                    }
                    if (values.containsKey("rev_time") == false) {
                        values.put("rev_time", currentTime);
                    }
                    if (values.containsKey("status") == false) {
                        values.put("status", "U");
                    }
                    // The path id is ANDed in front of any caller clause, and whereArgs are passed
                    // on unchanged, so the caller's '?' placeholders still line up with its own
                    // arguments.
                    finalWhere = "_id = " + uri.getPathSegments().get(1);
                    if (where != null) {
                        finalWhere = finalWhere + " AND " + where;
                    }
                    count = db.update("folders", values, finalWhere, whereArgs);
                }
                break;
            case FOLDER_ID_TODOS:
                String changeFolderFlag = uri.getQueryParameter("change_folder");
                if (changeFolderFlag != null) {
                    long fromFolderId = Long.parseLong(uri
                            .getQueryParameter("from_folder"));
                    long toFolderId = Long.parseLong(uri
                            .getQueryParameter("to_folder"));
                    // Splitting an empty parameter yields one empty string, so a first element
                    // that trims to empty counts as no items: items= gives 0 ids, items=7, 9 gives
                    // [7, 9]. A non-numeric entry makes Long.parseLong throw
                    // NumberFormatException.
                    String[] undoneItems = uri.getQueryParameter("items").split(",");
                    int items_length = undoneItems.length;
                    if (undoneItems != null && undoneItems.length > 0
                            && undoneItems[0].trim().length() > 0) {
                        items_length = undoneItems.length;
                    } else {
                        items_length = 0;
                    }
                    long[] undoneItemIds = new long[items_length];
                    for (int i = 0; i < undoneItemIds.length; i++) {
                        undoneItemIds[i] = Long.parseLong(undoneItems[i].trim());
                    }
                    String[] doneItems = uri.getQueryParameter("done_items").split(",");
                    int done_items_length = doneItems.length;
                    if (doneItems != null && doneItems.length > 0
                            && doneItems[0].trim().length() > 0) {
                        done_items_length = doneItems.length;
                    } else {
                        done_items_length = 0;
                    }

                    long[] doneItemIds = new long[done_items_length];
                    for (int i = 0; i < doneItemIds.length; i++) {
                        doneItemIds[i] = Long.parseLong(doneItems[i].trim());
                    }
                    // Returns the combined length of both id lists, or 0 when the two folders are
                    // the same; changeFolderItems sends the notifications for both folders.
                    count = changeFolderItems(db, fromFolderId, toFolderId, undoneItemIds,
                            doneItemIds);
                    return count;
                } else {
                    if (values.containsKey("update_time") == false) {
                        values.put("update_time", currentTime);
                    }
                    if (values.containsKey("rev_time") == false) {
                        values.put("rev_time", currentTime);
                    }
                    if (values.containsKey("status") == false) {
                        values.put("status", "U");
                    }
                    // The folder id in the path is added to the where clause, so only that
                    // folder's rows change.
                    count = db.update("todos", values, DatabaseUtils.concatenateWhere(where, "folder_id = ?"),
                            DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)}));
                }
                break;
            case FOLDER_ID_TODO_ID:
                moveFlag = uri.getQueryParameter("move");
                if (moveFlag != null && values.containsKey("seq")) {
                    int newSeq = values.getAsInteger("seq");
                    List<String> segments = uri.getPathSegments();
                    long folderId = Long.valueOf(segments.get(1));
                    int oldSeq = Integer.valueOf(segments.get(3));
                    boolean isDone = Boolean.parseBoolean(uri.getQueryParameter("is_done"));
                    return moveTodosEntry(db, folderId, oldSeq, newSeq, isDone);
                } else {
                    if (values.containsKey("update_time") == false) {
                        values.put("update_time", currentTime);
                    }
                    if (values.containsKey("rev_time") == false) {
                        values.put("rev_time", currentTime);
                    }
                    if (values.containsKey("status") == false) {
                        values.put("status", "U");
                    }
                    finalWhere = "_id = " + uri.getPathSegments().get(3);
                    if (where != null) {
                        finalWhere = finalWhere + " AND " + where;
                    }
                    count = db.update("todos", values, finalWhere, whereArgs);
                }
                break;
            default:
                break;
        }
        // Observers of the request URI, and of its ancestors when they registered for descendants,
        // are told of the change. Unmatched URIs also reach here, with count 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private int changeFolderItems(SQLiteDatabase db, long fromFolderId, long toFolderId,
            long[] undoneItemIds, long[] doneItemIds) {
        if (fromFolderId != toFolderId) {
            int done_length = 0;
            int undone_length = undoneItemIds.length;
            done_length = doneItemIds.length;
            if (undone_length == 0 && done_length == 0) {
                return 0;
            }
            db.beginTransaction();
            try {
                // insert undone at undone first
                String newParent = "(SELECT online_id FROM folders WHERE _id = " + toFolderId
                        + ")";
                db.execSQL("UPDATE todos SET seq = seq + " + undone_length + " WHERE folder_id = "
                        + toFolderId + " AND is_done = 0");
                for (int i = 0; i < undone_length; i++) {
                    db.execSQL("UPDATE todos SET folder_id = " + toFolderId + ", online_parent_id = " + newParent + ", seq = "
                            + i + ", status = 'U', rev_time = strftime('%s', 'now')" + " WHERE _id = "
                            + undoneItemIds[i] + " AND is_done = 0");
                }
                // insert done item at done
                db.execSQL("UPDATE todos SET seq = seq + " + done_length + " WHERE folder_id = "
                        + toFolderId + " AND is_done = 1");
                for (int i = 0; i < done_length; i++) {
                    db.execSQL("UPDATE todos SET folder_id = " + toFolderId + ", online_parent_id = " + newParent + ", seq = "
                            + i + ", status = 'U', rev_time = strftime('%s', 'now')" + " WHERE _id = "
                            + doneItemIds[i] + " AND is_done = 1");
                }
                // Both folders get status 'U' and a fresh rev_time; if any statement throws,
                // endTransaction in the finally block rolls back every change made here and no
                // notification is sent.
                db.execSQL("UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id IN (" + fromFolderId + ", " + toFolderId + ")");
                db.setTransactionSuccessful();
                Uri uri = SomTodo.Todos.getContentUri(fromFolderId);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(SomTodo.Todos.getContentUri(toFolderId), null);
                return undone_length + done_length;
            } finally {
                db.endTransaction();
            }
        }
        return 0;
    }

    /**
     * Moves the folder at oldSeq to newSeq and closes the gap. The moved row is parked at seq -1
     * so the shift cannot touch it, the folders in between shift by one toward oldSeq, and the
     * parked row then takes newSeq. Example: oldSeq 1, newSeq 4: the folder at 1 goes to -1,
     * folders at 2, 3, 4 become 1, 2, 3, the parked one becomes 4, and 4 is returned. The result
     * is the size of the affected range, not a row count; equal seqs return 0 untouched. Assumes
     * no folder already holds seq -1.
     */
    private int moveFoldersEntry(SQLiteDatabase db, int oldSeq, int newSeq) {
        if (oldSeq == newSeq) {
            return 0;
        }
        db.beginTransaction();
        try {
            int count;
            // park the moved folder at seq -1 while the others shift
            db.execSQL("UPDATE folders SET seq = -1 WHERE seq = " + oldSeq);
            if (oldSeq < newSeq) {
                // the others decrease seq by 1
                db.execSQL("UPDATE folders SET seq = seq - 1" + " WHERE seq"
                        + " <= " + newSeq + " AND seq > " + oldSeq);
                count = newSeq - oldSeq + 1;
            } else { // oldSeq > newSeq
                // the others increase seq by 1
                db.execSQL("UPDATE folders SET seq = seq + 1" + " WHERE seq"
                        + " >= " + newSeq + " AND seq < " + oldSeq);
                count = oldSeq - newSeq + 1;
            }
            // _id 0 is excluded when restoring the parked row; the list change is then recorded on
            // folder _id 0, as folder_insert_trigger and folder_update_dflag_trigger also do.
            db.execSQL("UPDATE folders SET seq"
                    + " = " + newSeq + " WHERE seq = -1" + " AND _id != 0");
            db.execSQL("UPDATE folders SET status"
                    + " = 'U', rev_time = strftime('%s', 'now') WHERE _id = 0");
            db.setTransactionSuccessful();
            Uri uri = SomTodo.Folders.CONTENT_URI;
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private int moveTodosEntry(SQLiteDatabase db, long folderId, int oldSeq, int newSeq,
            boolean isDone) {
        if (oldSeq == newSeq) {
            return 0;
        }
        db.beginTransaction();
        try {
            int count;
            int is_done;
            // is_done is stored as 0 or 1, so the boolean is turned into that integer before being
            // spliced into the SQL.
            if (isDone) {
                is_done = 1;
            } else {
                is_done = 0;
            }
            // park the moved todo at seq -1 while the others shift
            db.execSQL("UPDATE todos SET seq"
                    + " = -1 WHERE seq = " + oldSeq + "   AND "
                    + "folder_id = " + folderId + "   AND is_done"
                    + " = " + is_done);
            if (oldSeq < newSeq) {
                // the others decrease seq by 1
                db.execSQL("UPDATE todos SET seq = seq - 1" + " WHERE seq"
                        + " <= " + newSeq + " AND seq > " + oldSeq
                        + "   AND folder_id = " + folderId + "   AND "
                        + "is_done = " + is_done);
                count = newSeq - oldSeq + 1;
            } else { // oldSeq > newSeq
                // the others increase seq by 1
                db.execSQL("UPDATE todos SET seq = seq + 1" + " WHERE seq"
                        + " >= " + newSeq + " AND seq < " + oldSeq
                        + "   AND folder_id = " + folderId + "   AND "
                        + "is_done = " + is_done);
                count = oldSeq - newSeq + 1;
            }
            db.execSQL("UPDATE todos SET seq = "
                    + newSeq + " WHERE seq = -1" + " AND "
                    + "folder_id = " + folderId + "   AND is_done"
                    + " = " + is_done);
            db.execSQL("UPDATE folders SET status"
                    + " = 'U', rev_time = strftime('%s', 'now') WHERE _id = " + folderId);
            db.setTransactionSuccessful();
            Uri uri = SomTodo.Todos.getContentUri(folderId);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        String finalWhere;

        switch (sUriMatcher.match(uri)) {
            case TODOS:
                count = db.delete("todos",
                        where, whereArgs);
                break;
            case TODO_ID:
                break;
            case FOLDERS:
                count = db.delete("folders",
                        where, whereArgs);
                break;
            case FOLDER_ID:
                finalWhere = "_id = " + uri.getPathSegments().get(1);
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.delete("folders",
                        finalWhere, whereArgs);
                break;
            case FOLDER_ID_TODOS:
                // The folder id is bound as an extra '?' argument appended after the caller's,
                // matching the clause concatenateWhere builds as (where) AND (folder_id = ?).
                count = db.delete("todos", DatabaseUtils.concatenateWhere(where, "folder_id = ?"),
                        DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {uri.getPathSegments().get(1)}));
                break;
            case FOLDER_ID_TODO_ID:
                finalWhere = "_id = " + uri.getPathSegments().get(3);
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.delete("todos", finalWhere, whereArgs);
                break;
            default:
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        String orderBy = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case TODOS:
                qb.setTables("todos");
                qb.setProjectionMap(sTodosProjectionMap);
                if (sortOrder != null) {
                    orderBy = sortOrder;
                } else {
                    orderBy = "seq";
                }

                break;
            case TODO_ID:
                qb.setTables("todos");
                qb.setProjectionMap(sTodosProjectionMap);
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));

                break;
            case FOLDER_ID_TODOS:
                qb.setTables("todos");
                qb.setProjectionMap(sTodosProjectionMap);
                qb.appendWhere("folder_id = " + uri.getPathSegments().get(1));
                if (sortOrder != null) {
                    orderBy = sortOrder;
                } else {
                    orderBy = "seq";
                }
                break;
            case FOLDER_ID_TODO_ID:
                qb.setTables("todos");
                qb.setProjectionMap(sTodosProjectionMap);
                qb.appendWhere("_id = " + uri.getPathSegments().get(3));
                break;
            case FOLDERS:
                qb.setTables("folders");
                qb.setProjectionMap(sFoldersProjectionMap);
                if (sortOrder != null) {
                    orderBy = sortOrder;
                } else {
                    orderBy = "seq";
                }
                break;
            case FOLDER_ID:
                qb.setTables("folders");
                qb.setProjectionMap(sFoldersProjectionMap);
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));

                break;
            case TODOS_SEARCH:
                qb.setTables("todos LEFT OUTER JOIN "
                        + "folders ON " +
                        "todos.folder_id = folders._id");
                qb.setProjectionMap(sTodosSearchProjectionMap);
                if (uri.getPathSegments().size() > 2) {
                    String searchText = uri.getPathSegments().get(2);
                    qb.appendWhere("content LIKE ");
                    qb.appendWhereEscapeString("%" + searchText + "%");
                }
                if (sortOrder != null)
                    orderBy = sortOrder;
                else {
                    orderBy = "(CASE WHEN folder_id = 0 THEN -1 ELSE folders.seq END), "
                            + "todos.is_done, "
                            + "todos.seq";

                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // The cursor watches the request URI and its descendants, so a notifyChange from any write
        // on this URI or a row below it tells the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Triggers are installed before the default rows go in, so the insert triggers set the
         * seeded rows' seq order; onUpgrade reuses createTables and createTriggers on their own.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            createTriggers(db);
            insertDefaultItem(db);
        }
        
        /**
         * Both tables use INTEGER PRIMARY KEY, so _id is the rowid and is assigned automatically
         * when an insert leaves it out.
         */
        private void createTables(SQLiteDatabase db) {
            StringBuilder sql;

            sql = new StringBuilder();
            sql.append("CREATE TABLE folders (");
            sql.append("_id INTEGER PRIMARY KEY, ");
            sql.append("icon INTEGER, ");
            sql.append("title TEXT, ");
            sql.append("lock INTEGER, ");
            sql.append("seq INTEGER DEFAULT 0, ");
            sql.append("create_time INTEGER, ");
            sql.append("update_time INTEGER, ");
            // online_id is UNIQUE, but SQLite lets many rows hold NULL in a UNIQUE column, so any
            // number of rows without an online id can coexist.
            sql.append("online_id TEXT UNIQUE, ");
            sql.append("rev_time INTEGER, ");
            // status must be one of four letters and defaults to 'A' when an insert leaves it out;
            // any other value makes the statement fail the CHECK.
            sql.append("status TEXT NOT NULL CHECK(status IN" + " ('A', " + 
                    "'U', " + 
                    "'D', " + 
                    "'S')) DEFAULT 'A'");
            sql.append(");");
            db.execSQL(sql.toString());

            // create todos table
            sql = new StringBuilder();
            sql.append("CREATE TABLE todos (");
            sql.append("_id INTEGER PRIMARY KEY, ");
            sql.append("folder_id INTEGER, ");
            sql.append("content TEXT, ");
            sql.append("is_done INTEGER DEFAULT 0, ");
            sql.append("is_favorite INTEGER DEFAULT 0, ");
            sql.append("expire_time INTEGER DEFAULT 0, ");
            sql.append("has_notification INTEGER, ");
            sql.append("minutes INTEGER, ");
            sql.append("repeat INTEGER, ");
            sql.append("sound INTEGER, ");
            sql.append("memo TEXT, ");
            sql.append("seq INTEGER DEFAULT 0, ");
            sql.append("create_time INTEGER, ");
            sql.append("update_time INTEGER, ");
            sql.append("online_id TEXT UNIQUE, ");
            sql.append("online_parent_id TEXT, ");
            sql.append("rev_time INTEGER, ");
            sql.append("status TEXT NOT NULL CHECK(status IN"
                    + " ('A', " + "'U', "
                    + "'D', " + "'S')) DEFAULT 'A'");
            sql.append(");");
            db.execSQL(sql.toString());
        }
        
        /**
         * Installs the triggers that keep ordering, deletion marks and sync links consistent
         * without help from the provider code; IF NOT EXISTS skips any trigger whose name is
         * already present. The first, for folders inserted without online_id, raises the seq of
         * every other folder except _id 0 by one and stamps folder _id 0.
         */
        private void createTriggers(SQLiteDatabase db) {
            // insert trigger for folder 
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "folder_insert_trigger INSERT ON folders WHEN NEW.online_id IS NULL"
                    + " BEGIN "
                    + " UPDATE folders SET seq = seq + 1" 
                    + " WHERE _id NOT IN (0, NEW._id);"
                    + " UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id = 0;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "folder_update_dflag_trigger UPDATE ON folders WHEN NEW.status = 'D'"
                    + " BEGIN "
                    + " UPDATE todos SET rev_time = strftime('%s', 'now'), status = 'D' WHERE folder_id = NEW._id;"
                    + " DELETE FROM folders WHERE _id = NEW._id AND online_id IS NULL;"
                    + " UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id = 0;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "todo_insert_trigger AFTER INSERT ON todos WHEN NEW.online_id IS NULL"
                    + " BEGIN "
                    + " UPDATE todos SET online_parent_id = (SELECT online_id FROM folders WHERE _id = NEW.folder_id) WHERE _id = NEW._id;"
                    + " UPDATE todos SET seq = seq + 1" 
                    + " WHERE folder_id = NEW.folder_id"
                    + " AND is_done = NEW.is_done" 
                    + " AND _id != NEW._id;" 
                    + " UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id = NEW.folder_id;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "todo_update_dflag_trigger UPDATE ON todos WHEN NEW.status = 'D'"
                    + " BEGIN "
                    + " DELETE FROM todos WHERE _id = NEW._id AND online_id IS NULL;"
                    + " UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id = NEW.folder_id;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "todo_update_done_trigger UPDATE OF is_done ON todos"
                    + " BEGIN "
                    + " UPDATE todos SET seq = 0 WHERE _id = NEW._id;"
                    + "UPDATE todos SET seq = seq + 1" 
                    + " WHERE folder_id = NEW.folder_id"
                    + " AND is_done = NEW.is_done" 
                    + " AND _id != NEW._id;" 
                    + "UPDATE folders SET rev_time = strftime('%s', 'now'), status = 'U' WHERE _id = NEW.folder_id;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "folder_sync_insert_trigger AFTER INSERT ON folders WHEN NEW.online_id NOT NULL BEGIN"
                    + " UPDATE todos SET folder_id = NEW._id WHERE online_parent_id = NEW.online_id;"
                    + " END");

            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "folder_sync_update_trigger AFTER UPDATE OF online_id ON folders WHEN NEW.online_id NOT NULL BEGIN"
                    + " UPDATE todos SET online_parent_id = NEW.online_id WHERE folder_id = NEW._id;" 
                    + " END");
            
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "todo_sync_insert_trigger AFTER INSERT ON todos WHEN NEW.online_id NOT NULL BEGIN"
                    + " UPDATE todos SET folder_id = (SELECT _id FROM folders WHERE online_id = NEW.online_parent_id) WHERE _id = NEW._id;" 
                    + " END");
            // Fires only when old and new online_parent_id are both non-NULL and differ, because
            // != with a NULL operand is NULL, not true; folder_id is then recomputed from the
            // folder with that online_id, or NULL if none.
            db.execSQL(" CREATE TRIGGER IF NOT EXISTS "
                    + "todo_update_online_parent_id_trigger UPDATE OF online_parent_id ON todos WHEN OLD.online_parent_id != NEW.online_parent_id BEGIN"
                    + " UPDATE todos SET folder_id = (SELECT _id FROM folders WHERE online_id = NEW.online_parent_id) WHERE _id = NEW._id;" 
                    + " END");
        }
        
        private void insertDefaultItem(SQLiteDatabase db) {
            long currentTime = (System.currentTimeMillis() / 1000);

            if (Utils.getLanguage().equals(Locale.JAPAN.toString())
                    || Utils.getLanguage().equals(Locale.CHINA.toString())) {
                // Folders
                ContentValues folderValues = new ContentValues();

                // insert folder for Japan and China
                folderValues.put("icon", 1);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_02));
                folderValues.put("create_time", currentTime);
                folderValues.put("update_time", currentTime);
                folderValues.put("rev_time", currentTime);
                folderValues.put("seq", 0);
                // Every default folder is inserted with seq 0 and no online_id, so
                // folder_insert_trigger raises the earlier ones: after this branch's three inserts
                // the icon 0 folder has seq 0, the icon 2 folder 1 and the icon 1 folder 2.
                db.insert("folders", null, folderValues);

                // insert folder for Japan and China
                folderValues.put("icon", 2);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_01));
                db.insert("folders", null, folderValues);

                // insert default folder for Japan and China
                folderValues.put("icon", 0);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_00));
                long firstFolderId = db.insert("folders", null, folderValues);

                // Favorite Todos
                ContentValues todoValues = new ContentValues();
                todoValues.put("folder_id", 0);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_home_01));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_home_01_memo));
                todoValues.put("create_time", currentTime);
                todoValues.put("update_time", currentTime);
                todoValues.put("rev_time", currentTime);
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", 0);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_home_00));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_home_00_memo));
                db.insert("todos", null, todoValues);

                // Japan and China Todos
                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_04));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_03));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_02));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_01));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_00));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);
            } else {
                // Folders
                ContentValues folderValues = new ContentValues();

                // This branch inserts three folders in the order icon 2, icon 0, icon 1; the
                // trigger leaves the icon 1 folder at seq 0, the icon 0 folder at 1 and the icon 2
                // folder at 2.
                folderValues.put("icon", 2);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_03));
                folderValues.put("create_time", currentTime);
                folderValues.put("update_time", currentTime);
                folderValues.put("rev_time", currentTime);
                folderValues.put("seq", 0);
                long thirdFolderId = db.insert("folders", null, folderValues);

                folderValues.put("icon", 0);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_02));
                db.insert("folders", null, folderValues);

                folderValues.put("icon", 1);
                folderValues
                        .put("title", mContext.getString(R.string.default_folder_01));
                long firstFolderId = db.insert("folders", null, folderValues);

                // Favorite Todos
                ContentValues todoValues = new ContentValues();
                todoValues.put("folder_id", 0);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_02));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_00_02_memo));
                todoValues.put("create_time", currentTime);
                todoValues.put("update_time", currentTime);
                todoValues.put("rev_time", currentTime);
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", 0);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_00_01));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_00_01_memo));
                db.insert("todos", null, todoValues);

                // Todos
                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_01_05));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_01_04));
                todoValues.put("is_done", 1);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_01_03));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_01_02));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", firstFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_01_01));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 1);
                todoValues.putNull("memo");
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", thirdFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_03_04));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_03_04_memo));
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", thirdFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_03_03));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_03_03_memo));
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", thirdFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_03_02));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_03_02_memo));
                db.insert("todos", null, todoValues);

                todoValues.put("folder_id", thirdFolderId);
                todoValues.put("content", mContext
                        .getString(R.string.default_todo_03_01));
                todoValues.put("is_done", 0);
                todoValues.put("is_favorite", 0);
                todoValues.put("memo", mContext
                        .getString(R.string.default_todo_03_01_memo));
                db.insert("todos", null, todoValues);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades from any version below 3 by rebuilding both tables: the old ones are
            // renamed aside, the current schema is created, rows are copied, and the old tables
            // are dropped. Other version pairs do nothing.
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("ALTER TABLE folders RENAME TO old_folders");
                db.execSQL("ALTER TABLE todos RENAME TO old_todos");
                createTables(db);
                db.execSQL("INSERT INTO folders (_id, icon, title, seq, create_time, update_time, online_id, rev_time, status) SELECT * FROM old_folders");
                // The new tables have no triggers yet, so copied rows keep their seq, status and
                // link columns as they were.
                db.execSQL("INSERT INTO todos SELECT * FROM old_todos");
                db.execSQL("DROP TABLE old_folders");
                db.execSQL("DROP TABLE old_todos");
                // Renaming keeps a table's triggers under their names and DROP TABLE removes them,
                // so any same-named triggers on the old tables are gone by now and IF NOT EXISTS
                // does not skip the new ones.
                createTriggers(db);
            }

        }

    }
}
