package com.albetor.somtodo.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.DbUtils;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TodoListWidgetProvider extends AppWidgetProvider {
    /**
     * Rows per page; also used to compute the query OFFSET and the per-slot broadcast request
     * codes.
     */
    private static final int PAGE_ITEM_COUNT = 6;
    private static final String ACTION_ITEM_DONE_CLICK = "ITEM_DONE_CLICK";
    private static final String EXTRA_IS_DONE = "is_done";
    private static final String EXTRA_ITEM_ID = "item_id";
    private static final String EXTRA_IS_FAVORITE = "is_favorite";
    private static final String ACTION_ITEM_FAVORITE_CLICK = "ITEM_FAVORITE_CLICK";
    private static final String EXTRA_FOLDER_ID = "folder_id";
    private static final String ACTION_PREV_CLICK = "PREV_CLICK";
    private static final String ACTION_NEXT_CLICK = "NEXT_CLICK";
    /**
     * Kept in a static, so it lasts only as long as the process; registerContentObserver adds
     * entries for widgets that are missing from it.
     */
    private static Map<Integer, ContentObserver> sWidgetContentObservers = new HashMap<Integer, ContentObserver>();


    /**
     * Returns null when a configured folder has no row with status other than 'D'. Callers pass
     * the result straight to updateAppWidget.
     */
    static RemoteViews buildPage(Context context, int appWidgetId, int page) {
        long folderId = WidgetFolderConfigure.loadFolderId(context, appWidgetId);
        boolean isFolderConfigured = folderId != -1;
        // isFolderConfigured is computed before this fallback. A widget set to a since-removed
        // folder, say 7, drops its old observer, shows folder 0, and still passes the
        // isFolderConfigured check below, so it gets a new observer on the folder 0 URI.
        if (folderId == -1 || !DbUtils.existsFolder(context, folderId)) {
            ContentObserver observer = sWidgetContentObservers.remove(appWidgetId);
            if (observer != null) {
                context.getContentResolver().unregisterContentObserver(observer);
            }
            folderId = 0;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todo_list_widget);

        Uri uri = SomTodo.Todos.getContentUri(folderId);
        Uri folderUri = ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, folderId);

        // Registers only once per widget id, and never for a widget that has no configured folder.
        if (!sWidgetContentObservers.containsKey(appWidgetId) && isFolderConfigured) {
            TodoListContentObserver contentObserver = new TodoListContentObserver(context, appWidgetId, new Handler());
            sWidgetContentObservers.put(appWidgetId, contentObserver);
            context.getContentResolver().registerContentObserver(folderUri, true, contentObserver);
        }

        // Folder 0 gets a fixed title and binds the add action to empty_view; other folders take
        // their title from the provider and bind it to iv_empty.
        if (folderId == 0) {
            views.setTextViewText(R.id.folder_title_text, "HOME");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getActivity(context,
                    intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.folder_title_text, pi);

            intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(uri);
            intent.setPackage(context.getPackageName());
            pi = PendingIntent.getActivity(context,
                    intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.add_button, pi);
            views.setOnClickPendingIntent(R.id.empty_view, pi);
        } else {
            Cursor c = context.getContentResolver().query(folderUri, new String[]{"title"},
                    "status != 'D'", null, null);
            // No non-deleted folder row: the cursor is closed before returning null, so the widget
            // gets no page.
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            views.setTextViewText(R.id.folder_title_text, c.getString(0));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getActivity(context,
                    intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.folder_title_text, pi);

            intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(uri);
            intent.setPackage(context.getPackageName());
            pi = PendingIntent.getActivity(context,
                    intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.add_button, pi);
            views.setOnClickPendingIntent(R.id.iv_empty, pi);
            c.close();
        }

        String[] projection = new String[]{
                "_id",
                "is_done",
                "is_favorite",
                "content",
                "expire_time",
                "folder_id",
        };
        // Paging rides on the sort clause. For page 2 it reads "is_done, seq LIMIT 6 OFFSET 12",
        // which gives rows 13 to 18. The selection keeps only is_done = 0, so seq alone decides
        // the order.
        String sortOrder = "is_done, seq LIMIT " + PAGE_ITEM_COUNT + " OFFSET " + (page * PAGE_ITEM_COUNT);
        Cursor c = context.getContentResolver().query(uri, projection, "status != 'D' AND is_done = 0",
                null, sortOrder);
        SomLog.d("c.getCount() " + c.getCount());
        // addView appends, so earlier rows are cleared before this page is added.
        views.removeAllViews(R.id.todo_list);
        if (c.getCount() > 0) {
            // items expiring before the start of tomorrow are highlighted
            Calendar calendar = Calendar.getInstance();
            // Adds one day and then zeroes the time fields. A call at 15:30 yields 00:00 of the
            // next day in the default time zone.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long tomorrowLong = calendar.getTimeInMillis();
            // Always adds PAGE_ITEM_COUNT rows. Positions past the end of the cursor get a row
            // whose container is GONE.
            for (int i = 0; i < PAGE_ITEM_COUNT; i++) {
                RemoteViews todoView = new RemoteViews(context.getPackageName(), R.layout.todo_list_widget_item);
                if (c.moveToPosition(i)) {
                    long id = c.getLong(0);
                    boolean isDone = c.getInt(1) > 0;
                    boolean isFavorite = c.getInt(2) > 0;
                    // The query asks only for is_done = 0 rows, so this normally takes the off
                    // branch.
                    if (isDone) {
                        todoView.setImageViewResource(R.id.done_check, R.drawable.btn_done_check_on);
                    } else {
                        todoView.setImageViewResource(R.id.done_check, R.drawable.btn_done_check_off);
                    }

                    // Sends a broadcast back to this provider. It carries the item id, the row's
                    // own folder id (column 5) and the current state, so onReceive writes the
                    // opposite value.
                    Intent update = new Intent(context, TodoListWidgetProvider.class);
                    update.setAction(ACTION_ITEM_DONE_CLICK);
                    update.putExtra(EXTRA_ITEM_ID, id);
                    update.putExtra(EXTRA_FOLDER_ID, c.getLong(5));
                    update.putExtra(EXTRA_IS_DONE, isDone);
                    update.setPackage(context.getPackageName());
                    // The done and favorite request codes are the widget's slot, so two widgets
                    // never share one. Done, favorite and open intents in one slot differ by action
                    // or data, so they stay distinct. FLAG_UPDATE_CURRENT swaps in the new item's
                    // extras when the slot is rebuilt.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetId * PAGE_ITEM_COUNT + i, update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    todoView.setOnClickPendingIntent(R.id.done_check, pendingIntent);

                    if (isFavorite) {
                        todoView.setImageViewResource(R.id.favorite_check, R.drawable.btn_favorite_on);
                    } else {
                        todoView.setImageViewResource(R.id.favorite_check, R.drawable.btn_favorite_off);
                    }

                    update = new Intent(context, TodoListWidgetProvider.class);
                    update.setAction(ACTION_ITEM_FAVORITE_CLICK);
                    update.putExtra(EXTRA_ITEM_ID, id);
                    update.putExtra(EXTRA_FOLDER_ID, c.getLong(5));
                    update.putExtra(EXTRA_IS_FAVORITE, isFavorite);
                    pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetId * PAGE_ITEM_COUNT + i, update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    todoView.setOnClickPendingIntent(R.id.favorite_check, pendingIntent);

                    todoView.setTextViewText(R.id.content_text, c.getString(3));
                    // The column is multiplied by 1000 to get milliseconds. A value of 90 becomes
                    // 90,000 ms, and 0 or less hides the date text.
                    long expireTime = c.getLong(4) * 1000L;
                    if (expireTime > 0) {
                        todoView.setTextViewText(R.id.expire_time_text, Utils.getDate(expireTime));
                        // Anything earlier than the start of tomorrow, overdue items included,
                        // takes the first color; later dates take the second.
                        if (expireTime < tomorrowLong) {
                            todoView.setTextColor(R.id.expire_time_text, 0xffeb5e7c);
                        } else {
                            todoView.setTextColor(R.id.expire_time_text, 0xff989898);
                        }
                    } else {
                        todoView.setViewVisibility(R.id.expire_time_text, View.GONE);
                    }
                    todoView.setViewVisibility(R.id.todo_item_container, View.VISIBLE);
                    views.addView(R.id.todo_list, todoView);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(ContentUris.withAppendedId(uri, c.getLong(0)));
                    intent.setPackage(context.getPackageName());
                    // The request code is just the slot index i, but each intent's data URI
                    // carries the item id, so different items still get different PendingIntents.
                    PendingIntent pi = PendingIntent.getActivity(context,
                            i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    todoView.setOnClickPendingIntent(R.id.todo_item_view, pi);
                } else {
                    todoView.setViewVisibility(R.id.todo_item_container, View.GONE);
                    views.addView(R.id.todo_list, todoView);
                }
                // Every row but the sixth shows a divider, whether it holds an item or is a hidden
                // placeholder.
                if (i < PAGE_ITEM_COUNT - 1) {
                    todoView.setViewVisibility(R.id.divider, View.VISIBLE);
                } else {
                    todoView.setViewVisibility(R.id.divider, View.GONE);
                }
            }
        } else {
            // No rows on this page: a single empty-state layout replaces the list.
            RemoteViews todoView = new RemoteViews(context.getPackageName(), R.layout.todo_list_widget_empty);
            views.addView(R.id.todo_list, todoView);
        }
        c.close();

        projection = new String[]{SomTodo.CommonNoteColumns.COUNT_AS_COUNT};
        // Counts every unfinished, non-deleted item in the folder, not just this page, so the next
        // button can be decided.
        c = context.getContentResolver().query(uri, projection, "status != 'D' AND is_done = 0", null, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        if (page == 0) {
            // On page 0 the previous button is disabled and gets no click intent.
            views.setBoolean(R.id.prev_button, "setEnabled", false);
        } else {
            views.setBoolean(R.id.prev_button, "setEnabled", true);
            Intent update = new Intent(context, TodoListWidgetProvider.class);
            update.setAction(ACTION_PREV_CLICK);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // onReceive reads this "page" extra and rebuilds that page.
            update.putExtra("page", page - 1);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    update.hashCode(), update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.prev_button, pendingIntent);
        }

        // disable "next" when this is the last page
        if ((int) Math.ceil(count / ((double) PAGE_ITEM_COUNT)) - 1 <= page) {
            // The last page index is ceil(count / 6) - 1. With 13 items that is 3 - 1 = 2, so next
            // is off on page 2. With 0 items it is -1, so next is off on page 0.
            views.setBoolean(R.id.next_button, "setEnabled", false);
        } else {
            views.setBoolean(R.id.next_button, "setEnabled", true);
            Intent update = new Intent(context, TodoListWidgetProvider.class);
            update.setAction(ACTION_NEXT_CLICK);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            update.putExtra("page", page + 1);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    update.hashCode(), update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.next_button, pendingIntent);
        }

        return views;
    }


    /**
     * For each widget of this provider that is not already in the map and has a configured folder,
     * observes that folder's URI. Unlike buildPage, it does not check that the folder still
     * exists.
     */
    public static void registerContentObserver(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodoListWidgetProvider.class));
        for (int id : appWidgetIds) {
            if (sWidgetContentObservers.containsKey(id)) {
                continue;
            }

            long folderId = WidgetFolderConfigure.loadFolderId(context, id);

            if (folderId == -1) {
                continue;
            }

            Uri uri = ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, folderId);

            TodoListContentObserver contentObserver = new TodoListContentObserver(context, id, new Handler());
            sWidgetContentObservers.put(id, contentObserver);
            // Passing true makes the observer also fire for URIs below the folder URI.
            context.getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Previous/next rebuild the requested page here. Done/favorite only write to the provider
        // and start a sync, with no widget update in this method.
        String action = intent.getAction();
        RemoteViews views;
        if (ACTION_PREV_CLICK.equals(action) || ACTION_NEXT_CLICK.equals(action)) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing. A missing page falls
            // back to 0.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int page = intent.getIntExtra("page", 0);
            views = buildPage(context, appWidgetId, page);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        } else if (ACTION_ITEM_DONE_CLICK.equals(action)) {
            long id = intent.getLongExtra(EXTRA_ITEM_ID, -1);
            long folderId = intent.getLongExtra(EXTRA_FOLDER_ID, -1);
            boolean isDone = intent.getBooleanExtra(EXTRA_IS_DONE, false);
            // The item URI uses the folder id carried in the intent, or -1 if absent.
            Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
            ContentValues values = new ContentValues();
            // Writes the opposite of the state captured when the page was built; for example,
            // false captured then stores is_done true.
            values.put("is_done", !isDone);
            context.getContentResolver().update(uri, values, null, null);
            Utils.startSync(context, false, false);
        } else if (ACTION_ITEM_FAVORITE_CLICK.equals(action)) {
            long id = intent.getLongExtra(EXTRA_ITEM_ID, -1);
            long folderId = intent.getLongExtra(EXTRA_FOLDER_ID, -1);
            boolean isFavorite = intent.getBooleanExtra(EXTRA_IS_FAVORITE, false);
            Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
            ContentValues values = new ContentValues();
            values.put("is_favorite", !isFavorite);
            context.getContentResolver().update(uri, values, null, null);
            Utils.startSync(context, false, false);
        }
        // Passes every broadcast on to AppWidgetProvider, which dispatches the standard widget
        // actions to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each update resets the widget to page 0, discarding whatever page the user had moved to.
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views = buildPage(context, appWidgetIds[i], 0);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the widget's observer, if it has one, and removes its stored folder id, so a
        // reused id starts unconfigured.
        for (int appWidgetId : appWidgetIds) {
            ContentObserver observer = sWidgetContentObservers.remove(appWidgetId);
            if (observer != null) {
                context.getContentResolver().unregisterContentObserver(observer);
            }

            WidgetFolderConfigure.deleteFolderId(context, appWidgetId);
        }
    }
}
