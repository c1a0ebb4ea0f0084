package com.albetor.somtodo.database;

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
import com.albetor.somtodo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SomTodoProvider extends ContentProvider {

	private static final String TAG = "SomTodoProvider";

	private static final String DATABASE_NAME = "som_todo.db";

	/**
	 * Raising this past the version stored on the device makes `SQLiteOpenHelper` call
	 * `onUpgrade`, which rebuilds both tables when crossing to 3.
	 */
	private static final int DATABASE_VERSION = 3;

	private static HashMap<String, String> sTodosProjectionMap;

	private static HashMap<String, String> sFoldersProjectionMap;

    /**
     * Used only for the joined search query, so names shared by both tables must be qualified
     * here.
     */
    private static HashMap<String, String> sTodosSearchProjectionMap;

	/**
	 * Codes returned by `sUriMatcher`; every public entry point switches on them, and `getType`
	 * gives the list/item MIME split.
	 */
	private static final int TODOS = 1;

	private static final int TODO_ID = 2;

	private static final int FOLDERS = 3;

	private static final int FOLDER_ID = 4;

	private static final int FOLDER_ID_TODOS = 5;

	private static final int FOLDER_ID_TODO_ID = 6;

    private static final int TODOS_SEARCH = 7;

	private static final UriMatcher sUriMatcher;

	static {
		// `NO_MATCH` is returned for any unlisted path, which falls into each switch's default
		// branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos", TODOS);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos/#", TODO_ID);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders", FOLDERS);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#", FOLDER_ID);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#/todos", FOLDER_ID_TODOS);
		sUriMatcher.addURI("com.albetor.provider.SomTodo", "folders/#/todos/#", FOLDER_ID_TODO_ID);
        sUriMatcher.addURI("com.albetor.provider.SomTodo", "todos/search", TODOS_SEARCH);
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
		// These keys map to themselves, so whatever text the `SomTodo.CommonNoteColumns` constants
		// hold is passed through unchanged when a client requests it.
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.AS_TYPE_1, SomTodo.CommonNoteColumns.AS_TYPE_1);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0, SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.AS_ITEM_TYPE_1, SomTodo.CommonNoteColumns.AS_ITEM_TYPE_1);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.COUNT_AS_SEQ, SomTodo.CommonNoteColumns.COUNT_AS_SEQ);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.COUNT_AS_COUNT, SomTodo.CommonNoteColumns.COUNT_AS_COUNT);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.ID_CHECK, SomTodo.CommonNoteColumns.ID_CHECK);
		sTodosProjectionMap.put(SomTodo.CommonNoteColumns.IFNULL_ONLINE_ID_AS_FOLDER_ID, SomTodo.CommonNoteColumns.ID_CHECK);

		sFoldersProjectionMap = new HashMap<String, String>();
		sFoldersProjectionMap.put("_id", "_id");
		sFoldersProjectionMap.put("icon", "icon");
		sFoldersProjectionMap.put("title", "title");
		sFoldersProjectionMap.put("lock", "lock");
		sFoldersProjectionMap.put("seq", "seq");
		sFoldersProjectionMap.put("todo_count", "(SELECT COUNT(*) FROM todos WHERE " +
				"todos.folder_id = folders._id " + 
				"AND todos.is_done = 0 " + 
				"AND todos.status != 'D') AS todo_count");
		sFoldersProjectionMap.put("create_time", "create_time");
		sFoldersProjectionMap.put("update_time", "update_time");
		sFoldersProjectionMap.put("online_id", "online_id");
		sFoldersProjectionMap.put("rev_time", "rev_time");
		sFoldersProjectionMap.put("status", "status");
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.AS_TYPE_1, SomTodo.CommonNoteColumns.AS_TYPE_1);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0, SomTodo.CommonNoteColumns.AS_ITEM_TYPE_0);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.AS_ITEM_TYPE_1, SomTodo.CommonNoteColumns.AS_ITEM_TYPE_1);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.COUNT_AS_SEQ, SomTodo.CommonNoteColumns.COUNT_AS_SEQ);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.COUNT_AS_COUNT, SomTodo.CommonNoteColumns.COUNT_AS_COUNT);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.ID_CHECK, SomTodo.CommonNoteColumns.ID_CHECK);
		sFoldersProjectionMap.put(SomTodo.CommonNoteColumns.IFNULL_ONLINE_ID_AS_FOLDER_ID, SomTodo.CommonNoteColumns.ID_CHECK);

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

	/**
	 * Owns creation and upgrade of the schema; the context is kept only to read localized default
	 * strings.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		private Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			createTriggers(db);
			insertDefaultItem(db);
		}

		private void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE folders ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "icon INTEGER,"
					+ "title TEXT,"
					+ "lock INTEGER,"
					+ "seq INTEGER DEFAULT 0,"
					+ "create_time INTEGER,"
					+ "update_time INTEGER,"
					+ "online_id TEXT UNIQUE,"
					+ "rev_time INTEGER,"
					+ "status TEXT NOT NULL CHECK(status IN ('A', 'U', 'D', 'S')) DEFAULT 'A'"
					+ ");");

			db.execSQL("CREATE TABLE todos ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "folder_id INTEGER,"
					+ "content TEXT,"
					+ "is_done INTEGER DEFAULT 0,"
					+ "is_favorite INTEGER DEFAULT 0,"
					+ "expire_time INTEGER DEFAULT 0,"
					+ "has_notification INTEGER,"
					+ "minutes INTEGER,"
					+ "repeat INTEGER,"
					+ "sound INTEGER,"
					+ "memo TEXT,"
					+ "seq INTEGER DEFAULT 0,"
					+ "create_time INTEGER,"
					+ "update_time INTEGER,"
					+ "online_id TEXT UNIQUE,"
					+ "online_parent_id TEXT,"
					+ "rev_time INTEGER,"
					+ "status TEXT NOT NULL CHECK(status IN ('A', 'U', 'D', 'S')) DEFAULT 'A'"
					+ ");");
		}

		private void createTriggers(SQLiteDatabase db) {
			// For a locally created folder (no `online_id`), each other folder except `_id` 0
			// moves down one slot so the new one takes `seq` 0. Inserting A, B, C each with seq 0
			// ends as C=0, B=1, A=2. Row 0 is stamped 'U' with a new `rev_time`.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS folder_insert_trigger "
					+ "INSERT ON folders "
					+ "WHEN NEW.online_id IS NULL "
					+ "BEGIN "
					+ "UPDATE folders "
					+ "SET seq = seq + 1 "
					+ "WHERE _id NOT IN (0, NEW._id); "
					+ "UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id = 0; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS folder_update_dflag_trigger "
					+ "UPDATE ON folders "
					+ "WHEN NEW.status = 'D' "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'D' "
					+ "WHERE folder_id = NEW._id;"
					+ "DELETE FROM folders "
					+ "WHERE _id = NEW._id "
					+ "AND online_id IS NULL; "
					+ "UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id = 0; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS todo_insert_trigger "
					+ "AFTER INSERT ON todos "
					+ "WHEN NEW.online_id IS NULL "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET online_parent_id = "
					+ "(SELECT online_id "
					+ "FROM folders "
					+ "WHERE _id = NEW.folder_id) "
					+ "WHERE _id = NEW._id; "
					+ "UPDATE todos "
					+ "SET seq = seq + 1 "
					+ "WHERE folder_id = NEW.folder_id "
					+ "AND is_done = NEW.is_done "
					+ "AND _id != NEW._id; "
					+ "UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id = NEW.folder_id; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS todo_update_dflag_trigger "
					+ "UPDATE ON todos "
					+ "WHEN NEW.status = 'D' "
					+ "BEGIN "
					+ "DELETE FROM todos "
					+ "WHERE _id = NEW._id "
					+ "AND online_id IS NULL; "
					+ "UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id = NEW.folder_id; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS todo_update_done_trigger "
					+ "UPDATE OF is_done ON todos "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET seq = 0 "
					+ "WHERE _id = NEW._id;"
					+ "UPDATE todos "
					+ "SET seq = seq + 1 "
					+ "WHERE folder_id = NEW.folder_id "
					+ "AND is_done = NEW.is_done "
					+ "AND _id != NEW._id;"
					+ "UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id = NEW.folder_id; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS folder_sync_insert_trigger "
					+ "AFTER INSERT ON folders "
					+ "WHEN NEW.online_id NOT NULL "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET folder_id = NEW._id "
					+ "WHERE online_parent_id = NEW.online_id; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS folder_sync_update_trigger "
					+ "AFTER UPDATE OF online_id ON folders "
					+ "WHEN NEW.online_id NOT NULL "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET online_parent_id = NEW.online_id "
					+ "WHERE folder_id = NEW._id; "
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS todo_sync_insert_trigger "
					+ "AFTER INSERT ON todos "
					+ "WHEN NEW.online_id NOT NULL "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET folder_id = (SELECT _id "
					+ "FROM folders "
					+ "WHERE online_id = NEW.online_parent_id) "
					+ "WHERE _id = NEW._id; "
					+ "END");

			// Re-links `folder_id` when the online parent changes; a change from NULL does not
			// fire this, since comparing NULL with `!=` is not true in SQL.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS todo_update_online_parent_id_trigger "
					+ "UPDATE OF online_parent_id ON todos "
					+ "WHEN OLD.online_parent_id != NEW.online_parent_id "
					+ "BEGIN "
					+ "UPDATE todos "
					+ "SET folder_id = (SELECT _id "
					+ "FROM folders "
					+ "WHERE online_id = NEW.online_parent_id) "
					+ "WHERE _id = NEW._id; "
					+ "END");
		}

		private void insertDefaultItem(SQLiteDatabase db) {
			// Seconds, matching the `strftime('%s', 'now')` stamps written by the triggers.
			final long now = System.currentTimeMillis() / 1000;

			// Two different default sets are seeded, chosen by comparing the language string from
			// `Utils` with the Japan and China locale strings.
			if (Utils.getLanguageWeb().equals(Locale.JAPAN.toString())
				|| Utils.getLanguageWeb().equals(Locale.CHINA.toString())) {
				ContentValues folderValues = new ContentValues();
				folderValues.put("icon", 1);
				folderValues.put("title", mContext.getString(R.string.default_folder_02));
				folderValues.put("create_time", now);
				folderValues.put("update_time", now);
				folderValues.put("rev_time", now);
				folderValues.put("seq", 0);
				db.insert("folders", null, folderValues);

				// The same `ContentValues` is reused, so timestamps and seq 0 carry over and only
				// icon and title change; each insert's trigger pushes earlier folders down, so the
				// last inserted lists first.
				folderValues.put("icon", 2);
				folderValues.put("title", mContext.getString(R.string.default_folder_01));
				db.insert("folders", null, folderValues);

				folderValues.put("icon", 0);
				folderValues.put("title", mContext.getString(R.string.default_folder_00));
				long folderId3 = db.insert("folders", null, folderValues);

				ContentValues todoValues = new ContentValues();
				todoValues.put("folder_id", 0);
				todoValues.put("content", mContext.getString(R.string.default_todo_home_01));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_home_01_memo));
				todoValues.put("create_time", now);
				todoValues.put("update_time", now);
				todoValues.put("rev_time", now);
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", 0);
				todoValues.put("content", mContext.getString(R.string.default_todo_home_00));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.put("memo", mContext.getString(R.string.default_todo_home_00_memo));
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_04));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_03));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_02));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_01));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_00));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

			} else {
				ContentValues folderValues = new ContentValues();
				folderValues.put("icon", 2);
				folderValues.put("title", mContext.getString(R.string.default_folder_03));
				folderValues.put("create_time", now);
				folderValues.put("update_time", now);
				folderValues.put("rev_time", now);
				folderValues.put("seq", 0);
				long folderId1 = db.insert("folders", null, folderValues);

				folderValues.put("icon", 0);
				folderValues.put("title", mContext.getString(R.string.default_folder_02));
				db.insert("folders", null, folderValues);

				folderValues.put("icon", 1);
				folderValues.put("title", mContext.getString(R.string.default_folder_01));
				long folderId3 = db.insert("folders", null, folderValues);

				ContentValues todoValues = new ContentValues();
				todoValues.put("folder_id", 0);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_02));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_00_02_memo));
				todoValues.put("create_time", now);
				todoValues.put("update_time", now);
				todoValues.put("rev_time", now);
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", 0);
				todoValues.put("content", mContext.getString(R.string.default_todo_00_01));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.put("memo", mContext.getString(R.string.default_todo_00_01_memo));
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_01_05));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_01_04));
				todoValues.put("is_done", 1);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_01_03));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_01_02));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId3);
				todoValues.put("content", mContext.getString(R.string.default_todo_01_01));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 1);
				todoValues.putNull("memo");
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId1);
				todoValues.put("content", mContext.getString(R.string.default_todo_03_04));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_03_04_memo));
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId1);
				todoValues.put("content", mContext.getString(R.string.default_todo_03_03));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_03_03_memo));
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId1);
				todoValues.put("content", mContext.getString(R.string.default_todo_03_02));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_03_02_memo));
				db.insert("todos", null, todoValues);

				todoValues.put("folder_id", folderId1);
				todoValues.put("content", mContext.getString(R.string.default_todo_03_01));
				todoValues.put("is_done", 0);
				todoValues.put("is_favorite", 0);
				todoValues.put("memo", mContext.getString(R.string.default_todo_03_01_memo));
				db.insert("todos", null, todoValues);
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 3 && newVersion >= 3) {
				// The old tables are renamed aside, fresh tables with the current columns are
				// created under the original names, rows are copied, and the old tables are
				// dropped.
				db.execSQL("ALTER TABLE folders RENAME TO old_folders");
				db.execSQL("ALTER TABLE todos RENAME TO old_todos");
				createTables(db);
				// The old folders table must have exactly these nine columns in this order for
				// `SELECT *` to line up; `lock` stays NULL for migrated rows.
				db.execSQL("INSERT INTO folders"
							+ " ("
							+ "_id, "
							+ "icon, "
							+ "title, "
							+ "seq, "
							+ "create_time, "
							+ "update_time, "
							+ "online_id, "
							+ "rev_time, "
							+ "status"
							+ ") SELECT * FROM old_folders");
				db.execSQL("INSERT INTO todos SELECT * FROM old_todos");
				db.execSQL("DROP TABLE old_folders");
				db.execSQL("DROP TABLE old_todos");
				// Triggers are recreated only after the drops: renamed tables keep their triggers
				// until dropped, so the `IF NOT EXISTS` creates would otherwise be skipped.
				// Copying before this point also keeps the insert triggers from reshuffling `seq`
				// during migration.
				createTriggers(db);
			}
		}

	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Opening the helper does not touch the database file; it is opened or created on the
		// first `get*Database` call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case FOLDERS:
			return "vnd.android.cursor.dir/vnd.albetor.somtodo.folder";
		case FOLDER_ID:
			return "vnd.android.cursor.item/vnd.albetor.somtodo.folder";
		case TODOS:
		case TODOS_SEARCH:
		case FOLDER_ID_TODOS:
			return "vnd.android.cursor.dir/vnd.albetor.somtodo.todo";
		case TODO_ID:
		case FOLDER_ID_TODO_ID:
			return "vnd.android.cursor.item/vnd.albetor.somtodo.todo";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// All operations share one transaction, so a thrown exception skips
		// `setTransactionSuccessful` and `endTransaction` rolls the whole batch back.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();

		try {
			int len = operations.size();
			ContentProviderResult results[] = new ContentProviderResult[len];
			for (int i = 0; i < len; ++i) {
				ContentProviderOperation operation = operations.get(i);
				// Passing the growing `results` array lets a later operation use values produced
				// by earlier ones in the same batch.
				results[i] = operation.apply(this, results, i);
			}

			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		// The values are copied so the defaults added below do not show up in the caller's object.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = 0;

		final long now = System.currentTimeMillis() / 1000;

		switch (sUriMatcher.match(uri)) {
		case TODOS:
			// Unlike the folder-scoped branch, this path adds no timestamps; the second argument
			// names a column that may be NULL so an empty values set still inserts a row.
			rowId = db.insert("todos", "content", values);
			break;
		case FOLDERS:
			// Timestamps are filled only when the caller left them out, so sync code can supply
			// its own.
			if (values.containsKey("create_time") == false) {
				values.put("create_time", now);
			}
			if (values.containsKey("update_time") == false) {
				values.put("update_time", now);
			}
			if (values.containsKey("rev_time") == false) {
				values.put("rev_time", now);
			}
			rowId = db.insert("folders", "title", values);
			break;
		case FOLDER_ID_TODOS:
			if (values.containsKey("folder_id") == false) {
				values.put("folder_id", Long.parseLong(uri.getPathSegments().get(1)));
			}
			if (values.containsKey("create_time") == false) {
				values.put("create_time", now);
			}
			if (values.containsKey("update_time") == false) {
				values.put("update_time", now);
			}
			if (values.containsKey("rev_time") == false) {
				values.put("rev_time", now);
			}
			rowId = db.insert("todos", "content", values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// `SQLiteDatabase.insert` returns -1 on failure, which ends in the exception below; on
		// success the new row URI is both announced and returned.
		if (rowId >= 0) {
			Uri insertUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;

		final long now = System.currentTimeMillis() / 1000;

		switch (sUriMatcher.match(uri)) {
		case TODOS:
			// Returns before the `notifyChange` call at the end of the method, so this path sends
			// no notification itself.
			return db.update("todos", values, selection, selectionArgs);
		case FOLDER_ID_TODO_ID:
			if (uri.getQueryParameter("move") != null) {
				if (values.containsKey("seq")) {
					int seq = values.getAsInteger("seq");
					List<String> pathSegments = uri.getPathSegments();
					return moveTodosEntry(db, Long.valueOf(pathSegments.get(1)), Integer.valueOf(pathSegments.get(3)), seq, Boolean.parseBoolean(uri.getQueryParameter("is_done")));
				}
			}
			if (values.containsKey("update_time") == false) {
				values.put("update_time", now);
			}
			if (values.containsKey("rev_time") == false) {
				values.put("rev_time", now);
			}
			if (values.containsKey("status") == false) {
				values.put("status", "U");
			}
			String where = "_id = " + uri.getPathSegments().get(3);
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.update("todos", values, where, selectionArgs);
			break;
		case FOLDER_ID_TODOS:
			if (uri.getQueryParameter("change_folder") != null) {
				long fromFolderId = Long.parseLong(uri.getQueryParameter("from_folder"));
				long toFolderId = Long.parseLong(uri.getQueryParameter("to_folder"));

				String[] items = uri.getQueryParameter("items").split(",");
				int len = (items != null && items.length > 0 && items[0].trim().length() > 0) ? items.length : 0;
				long[] itemArray = new long[len];
				for (int i = 0; i < len; i++) {
					itemArray[i] = Long.parseLong(items[i].trim());
				}

				String[] doneItems = uri.getQueryParameter("done_items").split(",");
				int doneLen = (doneItems != null && doneItems.length > 0 && doneItems[0].trim().length() > 0) ? doneItems.length : 0;
				long[] doneItemArray = new long[doneLen];
				for (int i = 0; i < doneLen; i++) {
					doneItemArray[i] = Long.parseLong(doneItems[i].trim());
				}

				return changeFolderItems(db, fromFolderId, toFolderId, itemArray, doneItemArray);
			}
			if (values.containsKey("update_time") == false) {
				values.put("update_time", now);
			}
			if (values.containsKey("rev_time") == false) {
				values.put("rev_time", now);
			}
			if (values.containsKey("status") == false) {
				values.put("status", "U");
			}
			// The folder id from the path is appended as an extra bound argument after the
			// caller's own selection arguments.
			count = db.update("todos", values, DatabaseUtils.concatenateWhere(selection, "folder_id = ?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)}));
			break;
		case FOLDERS:
			count = db.update("folders", values, selection, selectionArgs);
			break;
		case FOLDER_ID:
			// The move form treats segment 1 as the folder's current `seq` position, not its
			// `_id`.
			if (uri.getQueryParameter("move") != null) {
				if (values.containsKey("seq")) {
					int seq = values.getAsInteger("seq");
					int fromPosition = Integer.valueOf(uri.getPathSegments().get(1));
					return moveFoldersEntry(db, fromPosition, seq);
				}
			}
			if (values.containsKey("update_time") == false) {
				values.put("update_time", now);
			}
			if (values.containsKey("rev_time") == false) {
				values.put("rev_time", now);
			}
			if (values.containsKey("status") == false) {
				values.put("status", "U");
			}
			where = "_id = " + uri.getPathSegments().get(1);
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.update("folders", values, where, selectionArgs);
			break;
		default:
			// Unmatched URIs update nothing and return 0, though a change is still notified.
			break;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private int changeFolderItems(SQLiteDatabase db, long fromFolderId, long toFolderId, long[] itemArray, long[] doneItemArray) {
		// Moving within the same folder or moving nothing does no work and returns 0.
		if (fromFolderId == toFolderId) return 0;
		int len = itemArray.length;
		int doneLen = doneItemArray.length;
		if (len == 0 && doneLen == 0) return 0;
		db.beginTransaction();
		try {
			String newParent = "(SELECT online_id FROM folders WHERE _id = " + toFolderId + ")";
			// Opens room at the top of the target's undone group. If the target holds undone seq 0
			// and 1 and two items move in, those become 2 and 3 and the moved items get 0 and 1.
			db.execSQL("UPDATE todos "
					+ "SET seq = seq + " + len + " "
					+ "WHERE folder_id = " + toFolderId + " "
					+ "AND is_done = 0");
			for (int i = 0; i < len; i++) {
				db.execSQL("UPDATE todos "
						+ "SET folder_id = " + toFolderId + ", "
						+ "online_parent_id = " + newParent + ", "
						+ "seq = " + i + ", "
						+ "status = 'U', "
						+ "rev_time = strftime('%s', 'now') "
						+ "WHERE _id = " + itemArray[i] + " "
						+ "AND is_done = 0");
			}
			// The same shifting and placement repeated for the done group, using `doneLen`.
			db.execSQL("UPDATE todos "
					+ "SET seq = seq + " + doneLen + " "
					+ "WHERE folder_id = " + toFolderId + " "
					+ "AND is_done = 1");
			for (int i = 0; i < doneLen; i++) {
				db.execSQL("UPDATE todos "
						+ "SET folder_id = " + toFolderId + ", "
						+ "online_parent_id = " + newParent + ", "
						+ "seq = " + i + ", "
						+ "status = 'U', "
						+ "rev_time = strftime('%s', 'now') "
						+ "WHERE _id = " + doneItemArray[i] + " "
						+ "AND is_done = 1");
			}
			// Both source and target folders are stamped so sync notices the change on each side.
			db.execSQL("UPDATE folders "
					+ "SET rev_time = strftime('%s', 'now'), "
					+ "status = 'U' "
					+ "WHERE _id IN (" + fromFolderId + ", " + toFolderId + ")");
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(SomTodo.Todos.getContentUri(fromFolderId), null);
			getContext().getContentResolver().notifyChange(SomTodo.Todos.getContentUri(toFolderId), null);
		} finally {
			db.endTransaction();
		}
		// Reports the number of ids requested, not the count of rows the updates matched.
		return len + doneLen;
	}

	private int moveFoldersEntry(SQLiteDatabase db, int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return 0;
		}
		db.beginTransaction();
		int result;
		try {
			// Parks the moving row at -1 so the range shift below cannot collide with it, then
			// drops it into the freed slot.
			db.execSQL("UPDATE folders "
							+ "SET seq = -1 "
							+ "WHERE seq = " + fromPosition);
			// Moving down from 1 to 3: seq 2 and 3 become 1 and 2, the parked row becomes 3, and 3
			// rows are reported. Moving up shifts the other way.
			if (fromPosition < toPosition) {
				db.execSQL("UPDATE folders "
								+ "SET seq = seq - 1 "
								+ "WHERE seq <= " + toPosition + " "
								+ "AND seq > " + fromPosition);
				result = toPosition - fromPosition + 1;
			} else {
				db.execSQL("UPDATE folders "
								+ "SET seq = seq + 1 "
								+ "WHERE seq >= " + toPosition + " "
								+ "AND seq < " + fromPosition);
				result = fromPosition - toPosition + 1;
			}
			// The `_id != 0` condition keeps row 0 from being placed into the list order.
			db.execSQL("UPDATE folders "
							+ "SET seq = " + toPosition + " "
							+ "WHERE seq = -1 "
							+ "AND _id != 0");
			// Row 0 is stamped as changed, as the folder triggers do, since the folder order has
			// changed.
			db.execSQL("UPDATE folders "
							+ "SET status = 'U', "
							+ "rev_time = strftime('%s', 'now') "
							+ "WHERE _id = 0");
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(SomTodo.Folders.CONTENT_URI, null);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	private int moveTodosEntry(SQLiteDatabase db, long folderId, int fromPosition, int toPosition, boolean isDone) {
		if (fromPosition == toPosition) return 0;
		db.beginTransaction();
		int result;
		try {
			// Same park, shift and place scheme as for folders, limited to one folder's done or
			// undone group. From 4 to 1: seq 1..3 become 2..4, the parked row becomes 1, and 4 is
			// returned.
			db.execSQL("UPDATE todos "
					+ "SET seq = -1 "
					+ "WHERE seq = " + fromPosition
					+ " AND folder_id = " + folderId
					+ " AND is_done = " + (isDone ? 1 : 0));
			if (fromPosition < toPosition) {
				db.execSQL("UPDATE todos "
						+ "SET seq = seq - 1 "
						+ "WHERE seq <= " + toPosition + " "
						+ "AND seq > " + fromPosition
						+ " AND folder_id = " + folderId
						+ " AND is_done = " + (isDone ? 1 : 0));
				result = toPosition - fromPosition + 1;
			} else {
				db.execSQL("UPDATE todos "
						+ "SET seq = seq + 1 "
						+ "WHERE seq >= " + toPosition + " "
						+ "AND seq < " + fromPosition
						+ " AND folder_id = " + folderId
						+ " AND is_done = " + (isDone ? 1 : 0));
				result = fromPosition - toPosition + 1;
			}
			db.execSQL("UPDATE todos "
					+ "SET seq = " + toPosition + " "
					+ "WHERE seq = -1 "
					+ "AND folder_id = " + folderId
					+ " AND is_done = " + (isDone ? 1 : 0));
			db.execSQL("UPDATE folders "
					+ "SET status = 'U', "
					+ "rev_time = strftime('%s', 'now') "
					+ "WHERE _id = " + folderId);
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(SomTodo.Todos.getContentUri(folderId), null);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case TODOS:
			// These are physical deletes; the soft-delete triggers run only when an update sets
			// `status` to 'D'.
			count = db.delete("todos", selection, selectionArgs);
			break;
		case FOLDERS:
			count = db.delete("folders", selection, selectionArgs);
			break;
		case FOLDER_ID:
			// The folder id from the path and the caller's selection must both match.
			String where = "_id = " + uri.getPathSegments().get(1);
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.delete("folders", where, selectionArgs);
			break;
		case FOLDER_ID_TODOS:
			// As in `update`, the folder id is bound as one more argument after the caller's
			// arguments.
			count = db.delete("todos", DatabaseUtils.concatenateWhere(selection, "folder_id = ?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)}));
			break;
		case FOLDER_ID_TODO_ID:
			where = "_id = " + uri.getPathSegments().get(3);
			if (selection != null) {
				where = where + " AND " + selection;
			}
			count = db.delete("todos", where, selectionArgs);
			break;
		default:
			break;
		}

		// Sent for every match code, including unmatched URIs where nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// In strict mode, projection columns outside the chosen projection map are rejected.
		qb.setStrict(true);

		switch (sUriMatcher.match(uri)) {
		case TODOS:
			qb.setTables("todos");
			qb.setProjectionMap(sTodosProjectionMap);
			// List URIs default to the stored `seq` order; single-row URIs below drop any sort
			// order, since one row needs none.
			if (sortOrder == null) {
				sortOrder = "seq";
			}
			break;
		case TODO_ID:
			qb.setTables("todos");
			qb.setProjectionMap(sTodosProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case FOLDERS:
			qb.setTables("folders");
			qb.setProjectionMap(sFoldersProjectionMap);
			if (sortOrder == null) {
				sortOrder = "seq";
			}
			break;
		case FOLDER_ID:
			qb.setTables("folders");
			qb.setProjectionMap(sFoldersProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			sortOrder = null;
			break;
		case FOLDER_ID_TODOS:
			qb.setTables("todos");
			qb.setProjectionMap(sTodosProjectionMap);
			qb.appendWhere("folder_id = " + uri.getPathSegments().get(1));
			if (sortOrder == null) {
				sortOrder = "seq";
			}
			break;
		case FOLDER_ID_TODO_ID:
			qb.setTables("todos");
			qb.setProjectionMap(sTodosProjectionMap);
			qb.appendWhere("_id = " + uri.getPathSegments().get(3));
			sortOrder = null;
			break;
        case TODOS_SEARCH:
            qb.setTables("todos LEFT OUTER JOIN folders ON todos.folder_id = folders._id");
            qb.setProjectionMap(sTodosSearchProjectionMap);
            String query;
            if (uri.getPathSegments().size() > 2) {
                query = uri.getPathSegments().get(2).replace("'", "''");
                qb.appendWhere("content LIKE '%" + query + "%'");
            }
            if (sortOrder == null) {
                // Home folder first, then by folder order, undone before done, then by position
                sortOrder = "(CASE WHEN folder_id = 0 THEN -1 ELSE folders.seq END), " 
                		+ "todos.is_done, " 
                		+ "todos.seq";
            }
            break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notifications on the requested URI, so the resolver can
		// signal readers when a write notifies it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

}
