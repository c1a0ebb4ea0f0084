package com.albetor.somtodo.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.albetor.somtodo.database.DbUtils;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.SomLog;

import java.util.ArrayList;
import java.util.List;

public class TodoRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private int mAppWidgetId;
    private long mFolderId;
    /**
     * Never reassigned. update clears and refills it, and onDestroy clears it.
     */
    private List<WidgetTodoItem> mItems = new ArrayList<WidgetTodoItem>();

    public TodoRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Read only here, so a later change to the widget's folder setting is not seen by this
        // instance.
        mFolderId = WidgetFolderConfigure.loadFolderId(mContext, mAppWidgetId);
        SomLog.i("widget", "TodoRemoteViewsFactory");
        SomLog.d("widget", "mAppWidgetId " + mAppWidgetId);
        SomLog.d("widget", "folderId " + mFolderId);
        SomLog.v("widget", "------------------------");
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null for an empty list. Otherwise an out-of-range position throws from List.get.
     */
    public WidgetTodoItem getItem(int position) {
        if (mItems != null && mItems.size() != 0) {
            return mItems.get(position);
        }
        return null;
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the list position.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        update();
    }

    private void update() {
        SomLog.i("widget", "TodoRemoteViewsFactory update");
        // The fallback is written to the field, so later updates keep querying folder 0.
        if (!DbUtils.existsFolder(mContext, mFolderId)) {
            mFolderId = 0;
        }
        mItems.clear();
        String[] projection = {
                "_id",
                "is_done",
                "is_favorite",
                "content",
                "expire_time",
        };
        Uri uri = SomTodo.Todos.getContentUri(mFolderId);
        // No sort order is passed, so items come in the provider's default order.
        Cursor cursor = mContext.getContentResolver().query(uri, projection,
                "status != 'D' AND is_done = 0", null, null);

        // A failure while reading is only logged. mItems keeps the rows added before it, and the
        // cursor is closed in either case.
        try {
            if (cursor.moveToFirst()) {
                do {
                    WidgetTodoItem item = new WidgetTodoItem();
                    item._id = cursor.getLong(0);
                    item.isDone = cursor.getInt(1) > 0;
                    item.isFavorite = cursor.getInt(2) > 0;
                    item.content = cursor.getString(3);
                    // Kept as stored in the column. The list provider multiplies the same column
                    // by 1000 before formatting it.
                    item.expireTime = cursor.getLong(4);
                    mItems.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SomLog.e("widget", "" + e.getMessage());
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onDataSetChanged() {
        update();
    }

    @Override
    public void onDestroy() {
        mItems.clear();
    }
}
