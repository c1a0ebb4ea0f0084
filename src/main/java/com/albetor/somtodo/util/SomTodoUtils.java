package com.albetor.somtodo.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.ui.widget.FolderCheckListAdapter;

import java.util.Locale;

public class SomTodoUtils {

	/**
	 * Lists a HOME row (id 0) ahead of the stored folders that are not deleted and preselects the
	 * row whose id equals folderId. On OK it moves ids and doneIds to the chosen folder, but only
	 * when that folder differs from folderId. The positive listener runs only when a move
	 * happened.
	 */
	public static void moveTodosToFolder(final Context context, final long folderId, final long[] ids, final long[] doneIds, final DialogInterface.OnClickListener positiveClickListener) {
		
		String[] cols = {
			"_id",
			"icon",
			"title"
		};
		// Leaving out any stored id 0 keeps the HOME row from being listed twice.
		String where = "status != 'D'" + " AND " + "_id != 0";
		final ContentResolver res = context.getContentResolver();
		Cursor c = res.query(SomTodo.Folders.CONTENT_URI, cols, where, null, null);
		MatrixCursor homeFolderCursor = new MatrixCursor(cols);
		homeFolderCursor.addRow(new Object[] {0L, -1, "HOME"});
		
		final Cursor mergeCursor = new MergeCursor(new Cursor[] {homeFolderCursor, c});
		
		// If no row matches folderId, position 0 (HOME) stays checked. Example: a folderId found
		// on the third row gives checkedPosition 2.
		int checkedPosition = 0;
		int i = 0;
		
		while (mergeCursor.moveToNext()) {
			if (mergeCursor.getLong(0) == folderId) {
				checkedPosition = i;
				break;
			}
			i ++;
		}
		
		for (long doneId: doneIds) {
			Log.e("Done", "" + doneId);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.move_folder);
		builder.setSingleChoiceItems(new FolderCheckListAdapter(context, mergeCursor), checkedPosition, null);
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog folderListDialog = (AlertDialog) dialog;
				// Takes the id of the single checked row from the list's checked item ids, which
				// come from the adapter rather than from the row position.
				long newFolderId = folderListDialog.getListView().getCheckItemIds()[0];
				if (folderId != newFolderId) {
					SomTodo.Todos.changeFolderItems(res, folderId, newFolderId, ids, doneIds);
					if (positiveClickListener != null) {
						positiveClickListener.onClick(dialog, which);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.negative, null);
		// The folder cursors are closed once the dialog is gone, whichever way it ended.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mergeCursor.close();
			}
		});
		builder.show();
	}

	public static void deleteNotes(final Context context, final long folderId, final long[] ids, final DialogInterface.OnClickListener positiveClickListener) {
		showConfirmDialog(context, R.string.delete_item_dialog_title, R.string.delete_item_dialog_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder where = new StringBuilder();
				where.append("_id IN (");
				int length = ids.length;
				// Builds the id list. Example: ids {3, 8, 12} give _id IN (3,8,12).
				for (int i = 0;i < length; i ++) {
					where.append(ids[i]);
					// Adds a comma after every id except the last.
					if (i < (length - 1)) {
						where.append(",");
					}
				}
				where.append(")");
				
				ContentValues values = new ContentValues();
				values.put("status", "D");
				values.put("rev_time", System.currentTimeMillis() / 1000L);
				context.getContentResolver().update(SomTodo.Todos.getContentUri(folderId), values, where.toString(), null);
				
				if (positiveClickListener != null) {
					positiveClickListener.onClick(dialog, which);
				}
			}
		});
	}
	
	/**
	 * Shows the dialog at once and returns it; cancel only dismisses it. message is a string
	 * resource id, not text.
	 */
	public static Dialog showConfirmDialog(Context context, int titleId, int message, DialogInterface.OnClickListener positiveClickListener) {
		return
			new AlertDialog.Builder(context)
			.setTitle(titleId)
			.setMessage(message)
			.setPositiveButton(R.string.positive, positiveClickListener)
			.setNegativeButton(R.string.negative, null)
			.show()
			;
	}
	
	/**
	 * After confirmation, marks this one folder row 'D' without setting rev_time. When sync is
	 * true it then starts an automatic sync without notify.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deleteFolder(final Context context, final long folderId, final boolean sync) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The themed alert icon attribute exists only from Honeycomb, so older releases use the
		// fixed drawable instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setTitle(R.string.delete_folder_dialog_title);
		builder.setMessage(R.string.delete_folder_dialog_message);
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContentResolver res = context.getContentResolver();
				Uri uri = ContentUris.withAppendedId(SomTodo.Folders.CONTENT_URI, folderId);
				ContentValues values = new ContentValues();
				values.put("status", "D");
				res.update(uri, values, null, null);
				
				if (sync) {
					startSync(context, false, false);
				}
			}
		});
		builder.setNegativeButton(R.string.negative, null);
		builder.show();
	}
	
	public static void logout(final Context context) {
		ContentResolver res = context.getContentResolver();
		res.delete(SomTodo.Folders.CONTENT_URI, null, null);
		res.delete(SomTodo.Todos.CONTENT_URI, null, null);
		PrefUtils.clearLogin(context);
	}
	
	public static boolean isCompletedSync(Context context) {
		ContentResolver res = context.getContentResolver();
		String[] cols = {
			"COUNT(*) AS count"
		};
		int count;
		String where = "status != 'S'" + " OR " + "online_id IS NULL";
		Cursor c = res.query(SomTodo.Folders.CONTENT_URI, cols, where, null, null);
		c.moveToFirst();
		count = c.getInt(0);
		if (count > 0) {
			c.close();
			return false;
		} else {
			c.close();
			
			c = res.query(SomTodo.Todos.CONTENT_URI, cols, where, null, null);
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
			if (count > 0) return false;
		}
		return true;
	}
	
	/**
	 * Returns null if the package manager cannot find this app's own package.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Reduces the default locale to ko, ja, ja_JP, zh_CN or en. Example: ko_KR becomes "ko", ja_JP
	 * and zh_CN pass through unchanged, and zh_TW or fr_FR fall back to "en".
	 */
	public static String getLanguage() {
		String language = Locale.getDefault().toString();
		if (language.equals("ko_KR")) {
			language = "ko";
		}
		if (!Locale.KOREA.toString().equals(language) && !Locale.KOREAN.toString().equals(language) &&
				!Locale.JAPAN.toString().equals(language) && !Locale.JAPANESE.toString().equals(language) &&
				!Locale.CHINA.toString().equals(language)) {
			language = Locale.ENGLISH.getLanguage();
		}
		
		return language;
	}
	
	public static boolean hasUnreadNotice(Context context) {
		// True only when the latest notice is newer than the last read and falls within the past
		// three days, measured in seconds. Example: with the current time at 1,000,000, the cutoff
		// is 740,800.
		boolean hasUnreadNotice = false;
		long lastNoticeReadTime = PrefUtils.getLastNoticeReadTime(context);
		long lastNoticeTime = PrefUtils.getLastNoticeTime(context);
		long currentTime = System.currentTimeMillis() / 1000L;
		
		if (lastNoticeTime > lastNoticeReadTime && lastNoticeTime > (currentTime - (60L * 60L * 24L * 3L))) { // 3 days
			hasUnreadNotice = true;
		}
		
		return hasUnreadNotice;
	}
	
	/**
	 * Unless the user asked for it, the sync-network setting is obeyed: manual mode, or Wi-Fi-only
	 * mode without Wi-Fi, skips the sync. When notify is set and neither Wi-Fi nor mobile data is
	 * up, a toast is shown instead of syncing. Each path that skips the service schedules the next
	 * notification, including when nobody is logged in.
	 */
	public static void startSync(Context context, boolean notify, boolean byUserCall) {
		if(LoginUtils.isLogin(context)) {
			if (!byUserCall) {
				int networkOption = PrefUtils.getSyncNetwork(context);
				if (PrefUtils.SYNC_MANUAL == networkOption) {
					NotificationReceiver.setNextNotification(context);
					return;
				} else if (PrefUtils.SYNC_WIFI_AUTO == networkOption && !isWifiConnecting(context)) {
					NotificationReceiver.setNextNotification(context);
					return;
				}
			}

			if (notify && !isMobileDataConnecting(context) && !isWifiConnecting(context)) {
				Toast.makeText(context, R.string.network_no_connectivity_toast, Toast.LENGTH_SHORT).show();
				NotificationReceiver.setNextNotification(context);
			} else {
				Intent serviceIntent = new Intent("com.albetor.somtodo.intent.action.SYNC");
				serviceIntent.putExtra("notify", notify);
				context.startService(serviceIntent);
			}
		} else {
			NotificationReceiver.setNextNotification(context);
		}
	}
	
	/**
	 * Counts a Wi-Fi link that is still connecting as available, just like a connected one.
	 */
	public static boolean isWifiConnecting(Context context) {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnectedOrConnecting();
	}
	
	public static boolean isMobileDataConnecting(Context context) {
		// devices without a mobile radio report no network info for it
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnectedOrConnecting();
	}
}
