package com.albetor.somtodo.service;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.database.DbUtils;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the context used for every provider query and, in mRev, the revision read by
 * its latest sync() call, so folder ordering depends on sync() having set it first.
 */
public class SomTodoSyncManager {
	private static final String TAG = "SomTodoSync";
	private Context mContext;
	/**
	 * Revision read at the start of sync(); when it is 0 or less, as when no revision was stored
	 * yet, getFoldersSeqOperations shifts every folder position down by one.
	 */
	private int mRev;

	public SomTodoSyncManager(Context context) {
		mContext = context;
	}

	/**
	 * Any step that throws stops the run before the revision is written, so a failed run asks the
	 * server for the same changes again next time.
	 */
	public void sync() throws SomTodoSyncException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to 0 when no revision is stored; the same value is passed to both pull steps as
		// the point to fetch changes from.
		int rev = sp.getInt("rev", 0);
		mRev = rev;
		SomApi api = new SomApi(mContext);
		// The token pair must be set before the first API call below.
		api.setAccessToken(PrefUtils.getOAuthToken(mContext), PrefUtils.getOAuthTokenSecret(mContext));

		checkItem(api, rev);
		updateItem(api);
		checkFolder(api, rev);
		int folderRev = updateFolder(api);
		// Math.max keeps the stored revision from going backwards: with rev 12 and a returned
		// folderRev of 10, 12 is kept; with 10 and 15, 15 is stored. commit() writes
		// synchronously.
		sp.edit().putInt("rev", Math.max(rev, folderRev)).commit();

		// Observers of the provider's root URI are told to reload only after all four batches have
		// been applied.
		mContext.getContentResolver().notifyChange(Uri.parse("content://com.albetor.provider.SomTodo"), null);
	}

	/**
	 * Only IOException is mapped to the network error code; parse and database errors are reported
	 * by syncCheckItem.
	 */
	private void checkItem(SomApi api, int rev) throws SomTodoSyncException {
		JSONObject result;
		try {
			result = api.checkItem(rev);
		} catch (IOException e) {
			throw new SomTodoSyncException("Network Error", SomTodoSyncException.ERROR_CODE_NETWORK);
		}
		syncCheckItem(result);
	}

	/**
	 * Turns the server's item change list into inserts, updates and deletes, all applied in one
	 * batch; any exception, JSON or provider, becomes one SomTodoSyncException.
	 */
	private void syncCheckItem(JSONObject result) throws SomTodoSyncException {
		try {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

			// A missing or null data field means there is nothing to apply, so no batch is sent.
			if (result.isNull("data")) {
				return;
			}
			JSONArray data = result.getJSONArray("data");
			int size = data.length();
			for (int i = 0; i < size; i++) {
				JSONObject item = data.getJSONObject(i);
				String itemId = item.getString("item_id");
				String status = item.getString("status");
				// sqlEscapeString quotes the server id so it can be placed in the selection as a
				// string literal.
				String whereClause = "online_id = " + DatabaseUtils.sqlEscapeString(itemId);

				if ("A".equals(status)) {
					// DbUtils.existsTodo is checked against the database as it is before this
					// batch runs, so the insert is skipped only for items already stored.
					boolean existsTodo = DbUtils.existsTodo(mContext, itemId);
					if (!existsTodo) {
						ContentValues values = parseItemToContentValues(item);
						// New items get local folder_id 0, the row id that syncCheckFolder gives
						// the folder sent with seq -1; the server folder id is kept in
						// online_parent_id.
						values.put("folder_id", 0);
						batch.add(buildItemInsertOperation(values));
					}
				} else if ("U".equals(status)) {
					long revTime = item.getLong("rev_time");
					ContentValues values = parseItemToContentValues(item);
					// The update only matches when the server copy is newer: with local rev_time
					// 100 and server 120 the row is overwritten, with local 130 it is left alone;
					// ifnull makes a null local rev_time count as 0.
					batch.add(buildItemUpdateOperation(values, whereClause + " AND ifnull(rev_time, 0) < " + revTime));
				} else if ("D".equals(status)) {
					// Deletes match on the online id alone, with no rev_time check.
					batch.add(buildItemDeleteOperation(whereClause));
				}
			}

			mContext.getContentResolver().applyBatch("com.albetor.provider.SomTodo", batch);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SomTodoSyncException("Check Item Sync Error");
		}
	}

	/**
	 * Copies only keys present in the JSON, so an update leaves columns the server did not send
	 * untouched; memo and expire_time are also skipped when JSON null. The server folder_id goes
	 * into online_parent_id, and status S keeps the row out of the next push.
	 */
	private ContentValues parseItemToContentValues(JSONObject item) throws JSONException {
		ContentValues values = new ContentValues();
		if (item.has("folder_id"))
			values.put("online_parent_id", item.getString("folder_id"));
		if (item.has("item_id"))
			values.put("online_id", item.getString("item_id"));
		if (item.has("content"))
			values.put("content", item.getString("content"));
		if (item.has("memo") && !item.isNull("memo"))
			values.put("memo", item.getString("memo"));
		if (item.has("expire_time") && !item.isNull("expire_time"))
			values.put("expire_time", item.getLong("expire_time"));
		if (item.has("is_done"))
			values.put("is_done", item.getBoolean("is_done"));
		if (item.has("is_favorite"))
			values.put("is_favorite", item.getBoolean("is_favorite"));
		if (item.has("create_time"))
			values.put("create_time", item.getLong("create_time"));
		if (item.has("update_time"))
			values.put("update_time", item.getLong("update_time"));
		if (item.has("rev_time"))
			values.put("rev_time", item.getLong("rev_time"));
		values.put("status", "S");

		return values;
	}

	/**
	 * Sends every pending local item change in one request and applies the server's
	 * acknowledgements.
	 */
	private void updateItem(SomApi api) throws SomTodoSyncException {
		String query = getItemUpdateJSONString();

		// send query string
		JSONObject result;
		try {
			result = api.updateItem(query);
		} catch (IOException e) {
			throw new SomTodoSyncException("Network Error", SomTodoSyncException.ERROR_CODE_NETWORK);
		}
		syncItemUpdateResult(result);
	}

	/**
	 * Builds {"items": [...]} from rows in status A, U or D, printed with an indent of 3; on a
	 * JSONException the result is null.
	 */
	private String getItemUpdateJSONString() {
		String[] projection = {
			"_id",
			"status",
			"online_id",
			"folder_id",
			"online_parent_id",
			"content",
			"memo",
			"expire_time",
			"is_done",
			"is_favorite",
			"create_time",
			"update_time",
			"seq"
		};

		// Rows in status S are already in sync and are not sent.
		String selection = "status IN ('A', 'U', 'D')";

		Cursor cursor = mContext.getContentResolver().query(SomTodo.Todos.CONTENT_URI, projection, selection, null, null);

		String query = null;

		try {
			JSONObject rootObject = new JSONObject();
			JSONArray itemsArray = new JSONArray();

			// With no rows, moveToFirst fails and the loop never runs, so the request carries an
			// empty items array.
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				JSONObject object = null;
				String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
				// A row with no online_id is sent as an add whatever its status, since the server
				// has no id for it to update or delete.
				if (cursor.isNull(cursor.getColumnIndexOrThrow("online_id"))) {
					object = getAddItemObject(cursor);
				} else if ("U".equals(status)) {
					object = getUpdateItemObject(cursor);
				} else if ("D".equals(status)) {
					object = getDeleteItemObject(cursor);
				}
				itemsArray.put(object);
				cursor.moveToNext();
			}
			cursor.close();

			rootObject.put("items", itemsArray);
			query = rootObject.toString(3);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return query;
	}

	/**
	 * Sends the local _id as app_item_id so the acknowledgement can name the row to link; the
	 * folder is sent by server id when known, else by local folder id as app_folder_id.
	 */
	private JSONObject getAddItemObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("app_item_id", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
		if (cursor.isNull(cursor.getColumnIndexOrThrow("online_parent_id"))) {
			object.put("app_folder_id", cursor.getString(cursor.getColumnIndexOrThrow("folder_id")));
		} else {
			object.put("folder_id", cursor.getString(cursor.getColumnIndexOrThrow("online_parent_id"))); 							// folder_id (string)
		}
		object.put("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));														// content (string)
		object.put("memo", cursor.getString(cursor.getColumnIndexOrThrow("memo")));
		object.put("expire_time", cursor.getLong(cursor.getColumnIndexOrThrow("expire_time")));
		object.put("is_done", cursor.getInt(cursor.getColumnIndexOrThrow("is_done")) != 0);
		object.put("is_favorite", cursor.getInt(cursor.getColumnIndexOrThrow("is_favorite")) != 0);
		object.put("create_time", cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));

		// The seq sent is the single value the COUNT_AS_SEQ projection returns over items in the
		// same local folder and done state whose local seq is lower and which are not pending
		// deletion.
		String[] projection ={SomTodo.CommonNoteColumns.COUNT_AS_SEQ};
		String selection = "folder_id = " + cursor.getLong(cursor.getColumnIndexOrThrow("folder_id")) + 			// seq (int)
			" AND is_done = " + cursor.getInt(cursor.getColumnIndexOrThrow("is_done")) +
			" AND seq < " + cursor.getInt(cursor.getColumnIndexOrThrow("seq")) + " AND status != 'D'";
		Cursor seqCursor = mContext.getContentResolver().query(SomTodo.Todos.CONTENT_URI, projection, selection, null, null);

		seqCursor.moveToFirst();

		object.put("seq", seqCursor.getInt(0));
		seqCursor.close();

		object.put("status", "A"); // status (string)

		return object;
	}

	/**
	 * Unlike an add, identifies the item by its server id and sends neither create_time nor seq.
	 */
	private JSONObject getUpdateItemObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("item_id", cursor.getString(cursor.getColumnIndexOrThrow("online_id")));// item_id (string)
		if (cursor.isNull(cursor.getColumnIndexOrThrow("online_parent_id"))) {
			object.put("app_folder_id", cursor.getString(cursor.getColumnIndexOrThrow("folder_id")));
		} else {
			object.put("folder_id", cursor.getString(cursor.getColumnIndexOrThrow("online_parent_id")));  							// folder_id (string)
		}
		object.put("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));
		object.put("memo", cursor.getString(cursor.getColumnIndexOrThrow("memo")));
		object.put("expire_time", cursor.getLong(cursor.getColumnIndexOrThrow("expire_time")));
		object.put("is_done", cursor.getInt(cursor.getColumnIndexOrThrow("is_done")) != 0);
		object.put("is_favorite", cursor.getInt(cursor.getColumnIndexOrThrow("is_favorite")) != 0);
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));
		object.put("status", "U");// status (string)

		return object;
	}

	/**
	 * A delete carries only the server id and update_time.
	 */
	private JSONObject getDeleteItemObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("item_id", cursor.getString(cursor.getColumnIndexOrThrow("online_id")));// item_id (string)
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));
		object.put("status", "D");																		// status (string)

		return object;
	}

	/**
	 * For each acknowledgement with status S, removes a row still marked D with that server id,
	 * then sets the row's status to S; other statuses are ignored.
	 */
	private void syncItemUpdateResult(JSONObject result) throws SomTodoSyncException {
		try {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

			if (result.isNull("data")) {
				return;
			}
			JSONArray data = result.getJSONArray("data");
			int size = data.length();
			for (int i = 0; i < size; i++) {
				JSONObject item = data.getJSONObject(i);
				String itemId = item.getString("item_id");
				String status = item.getString("status");

				String whereClause = "online_id = " + DatabaseUtils.sqlEscapeString(itemId);
				if ("S".equals(status)) {
					// The delete is queued before the status update; the other way round the row
					// would already be S and the status = 'D' condition would no longer match.
					batch.add(buildItemDeleteOperation(whereClause + " AND status = 'D'")); // delete item
					ContentValues values = new ContentValues();
					// isNull is true for a missing or JSON null key; when the server echoes
					// app_item_id the item was new, so its row is found by local _id and given its
					// server id.
					if (!item.isNull("app_item_id")) {
						values.put("online_id", itemId);
						whereClause = "_id = " + DatabaseUtils.sqlEscapeString(item.getString("app_item_id")); // app item id
					}
					values.put("status", status);
					batch.add(buildItemUpdateOperation(values, whereClause)); // update item status
				}
			}

			mContext.getContentResolver().applyBatch("com.albetor.provider.SomTodo", batch);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SomTodoSyncException("Item Update Sync Error");
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new SomTodoSyncException("Item Update Sync Error");
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			throw new SomTodoSyncException("Item Update Sync Error");
		}
	}

	/**
	 * Mirrors checkItem for folders: IOException becomes the network error code, everything else
	 * is handled in syncCheckFolder.
	 */
	private void checkFolder(SomApi api, int rev) throws SomTodoSyncException {
		JSONObject result;
		try {
			result = api.checkFolder(rev);
		} catch (IOException e) {
			throw new SomTodoSyncException("Network Error", SomTodoSyncException.ERROR_CODE_NETWORK);
		}
		syncCheckFolder(result);
	}

	/**
	 * The data field here is an object holding a folders array and optionally a root folder order
	 * with its root_rev_time; all changes and reorderings go into one batch.
	 */
	private void syncCheckFolder(JSONObject result) throws SomTodoSyncException {
		try {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

			if (result.isNull("data")) {
				return;
			}
			JSONObject data = result.getJSONObject("data");
			JSONArray folders = data.getJSONArray("folders");
			int size = folders.length();
			for (int i = 0; i < size; i++) {
				JSONObject folder = folders.getJSONObject(i);
				String folderId = folder.getString("folder_id");
				String status = folder.getString("status");
				String whereClause = "online_id = " + DatabaseUtils.sqlEscapeString(folderId);

				if ("A".equals(status)) {

					boolean existsFolder = DbUtils.existsFolder(mContext, folderId);
					if (!existsFolder) {
						ContentValues values = parseFolderToContentValues(folder);
						// A folder with seq -1 is stored as the local row with _id 0 and inserted
						// only if that row is missing; any other seq inserts a new row. A missing
						// seq throws and fails the whole step.
						int seq = folder.getInt("seq");
						if (seq != -1) {
							batch.add(buildFolderInsertOperation(values)); // insert folder
						} else if (seq == -1) {
							if (!DbUtils.existsFolder(mContext, 0L)) {
								values.put("_id", 0);
								batch.add(buildFolderInsertOperation(values)); // insert folder
							}
						}
					}
					// check item
					if (folder.has("item")) {
						JSONArray items = folder.getJSONArray("item");
						batch.addAll(getItemsSeqOperations(items));
					}
					if (folder.has("done")) {
						JSONArray items = folder.getJSONArray("done");
						batch.addAll(getItemsSeqOperations(items));
					}
				} else if ("U".equals(status)) {
					long revTime = folder.getLong("rev_time");
					ContentValues values = parseFolderToContentValues(folder);
					// As for items, ifnull makes a folder whose local rev_time is null count as 0, so
					// it is always overwritten.
					batch.add(buildFolderUpdateOperation(values, whereClause + " AND ifnull(rev_time, 0) < " + revTime));
					if (folder.has("item")) {
						// check revision time
						Cursor cursor = mContext.getContentResolver().query(SomTodo.Folders.CONTENT_URI, new String[] {"rev_time"}, "online_id = " + DatabaseUtils.sqlEscapeString(folderId), null, null);
						cursor.moveToFirst();
						if (cursor.getCount() > 0) {
							if (revTime > cursor.getLong(0)) {
								JSONArray items = folder.getJSONArray("item");
								batch.addAll(getItemsSeqOperations(items));
							}
						}
						cursor.close();
					}
					if (folder.has("done")) {
						Cursor cursor = mContext.getContentResolver().query(SomTodo.Folders.CONTENT_URI, new String[] {"rev_time"}, "online_id = " + DatabaseUtils.sqlEscapeString(folderId), null, null);
						cursor.moveToFirst();
						if (cursor.getCount() > 0) {
							if (revTime > cursor.getLong(0)) {
								JSONArray items = folder.getJSONArray("done");
								batch.addAll(getItemsSeqOperations(items));
							}
						}
						cursor.close();

					}
				} else if ("D".equals(status)) {
					batch.add(buildFolderDeleteOperation(whereClause));
				}
			}

			// The top-level folder order is applied when the local row _id 0 is missing or its
			// rev_time is older: stored 50 and root_rev_time 60 reorders, stored 70 does not.
			if (data.has("root")) {
				long rootRevTime = data.getLong("root_rev_time");
				Cursor cursor = mContext.getContentResolver().query(
						SomTodo.Folders.CONTENT_URI,
						new String[] {"rev_time"},
						"_id = 0",
						null,
						null);
				if (cursor.moveToFirst() && rootRevTime > cursor.getLong(0) || !cursor.moveToFirst()) {
					batch.addAll(getFoldersSeqOperations(data.getJSONArray("root")));
				}
				cursor.close();
			}

			mContext.getContentResolver().applyBatch("com.albetor.provider.SomTodo", batch);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SomTodoSyncException("Check Folders Sync Error");
		}
	}

	/**
	 * folder_id is required and throws if absent; the server's color goes into the icon column,
	 * times are read as strings, and status S marks the row as synchronized.
	 */
	private ContentValues parseFolderToContentValues(JSONObject folder) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("online_id", folder.getString("folder_id"));
		if (folder.has("title")) {
			values.put("title", folder.getString("title"));
		}
		if (folder.has("color")) {
			values.put("icon", folder.getInt("color"));
		}
		if (folder.has("create_time")) {
			values.put("create_time", folder.getString("create_time"));
		}
		if (folder.has("update_time")) {
			values.put("update_time", folder.getString("update_time"));
		}
		if (folder.has("rev_time")) {
			values.put("rev_time", folder.getString("rev_time"));
		}
		values.put("status", "S");
		return values;
	}

	/**
	 * Gives each listed folder a seq equal to its position, one less when mRev is 0 or less:
	 * ["x","y"] becomes -1 and 0 with mRev 0, and 0 and 1 with mRev 5.
	 */
	private ArrayList<ContentProviderOperation> getFoldersSeqOperations(JSONArray folders) throws JSONException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		int size = folders.length();
		for (int i = 0; i < size; i++) {
			String onlineId = folders.getString(i);
			int seq = i;
			if (mRev <= 0) {
				seq--;
			}

			ContentValues values = new ContentValues();
			values.put("seq", seq);
			operations.add(buildFolderUpdateOperation(values, "online_id = " + DatabaseUtils.sqlEscapeString(onlineId)));
		}
		return operations;
	}

	/**
	 * Sets each listed item's seq to its position in the array, matching items by server id.
	 */
	private ArrayList<ContentProviderOperation> getItemsSeqOperations(JSONArray items) throws JSONException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		int size = items.length();
		// check item
		for (int i = 0; i < size; i++) {
			String onlineId = items.getString(i);
			ContentValues values = new ContentValues();
			values.put("seq", i);
			operations.add(buildItemUpdateOperation(values, "online_id = " + DatabaseUtils.sqlEscapeString(onlineId)));
		}
		return operations;
	}

	/**
	 * Errors other than IOException leave result null; syncFolderUpdateResult then fails on it and
	 * reports a sync error. The revision it returns is what sync() stores.
	 */
	private int updateFolder(SomApi api) throws SomTodoSyncException {
		String query = getFolderUpdateJSONString();

		JSONObject result = null;
		try {
			result = api.updateFolder(query);
		} catch (IOException e) {
			throw new SomTodoSyncException("Network Error", SomTodoSyncException.ERROR_CODE_NETWORK);
		} catch (Exception e) {
			// ignored; result stays null
		}
		return syncFolderUpdateResult(result);
	}

	/**
	 * Selects folders never pushed (no online_id) or in status U or D and builds one JSON request,
	 * printed with an indent of 3; null on a JSONException.
	 */
	private String getFolderUpdateJSONString() {
		String[] projection = {
			"online_id", // for where
			"status", // for where
			"online_id",
			"_id", // app folder id
			"status",
			"title",
			"icon",
			"create_time",
			"update_time",
			"seq"
		};

		String selection = "online_id IS NULL OR status IN('U', 'D')";

		Cursor cursor = mContext.getContentResolver().query(SomTodo.Folders.CONTENT_URI, projection, selection, null, null);

		String query = null;

		try {
			JSONObject rootObject = new JSONObject();

			JSONArray foldersArray = new JSONArray();

			// moveToNext starts before the first row, so this visits every row and none on an
			// empty cursor.
			while (cursor.moveToNext()) {
				long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				String onlineId = cursor.getString(cursor.getColumnIndexOrThrow("online_id"));
				String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));

				// added for root only
				if (folderId == 0 && "U".equals(status)) {
					rootObject.put("root", getFolderSeqJSONArray());
					rootObject.put("root_item", getItemSeqJSONArray(folderId, onlineId, false));
					rootObject.put("root_done", getItemSeqJSONArray(folderId, onlineId, true));
				} else if (cursor.isNull(cursor.getColumnIndexOrThrow("online_id"))) {
					foldersArray.put(getAddFolderObject(cursor));
				} else if ("U".equals(status)) {
					foldersArray.put(getUpdateFolderObject(cursor));
				} else if ("D".equals(status)) {
					foldersArray.put(getDeleteFolderObject(cursor));
				}
			}
			cursor.close();

			// The folders key is sent only when there is something in it, always with a root
			// array, empty when row 0 was unchanged; with nothing pending the request is an empty
			// object.
			if (foldersArray.length() > 0) {
				rootObject.put("folders", foldersArray);
				if (!rootObject.has("root")) {
					rootObject.put("root", new JSONArray());
				}
			}

			query = rootObject.toString(3);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return query;
	}

	/**
	 * Lists every folder except row 0 and those pending deletion, in seq order, each given by the
	 * IFNULL_ONLINE_ID_AS_FOLDER_ID projection.
	 */
	private JSONArray getFolderSeqJSONArray() throws JSONException {
		JSONArray folderSeq = new JSONArray();

		String[] projection = {SomTodo.CommonNoteColumns.IFNULL_ONLINE_ID_AS_FOLDER_ID};

		Cursor cursor = mContext.getContentResolver().query(
				SomTodo.Folders.CONTENT_URI,
				projection,
				"status != 'D' AND _id != 0",
				null,
				"seq");
		while (cursor.moveToNext()) {
			String onlineId = cursor.getString(0);
			folderSeq.put(onlineId);
		}
		cursor.close();
		return folderSeq;
	}

	/**
	 * Lists the server ids of non-deleted items in one folder with the given done state, in seq
	 * order.
	 */
	private JSONArray getItemSeqJSONArray(long folderId, String onlineId, boolean isDone) throws JSONException {
		JSONArray itemSeq = new JSONArray();

		// items belonging to the folder by local id or by online parent id
		String selection = "(folder_id = " + folderId + " OR online_parent_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(onlineId)) + ")";

		selection += " AND status != 'D' AND is_done = " + (isDone ? 1 : 0);

		Cursor cursor = mContext.getContentResolver().query(SomTodo.Todos.CONTENT_URI, new String[] {"online_id"}, selection, null, "seq");
		while (cursor.moveToNext()) {
			onlineId = cursor.getString(0);
			itemSeq.put(onlineId);
		}
		cursor.close();

		return itemSeq;
	}

	/**
	 * Sends the local _id as app_folder_id so the acknowledgement can link it, plus the folder's
	 * item orders and a seq from COUNT_AS_SEQ over non-root, non-deleted folders with a lower
	 * local seq.
	 */
	private JSONObject getAddFolderObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		object.put("app_folder_id", String.valueOf(id));
		object.put("status", "A");
		object.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
		object.put("color", cursor.getInt(cursor.getColumnIndexOrThrow("icon")));
		object.put("create_time", cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));


		object.put("item", getItemSeqJSONArray(id, "", false));
		object.put("done", getItemSeqJSONArray(id, "", true));

		String[] projection ={SomTodo.CommonNoteColumns.COUNT_AS_SEQ};
		String selection = "_id != 0 AND seq < " + cursor.getInt(cursor.getColumnIndexOrThrow("seq")) + " AND status != 'D'";
		Cursor seqCursor = mContext.getContentResolver().query(SomTodo.Folders.CONTENT_URI, projection, selection, null, null);

		seqCursor.moveToFirst();

		object.put("seq", seqCursor.getInt(0));
		seqCursor.close();

		return object;
	}

	/**
	 * Identifies the folder by server id, takes status from the row, and sends its current item
	 * and done orders.
	 */
	private JSONObject getUpdateFolderObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		object.put("folder_id", cursor.getString(cursor.getColumnIndexOrThrow("online_id")));
		object.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
		object.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
		object.put("color", cursor.getInt(cursor.getColumnIndexOrThrow("icon")));
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));

		String onlineId = cursor.getString(cursor.getColumnIndexOrThrow("online_id"));
		object.put("item", getItemSeqJSONArray(id, onlineId, false));
		object.put("done", getItemSeqJSONArray(id, onlineId, true));

		return object;
	}

	/**
	 * A folder delete carries only the server id, status and update_time.
	 */
	private JSONObject getDeleteFolderObject(Cursor cursor) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("folder_id", cursor.getString(cursor.getColumnIndexOrThrow("online_id")));
		object.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
		object.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));
		return object;
	}

	/**
	 * A result of "error" aborts; rev is read before data so it is returned even when nothing is
	 * acknowledged. Each S entry deletes a row still marked D, then marks the row S, found by
	 * local _id and given its server id when app_folder_id is present.
	 */
	private int syncFolderUpdateResult(JSONObject result) throws SomTodoSyncException {
		try {
			String resultCode = result.getString("result");
			if ("error".equals(resultCode)) {
				throw new SomTodoSyncException("Sync Folder Update : Result Code Error");
			}

			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

			int rev = result.getInt("rev");

			if (result.isNull("data")) {
				return rev;
			}

			JSONArray data = result.getJSONArray("data");
			int size = data.length();
			for (int i = 0; i < size; i++) {
				ContentValues values = new ContentValues();
				JSONObject folder = data.getJSONObject(i);
				String folderId = folder.getString("folder_id");
				String status = folder.getString("status");
				String whereClause = "online_id = " + DatabaseUtils.sqlEscapeString(folderId);
				if ("S".equals(status)) {
					batch.add(buildFolderDeleteOperation(whereClause + " AND status = 'D'")); // delete folder
					if (folder.has("app_folder_id")) {
						values.put("online_id", folderId);
						whereClause = "_id = " + DatabaseUtils.sqlEscapeString(folder.getString("app_folder_id")); // app folder id
					}
					values.put("status", status);
					batch.add(buildFolderUpdateOperation(values, whereClause)); // update folder status
				}
			}

			mContext.getContentResolver().applyBatch("com.albetor.provider.SomTodo", batch);

			return rev;
		} catch (Exception e) {
			throw new SomTodoSyncException("Error - Sync Folder Update");
		}
	}

	// ==================== Item Helper
	private ContentProviderOperation buildItemInsertOperation(ContentValues values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SomTodo.Todos.CONTENT_URI);
		builder.withValues(values);
		return builder.build();
	}

	private ContentProviderOperation buildItemUpdateOperation(ContentValues values, String whereClause) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SomTodo.Todos.CONTENT_URI);
		builder.withValues(values);
		builder.withSelection(whereClause, null);
		return builder.build();
	}

	private ContentProviderOperation buildItemDeleteOperation(String whereClause) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SomTodo.Todos.CONTENT_URI);
		builder.withSelection(whereClause, null);
		return builder.build();
	}

	// ==================== Folder Helper
	private ContentProviderOperation buildFolderInsertOperation(ContentValues values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SomTodo.Folders.CONTENT_URI);
		builder.withValues(values);
		return builder.build();
	}

	private ContentProviderOperation buildFolderUpdateOperation(ContentValues values, String whereClause) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SomTodo.Folders.CONTENT_URI);
		builder.withValues(values);
		builder.withSelection(whereClause, null);
		return builder.build();
	}

	private ContentProviderOperation buildFolderDeleteOperation(String whereClause) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SomTodo.Folders.CONTENT_URI);
		builder.withSelection(whereClause, null);
		return builder.build();
	}
}
