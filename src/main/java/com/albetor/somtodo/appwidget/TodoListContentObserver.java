package com.albetor.somtodo.appwidget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Rebuilds the whole widget on every change to the observed URI, ignoring selfChange, on the
 * thread of the given Handler.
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
        HoneycombTodoListWidgetProvider.updateWidget(mContext, mAppWidgetId);
    }
}
