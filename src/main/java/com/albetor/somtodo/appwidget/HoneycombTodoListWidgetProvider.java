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
import com.albetor.somtodo.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class HoneycombTodoListWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_ITEM_CLICK = "ITEM_CLICK";

	public static final String EXTRA_ITEM_ID = "item_id";

	/**
	 * Static, so every provider instance in the process shares one map. The map holds at most one
	 * observer per widget id, and each registration checks it first.
	 */
	private static Map<Integer, ContentObserver> sWidgetContentObservers = new HashMap<Integer, ContentObserver>();

	private static class HoneycombContentObserver extends ContentObserver {
		private Context mContext;
		private int mAppWidgetId;

		public HoneycombContentObserver(Context context, int appWidgetId,
				Handler handler) {
			super(handler);
			mContext = context;
			mAppWidgetId = appWidgetId;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Runs on the Handler's thread and rebuilds the whole widget, both title and list, for
			// the one widget id it was created with.
			HoneycombTodoListWidgetProvider.updateWidget(mContext, mAppWidgetId);
		}
	}

	/**
	 * Pushes fresh views, then reports that the list data changed so the list's factory is asked
	 * to refresh its rows.
	 */
	public static void updateWidget(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = HoneycombTodoListWidgetProvider.buildWidget(
				context, appWidgetId);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
				R.id.todo_list);
	}

	public static RemoteViews buildWidget(final Context context,
 final int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.honeycomb_todo_list_widget);

		setupTitle(context, views, appWidgetId);

		// Set up the intent that starts HoneycombTodoListWidgetService, which
		// provides the views for the list.
		Intent serviceIntent = new Intent(context,
				HoneycombTodoListWidgetService.class);

		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Embed the extras in the data so each widget gets its own intent.
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(R.id.todo_list, serviceIntent);
		// Set the empty view to be displayed if the collection is empty. It
		// must be a sibling view of the collection view.
		views.setEmptyView(R.id.todo_list, R.id.empty_view);

		// Bind a click listener template for the list items. A PendingIntent
		// template is needed since the AppWidgetProvider may not be in the
		// same process.
		Intent listClickIntent = new Intent(context,
				HoneycombTodoListWidgetProvider.class);
		listClickIntent.setPackage(context.getPackageName());
		listClickIntent.setAction(ACTION_ITEM_CLICK);
		listClickIntent.setData(Uri.parse(listClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// The template targets this provider with ITEM_CLICK. FLAG_MUTABLE lets each row's fill-in
		// intent add its extras (widget id, item id, viewId and state) before the broadcast
		// reaches onReceive.
		PendingIntent listClickPI = PendingIntent.getBroadcast(context, 0,
				listClickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_MUTABLE);
		views.setPendingIntentTemplate(R.id.todo_list, listClickPI);

		return views;
	}

	private static void setupTitle(final Context context, RemoteViews views,
 final int appWidgetId) {
		// loadFolderId gives -1 for a widget with no stored folder. isFolderConfigured is captured
		// before the fallback below rewrites folderId.
		long folderId = WidgetFolderConfigure.loadFolderId(context, appWidgetId);
		boolean isFolderConfigured = folderId != -1;
		// For an unconfigured widget, or one whose folder no longer exists, drop any observer and
		// show folder 0 instead.
		if (folderId == -1 || !DbUtils.existsFolder(context, folderId)) {
			ContentObserver observer =
                sWidgetContentObservers.remove(Integer.valueOf(appWidgetId));
			if (observer != null) {
				context.getContentResolver().unregisterContentObserver(observer);
			}
			folderId = 0L;
		}
		Uri folderUri = ContentUris.withAppendedId(
            SomTodo.Folders.CONTENT_URI, folderId);
		// Registers only for configured widgets without an observer. For a configured widget whose
		// folder vanished, the observer just removed is replaced by one on the folder-0 URI,
		// because folderUri was built after folderId became 0.
		if (!sWidgetContentObservers.containsKey(appWidgetId) && isFolderConfigured) {
			HoneycombContentObserver observer =
                new HoneycombContentObserver(context, appWidgetId, new Handler());
			sWidgetContentObservers.put(appWidgetId, observer);
			context.getContentResolver().registerContentObserver(folderUri, true, observer);
		}
		Uri uri = SomTodo.Todos.getContentUri(folderId);
		if (folderId == 0) {
			views.setViewVisibility(R.id.folder_title_text, View.GONE);
			views.setViewVisibility(R.id.folder_title_logo, View.VISIBLE);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(uri);
			viewIntent.setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, viewIntent.hashCode(), viewIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			views.setOnClickPendingIntent(R.id.folder_title_logo, pendingIntent);


			Intent addIntent = new Intent(Intent.ACTION_INSERT);
			addIntent.setData(uri);
			addIntent.setPackage(context.getPackageName());
			PendingIntent addPendingIntent = PendingIntent.getActivity(context, addIntent.hashCode(), addIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);
			views.setOnClickPendingIntent(R.id.add_button, addPendingIntent);
		} else {
			String[] projection = { "title" };
			// Excludes rows with status 'D', so a folder marked that way yields an empty cursor.
			String selection = "status != 'D'";
			Cursor cursor = context.getContentResolver().query(folderUri,
					projection, selection, null, null);
			// With no matching row, neither title view's visibility nor any click intent is set,
			// so the layout's defaults remain.
			if (cursor.moveToFirst()) {
				String title = cursor.getString(0);
				views.setViewVisibility(R.id.folder_title_logo, View.GONE);
				views.setViewVisibility(R.id.folder_title_text, View.VISIBLE);
				views.setTextViewText(R.id.folder_title_text, title);

				Intent viewIntent = new Intent(Intent.ACTION_VIEW);

				viewIntent.setData(uri);
				viewIntent.setPackage(context.getPackageName());
				PendingIntent pendingIntent = PendingIntent.getActivity(context, viewIntent.hashCode(), viewIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_MUTABLE);
				views.setOnClickPendingIntent(R.id.folder_title_text,
						pendingIntent);

				Intent addIntent = new Intent(Intent.ACTION_INSERT);
				addIntent.setData(uri);
				addIntent.setPackage(context.getPackageName());
				PendingIntent addPendingIntent = PendingIntent.getActivity(context, addIntent.hashCode(), addIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_MUTABLE);
				views.setOnClickPendingIntent(R.id.add_button, addPendingIntent);
			}
			cursor.close();
		}


	}

	/**
	 * Creates observers for each placed widget of this provider that has a stored folder but no
	 * map entry, as happens when the process starts with an empty static map. The new Handlers
	 * bind to the calling thread's Looper, so that thread must have one, and callbacks run there.
	 */
	public static void registerContentObserver(final Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		ComponentName componentName = new ComponentName(context,
				HoneycombTodoListWidgetProvider.class);
		final int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(componentName);

		for (final int appWidgetId : appWidgetIds) {
			if (!sWidgetContentObservers.containsKey(appWidgetId)) {
				long folderId = WidgetFolderConfigure.loadFolderId(context, appWidgetId);
				if (folderId != -1) {
					Uri folderUri = ContentUris.withAppendedId(
							SomTodo.Folders.CONTENT_URI, folderId);
					HoneycombContentObserver observer = new HoneycombContentObserver(
							context, appWidgetId, new Handler());
					sWidgetContentObservers.put(appWidgetId, observer);
					// notifyForDescendants is true, so changes to URIs below the folder URI also
					// fire the observer.
					context.getContentResolver().registerContentObserver(
							folderUri, true, observer);
				}
			}
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Handle clicks on the list items; the fill-in intent tells which view
		// was pressed.
		if (ACTION_ITEM_CLICK.equals(intent.getAction())) {
			// When the fill-in extras are absent, the widget id defaults to 0 and the item id to
			// -1.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			long itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1);

			long folderId = WidgetFolderConfigure.loadFolderId(context, appWidgetId);

			// A folder that existsFolder rejects resolves to folder 0, matching what setupTitle
			// shows.
			if (!DbUtils.existsFolder(context, folderId)) {
				folderId = 0;
			}
			Uri uri = SomTodo.Todos.getContentUri(folderId);
			int viewId = intent.getIntExtra("viewId", 0);
			if (viewId == R.id.todo_item_container) {
				Intent viewTodoIntent = new Intent(Intent.ACTION_VIEW);
				viewTodoIntent.setData(Uri.withAppendedPath(uri, String.valueOf(itemId)));
				// NEW_TASK is required because this context belongs to a broadcast receiver, not
				// an activity.
				viewTodoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(viewTodoIntent);
			} else if (viewId == R.id.done_check) {
				boolean isDone = intent.getBooleanExtra("is_done", false);
				uri = ContentUris.withAppendedId(uri, itemId);
				ContentValues values = new ContentValues();
				// Writes the opposite of the state carried in the fill-in intent, meaning the
				// state when the row was last drawn, then starts a sync through Utils.startSync.
				values.put("is_done", !isDone);
				context.getContentResolver().update(uri, values, null, null);
				Utils.startSync(context, false, false);
			} else if (viewId == R.id.favorite_check) {
				boolean isFavorite = intent.getBooleanExtra("is_favorite",
						false);
				uri = ContentUris.withAppendedId(uri, itemId);
				ContentValues values = new ContentValues();
				values.put("is_favorite", !isFavorite);
				context.getContentResolver().update(uri, values, null, null);
				Utils.startSync(context, false, false);
			}
		}

		// Always forwarded, so the base class still dispatches the standard widget broadcasts to
		// onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(final Context context,
 final AppWidgetManager appWidgetManager,
 final int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Follows the same steps as updateWidget, but uses the manager the system passed in.
			RemoteViews views = buildWidget(context, appWidgetIds[i]);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],
					R.id.todo_list);
		}
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		for (final int appWidgetId : appWidgetIds) {
			// Unregisters the widget's observer and deletes its stored folder id, so neither the
			// map nor the stored settings keep anything for the removed widget.
			ContentObserver observer =
                sWidgetContentObservers.remove(Integer.valueOf(appWidgetId));
			if (observer != null) {
				context.getContentResolver().unregisterContentObserver(observer);
			}
			WidgetFolderConfigure.deleteFolderId(context, appWidgetId);
		}
	}

}
