/*
 * Supplies the rows of the list built by HoneycombTodoListWidgetProvider. The service hands each
 * widget's intent to a factory, and getViewAt turns the item at a position into one row. Each
 * clickable part of a row gets a fill-in intent whose extras (widget id, item id, viewId and, for
 * the toggles, the current state) merge into the provider's click template. A tap therefore
 * arrives at the provider's onReceive.
 */
package com.albetor.somtodo.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.albetor.somtodo.R;

import java.util.Calendar;

public class HoneycombTodoListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The intent is the per-widget service intent, with the widget id in its extras and data,
		// and it is passed on to the factory.
		return (new TodoListRemoteViewsFactory(this.getApplicationContext(),
				intent));
	}

	private static class TodoListRemoteViewsFactory extends
			TodoRemoteViewsFactory {

		public TodoListRemoteViewsFactory(Context context, Intent intent) {
			super(context, intent);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(getContext().getPackageName(),
					R.layout.honeycomb_todo_list_widget_item);

			WidgetTodoItem item = getItem(position);
			if (item.isDone) {
				rv.setImageViewResource(R.id.done_check,
						R.drawable.btn_done_check_on);
			} else {
				rv.setImageViewResource(R.id.done_check,
						R.drawable.btn_done_check_off);
			}
			Bundle doneBundle = new Bundle();
			doneBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
			doneBundle.putLong(HoneycombTodoListWidgetProvider.EXTRA_ITEM_ID, item._id);
			// The current state travels with the click, so onReceive can write its opposite
			// without reading the row.
			doneBundle.putBoolean("is_done", item.isDone);
			doneBundle.putInt("viewId", R.id.done_check);
			Intent clickIntent = new Intent();
			clickIntent.putExtras(doneBundle);
			rv.setOnClickFillInIntent(R.id.done_check, clickIntent);

			if (item.isFavorite) {
				rv.setImageViewResource(R.id.favorite_check,
						R.drawable.btn_favorite_on);
			} else {
				rv.setImageViewResource(R.id.favorite_check,
						R.drawable.btn_favorite_off);
			}
			Bundle favoriteBundle = new Bundle();
			favoriteBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					getAppWidgetId());
			favoriteBundle.putLong(
					HoneycombTodoListWidgetProvider.EXTRA_ITEM_ID, item._id);
			favoriteBundle.putBoolean("is_favorite", item.isFavorite);
			favoriteBundle.putInt("viewId", R.id.favorite_check);
			clickIntent = new Intent();
			clickIntent.putExtras(favoriteBundle);
			rv.setOnClickFillInIntent(R.id.favorite_check, clickIntent);

            rv.setTextViewText(R.id.content_text, item.content);

			// tomorrowMillis is the next local midnight: at 15:00 it is 00:00 at the start of the
			// following day.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long tomorrowMillis = cal.getTimeInMillis();
			// expireTime is in seconds and is multiplied by 1000 to get milliseconds; zero or
			// negative hides the text. Anything due before the next midnight, including overdue
			// items, gets the first color and later ones the second: due at 23:00 today gives the
			// first, 09:00 tomorrow the second.
			if (item.expireTime > 0) {
				rv.setViewVisibility(R.id.expire_time_text, View.VISIBLE);
				rv.setTextViewText(R.id.expire_time_text, DateFormat.format(
						getContext().getString(R.string.date_format),
						item.expireTime * 1000L));
				if (item.expireTime * 1000L < tomorrowMillis) {
					rv.setTextColor(R.id.expire_time_text, 0xFFEB5E7C);
				} else {
					rv.setTextColor(R.id.expire_time_text, 0xFF989898);
				}
			} else {
				rv.setViewVisibility(R.id.expire_time_text, View.GONE);
			}
			// Feed the fillInIntent the widget ID, the item's ID and the
			// pressed view's ID

			Bundle bundle = new Bundle();
			bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
			bundle.putLong(HoneycombTodoListWidgetProvider.EXTRA_ITEM_ID,
					item._id);
			bundle.putInt("viewId", R.id.todo_item_container);

			final Intent fillInIntent = new Intent();
			fillInIntent.putExtras(bundle);

			// 클릭 시 안에 설정한 값 가져가기
			rv.setOnClickFillInIntent(R.id.todo_item_container, fillInIntent);

			return (rv);
		}
	}
}
