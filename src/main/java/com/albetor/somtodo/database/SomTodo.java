package com.albetor.somtodo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public class SomTodo {
	
    public static final String AUTHORITY = "com.albetor.provider.SomTodo";
    
    private SomTodo() {}
    
    /**
     * Raw SQL expressions meant to sit in a projection array; each ends in an alias so the result
     * column can be found by name, e.g. COUNT_AS_COUNT yields one column named count.
     */
    public static class CommonNoteColumns {
        public static String COUNT_AS_SEQ = "COUNT(*) AS seq";
        public static String COUNT_AS_COUNT = "COUNT(*) AS count";
        public static String AS_TYPE_1 = "1 as type";
        /**
         * IFNULL falls back to the local _id when online_id is NULL, so a row not yet synced still
         * gets a folder_id value.
         */
        public static String IFNULL_ONLINE_ID_AS_FOLDER_ID = "IFNULL(online_id, _id) AS folder_id";
        public static String AS_ITEM_TYPE_0 = "0 AS item_type";
        public static String AS_ITEM_TYPE_1 = "1 AS item_type";
        public static String ID_CHECK = "IFNULL(online_id, _id) AS folder_id";
    }
    
	public interface FolderColumns extends android.provider.BaseColumns {
		public static final String ICON = "icon";
		public static final String TITLE = "title";
		public static final String CREATE_TIME = "create_time";
		public static final String UPDATE_TIME = "update_time";
		public static final String SEQ = "seq";
		public static final String TODO_COUNT = "todo_count";
		public static final String LOCK = "lock";
	}
	
	/**
	 * Besides these, BaseColumns adds _id and _count to every interface extending it.
	 */
	public interface SyncItemColumns extends android.provider.BaseColumns {
		public static final String STATUS = "status";
		public static final String REV_TIME  = "rev_time";
		public static final String ONLINE_ID = "online_id";
	}
	
	public interface SyncChildItemColumns extends SyncItemColumns {
		public static final String ONLINE_PARENT_ID = "online_parent_id";
	}
    
    public static final class Folders implements FolderColumns, SyncItemColumns {
    	public static final String TABLE_NAME = "folders";
        /**
         * The path is the folders table under AUTHORITY; CONTENT_TYPE below describes a list of
         * rows and CONTENT_ITEM_TYPE a single row.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.albetor.somtodo.folder";
        public static final String CONTENT_ITEM_TYPE = 
            "vnd.android.cursor.item/vnd.albetor.somtodo.folder";
        private Folders() {}
        
        public static final String DEFAULT_SORT_ORDER = SEQ;

    	/**
    	 * Reorders a folder by updating folders/{fromSeq}?move=true with the new seq. The move flag
    	 * travels in the URI, not in the values. Returns true when at least one row changed.
    	 */
    	public static final boolean moveItem(ContentResolver cr, int fromSeq, int toSeq) {
        	Uri.Builder builder = CONTENT_URI.buildUpon()
        		.appendEncodedPath(String.valueOf(fromSeq))
        		.appendQueryParameter("move", "true");
            Uri uri = builder.build();
        	
            ContentValues values = new ContentValues();
        	values.put(SEQ, toSeq);
        	
        	return cr.update(uri, values, null, null) != 0;
        }

    }
    
    public interface TodoColumns extends android.provider.BaseColumns {
		public static final String CONTENT = "content";
		public static final String MEMO = "memo";
		public static final String FOLDER_ID = "folder_id";
		public static final String SEQ = "seq";
		public static final String IS_DONE = "is_done";
		public static final String HAS_NOTIFICAION = "has_notification";
		public static final String REPEAT = "repeat";
		public static final String SOUND = "sound";
		public static final String EXPIRE_TIME = "expire_time";
		public static final String CREATE_TIME = "create_time";
		public static final String UPDATE_TIME = "update_time";
		public static final String FOLDER_TITLE = "folder_title";
		public static final String FOLDER_COLOR = "folder_color";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String MINUTES = "minutes";

	    /**
	     * Values stored in the repeat column, from 0 for no repeat up through 5 for yearly.
	     */
	    public static final int REPEAT_NONE = 0;
	    public static final int REPEAT_HOUR = 1;
	    public static final int REPEAT_DAY = 2;
	    public static final int REPEAT_WEEK = 3;
	    public static final int REPEAT_MONTH = 4;
	    public static final int REPEAT_YEAR = 5;
	}
    
    
    
    public static final class Todos implements TodoColumns, SyncChildItemColumns {
    	public static final String TABLE_NAME = "todos";
    	public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
    	public static final Uri CONTENT_SEARCH_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME + "/" + "search");
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.albetor.somtodo.todo";
    	public static final String CONTENT_ITEM_TYPE = 
    		"vnd.android.cursor.item/vnd.albetor.somtodo.todo";
    	
    	private Todos() {}
    	
    	public static final Uri getContentUri(long folderId) {
    		return Uri.parse("content://" + AUTHORITY + "/folders/" + folderId + "/todos");
    	}
    	
    	public static final String DEFAULT_SORT_ORDER = SEQ;
    	public static final String SEARCH_ORDER = 
    			"(CASE WHEN folder_id = 0 THEN -1 ELSE folders.seq END), " + 
    			TABLE_NAME + "." + TodoColumns.IS_DONE + ", " + TABLE_NAME + "." + DEFAULT_SORT_ORDER;

    	public static final boolean moveItem(ContentResolver cr, long folderId, int fromSeq, int toSeq, boolean isDone) {
        	Uri.Builder builder = Todos.getContentUri(folderId).buildUpon()
        		.appendEncodedPath(String.valueOf(fromSeq))
        		.appendQueryParameter("move", "true")
        		.appendQueryParameter("is_done", Boolean.toString(isDone));
            Uri uri = builder.build();
        	
            ContentValues values = new ContentValues();
        	values.put(SEQ, toSeq);

        	return cr.update(uri, values, null, null) != 0;
        }
    	
    	/**
    	 * All arguments travel as query parameters and the update carries no ContentValues, so the
    	 * provider must read them from the URI. Both id arrays are joined with commas and no
    	 * trailing comma: {4, 9, 12} becomes 4,9,12, and an empty array becomes an empty string. A
    	 * null array throws when its length is read.
    	 */
    	public static final boolean changeFolderItems(ContentResolver cr, long fromFolderId, long toFolderId, long[] items, long[] doneItems) {
    		StringBuilder itemsStringBuilder = new StringBuilder();
    		for (int i = 0, len = items.length; i < len; i++) {
    			itemsStringBuilder.append(items[i]);
    			if(i < len - 1) itemsStringBuilder.append(',');
    		}

    		StringBuilder doneItemsStringBuilder = new StringBuilder();
    		for (int i = 0, len = doneItems.length; i < len; i++) {
    			doneItemsStringBuilder.append(doneItems[i]);
    			if(i < len - 1) doneItemsStringBuilder.append(',');
    		}

    		// from_folder repeats the folder id already in the path.
    		Uri.Builder builder = Todos.getContentUri(fromFolderId).buildUpon()
	    		.appendQueryParameter("change_folder", "true")
	    		.appendQueryParameter("from_folder", String.valueOf(fromFolderId))
	    		.appendQueryParameter("to_folder", String.valueOf(toFolderId))
	    		.appendQueryParameter("items", itemsStringBuilder.toString())
	    		.appendQueryParameter("done_items", doneItemsStringBuilder.toString());

    		Uri uri = builder.build();

    		return cr.update(uri, null, null, null) != 0;
    	}
    	
    }
}
