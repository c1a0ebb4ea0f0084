package com.albetor.somtodo.database;

import android.content.Context;
import android.database.Cursor;

import com.albetor.somtodo.database.SomTodo.CommonNoteColumns;
import com.albetor.somtodo.database.SomTodo.Folders;
import com.albetor.somtodo.database.SomTodo.SyncItemColumns;
import com.albetor.somtodo.database.SomTodo.TodoColumns;
import com.albetor.somtodo.database.SomTodo.Todos;

public class DbUtils {

	/**
	 * The online id is passed as a selection argument, so the provider binds it rather than
	 * splicing it into the SQL text.
	 */
	public static boolean existsFolder(Context context, String onlineId) {
		String[] projection = new String[]{
				CommonNoteColumns.COUNT_AS_COUNT
		};

		String selection = SyncItemColumns.ONLINE_ID + " = ?";
		String[] selectionArgs = new String[]{
				String.valueOf(onlineId)
		};

		Cursor cursor = context.getContentResolver().query(
				Folders.CONTENT_URI, projection, selection, selectionArgs,
				null);

		try {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			return count > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A long cannot carry quotes, so it is concatenated directly; id 42 gives the selection _id =
	 * 42.
	 */
	public static boolean existsFolder(Context context, long id) {

		String[] projection = new String[]{
				CommonNoteColumns.COUNT_AS_COUNT
		};

		String selection = Folders._ID + " = " + id;
		
		Cursor cursor = context.getContentResolver().query(
				Folders.CONTENT_URI, projection, selection, null,
				null);
		
		try {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			return count > 0;
		} finally {
			cursor.close();
		}
	}
	
	public static boolean existsTodo(Context context, String onlineId) {
		String[] projection = new String[]{
				CommonNoteColumns.COUNT_AS_COUNT
		};

		String selection = SyncItemColumns.ONLINE_ID + " = ?";
		String[] selectionArgs = new String[]{
				String.valueOf(onlineId)
		};

		Cursor cursor = context.getContentResolver().query(
				Todos.CONTENT_URI, projection, selection, selectionArgs,
				null);
		cursor.moveToFirst();

		// The result is held in a local so the cursor is closed before the value is returned.
		boolean exists;
		try {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			exists = count > 0;
		} finally {
			cursor.close();
		}

		return exists;
	}

	public static boolean existsTodo(Context context, long id) {
		String[] projection = new String[]{
				CommonNoteColumns.COUNT_AS_COUNT
		};

		String selection = TodoColumns._ID + " = " + id;

		Cursor cursor = context.getContentResolver().query(
				Todos.CONTENT_URI, projection, selection, null,
				null);
		cursor.moveToFirst();

		boolean exists;
		try {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			exists = count > 0;
		} finally {
			cursor.close();
		}

		return exists;
	}
}
