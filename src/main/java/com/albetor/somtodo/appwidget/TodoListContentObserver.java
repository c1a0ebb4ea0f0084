package com.albetor.somtodo.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Rebuilds the whole paged widget, from its first page, on every change to the observed URI,
 * ignoring selfChange, on the thread of the given Handler.
 */
public class TodoListContentObserver extends ContentObserver {
    private Context mContext;
    private int mAppWidgetId;

    public TodoListContentObserver(Context context, int appWidgetId,
                                   Handler handler) {
        super(handler);
        mContext = context;
        mAppWidgetId = appWidgetId;
    }

    @Override
    public void onChange(boolean selfChange) {
        AppWidgetManager.getInstance(mContext).updateAppWidget(mAppWidgetId,
                TodoListWidgetProvider.buildPage(mContext, mAppWidgetId, 0));
    }
}
