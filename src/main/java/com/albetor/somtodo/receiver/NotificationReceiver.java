package com.albetor.somtodo.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.Resouces;

import java.util.Calendar;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION = "com.albetor.somtodo.NOTIFICATION";
	
	/**
	 * Extra keys that carry one reminder's fields from setNotification to onReceive.
	 */
	public static final String EXTRA_ITEM_ID = "item_id";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_SOUND = "sound";
	public static final String EXTRA_FOLDER_ID = "folder_id";

	public static void setNextNotification(Context context) {
		// Find the next todo which expires the first!
		Notification n = calculateNextNotification(context);
		
		if (n != null) {
			// Set Alarm
			setNotification(context, n);
		} else {
			// Cancel the previous notification
			cancelNotification(context);
		}
	}

	/**
	 * Intents compare equal without regard to extras, so with request code 0 and
	 * FLAG_UPDATE_CURRENT a new call replaces the pending alarm and its extras instead of adding a
	 * second one.
	 */
	private static void setNotification(Context context, Notification notification) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(EXTRA_ITEM_ID, notification.id);
		intent.putExtra(EXTRA_CONTENT, notification.content);
		intent.putExtra(EXTRA_SOUND, notification.sound);
		intent.putExtra(EXTRA_FOLDER_ID, notification.folderId);
		intent.setPackage(context.getPackageName());
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_MUTABLE);
		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.time, pIntent);
	}

	private static void cancelNotification(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Must match the intent used in setNotification so the alarm is found
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setPackage(context.getPackageName());
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_MUTABLE);
		am.cancel(pIntent);
	}

	/**
	 * Holds one candidate reminder. time is the alarm moment in epoch milliseconds, and the other
	 * fields are copied into the alarm intent's extras.
	 */
	static class Notification {
		public long id;
		public String content;
		public long time;
		public int sound;
		public long folderId;
	}

	/**
	 * Walks every row of the filtered query and keeps the row whose next time is the smallest one
	 * still after now. Returns null when the cursor is empty or no row has a future time.
	 */
	private static Notification calculateNextNotification(Context context) {
		long currentTime = System.currentTimeMillis();
		Cursor cursor = getFilteredCursor(context);

		try {
			Notification nextNotification = null;
			if (cursor.moveToFirst()) {
				long earliestTime = Long.MAX_VALUE;
				do {
					long id = cursor.getLong(0);
					String content = cursor.getString(1);
					// expire_time is in epoch seconds and minutes is a lead time, so the alarm
					// rings that many minutes early: expire_time 1,000,000 with minutes 10 gives
					// (1,000,000 - 600) * 1000 = 999,400,000 ms.
					long expire = (cursor.getLong(2) - cursor.getInt(3) * 60) * 1000L;
					int repeat = cursor.getInt(4);
					int sound = cursor.getInt(5);
					long folderId = cursor.getLong(6);

					long nextTime = getNextNotificationTime(currentTime, expire, repeat);

					// The strict check against currentTime drops three cases: a one-off whose lead
					// time has already passed, the -1 returned for an unknown repeat type, and the
					// alarm that has just fired when onReceive reschedules.
					if (nextTime < earliestTime && nextTime > currentTime) {
						earliestTime = nextTime;
						nextNotification = new Notification();
						nextNotification.id = id;
						nextNotification.content = content;
						nextNotification.time = nextTime;
						nextNotification.sound = sound;
						nextNotification.folderId = folderId;
					}
				} while (cursor.moveToNext());
			}
			return nextNotification;
		} finally {
			cursor.close();
		}
	}

	private static Cursor getFilteredCursor(Context context) {
		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] { "_id", "content", "expire_time",
				"minutes", "repeat", "sound", "folder_id" };

		// Keeps rows whose status is not 'D' and that are not done. A one-off (repeat 0) must also
		// expire after now, where strftime('%s','now') is the current epoch second; repeating rows
		// are kept whatever their date.
		String selection = "status != 'D' AND is_done = 0 AND ((repeat = 0 AND expire_time > strftime('%s', 'now')) OR repeat != 0)";

		return cr.query(SomTodo.Todos.CONTENT_URI, projection, selection, null, null);
	}

	/**
	 * Takes the month, day, weekday, hour and minute of expireTime in the default time zone and
	 * moves them to the first such moment after currentTime, with seconds cleared. A moment equal
	 * to now counts as passed, and an unlisted type returns -1.
	 */
	private static long getNextNotificationTime(long currentTime, long expireTime, int repeatType) {
		Calendar originalCal = Calendar.getInstance();
		originalCal.setTimeInMillis(expireTime);
		int expireMonth = originalCal.get(Calendar.MONTH);
		int expireDate = originalCal.get(Calendar.DAY_OF_MONTH);
		int expireDayOfWeek = originalCal.get(Calendar.DAY_OF_WEEK);
		int expireHour = originalCal.get(Calendar.HOUR_OF_DAY);
		int expireMinute = originalCal.get(Calendar.MINUTE);

		Calendar cal;
		switch (repeatType) {
		case SomTodo.TodoColumns.REPEAT_NONE: // no repeat
			return expireTime;

		case SomTodo.TodoColumns.REPEAT_WEEK: // every week
			cal = Calendar.getInstance();
			// Weeks run Sunday to Saturday, as the DAY_OF_WEEK numbers compared below do, in any locale.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.setTimeInMillis(currentTime);

			int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);

			// Example: expiry on a Tuesday (3) at 09:00 and now Wednesday (4) at 10:00; since 3 <
			// 4 a week is added first, giving next Tuesday at 09:00.
			if (expireDayOfWeek < currentDayOfWeek
					|| (expireDayOfWeek == currentDayOfWeek && (expireHour < currentHour || (expireHour == currentHour && expireMinute <= currentMinute)))) {
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
			cal.set(Calendar.DAY_OF_WEEK, expireDayOfWeek);
			cal.set(Calendar.HOUR_OF_DAY, expireHour);
			cal.set(Calendar.MINUTE, expireMinute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();

		case SomTodo.TodoColumns.REPEAT_MONTH: // every month
			cal = Calendar.getInstance();
			cal.setTimeInMillis(currentTime);

			int currentDate = cal.get(Calendar.DAY_OF_MONTH);
			int currentHour2 = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute2 = cal.get(Calendar.MINUTE);
			// A day past the month's end stands for its last day: the 31st is the 30th in April.
			int monthDate = Math.min(expireDate, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

			if (monthDate < currentDate
					|| (monthDate == currentDate && (expireHour < currentHour2 || (expireHour == currentHour2 && expireMinute <= currentMinute2)))) {
				cal.add(Calendar.MONTH, 1);
			}
			// The clamp is taken again for the target month. Example: expiry on the 31st at 09:00
			// and now April 30 at 10:00; the passed time moves the calendar to May, whose day
			// becomes min(31, 31) = 31.
			cal.set(Calendar.DAY_OF_MONTH, Math.min(expireDate, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			cal.set(Calendar.HOUR_OF_DAY, expireHour);
			cal.set(Calendar.MINUTE, expireMinute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();

		case SomTodo.TodoColumns.REPEAT_YEAR: // every year
			cal = Calendar.getInstance();
			cal.setTimeInMillis(currentTime);

			int currentMonth = cal.get(Calendar.MONTH);
			currentDate = cal.get(Calendar.DAY_OF_MONTH);
			currentHour2 = cal.get(Calendar.HOUR_OF_DAY);
			currentMinute2 = cal.get(Calendar.MINUTE);

			// Compares month, then day, hour and minute, so an expiry date already reached this
			// year moves to next year.
			if (expireMonth < currentMonth
					|| (expireMonth == currentMonth && (expireDate < currentDate || (expireDate == currentDate && (expireHour < currentHour2 || (expireHour == currentHour2 && expireMinute <= currentMinute2)))))) {
				cal.add(Calendar.YEAR, 1);
			}
			cal.set(Calendar.MONTH, expireMonth);
			cal.set(Calendar.DAY_OF_MONTH, expireDate);
			cal.set(Calendar.HOUR_OF_DAY, expireHour);
			cal.set(Calendar.MINUTE, expireMinute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		case SomTodo.TodoColumns.REPEAT_HOUR: // every hour
			cal = Calendar.getInstance();
			cal.setTimeInMillis(currentTime);
			currentMinute2 = cal.get(Calendar.MINUTE);

			// Only the minute repeats: at 10:45 with expireMinute 30 the alarm goes to 11:30, and
			// at exactly 10:30 it also goes to 11:30.
			if (currentMinute2 >= expireMinute) {
				// next
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}

			cal.set(Calendar.MINUTE, expireMinute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			return cal.getTimeInMillis();
		case SomTodo.TodoColumns.REPEAT_DAY: // every day
			cal = Calendar.getInstance();
			cal.setTimeInMillis(currentTime);

			currentHour = cal.get(Calendar.HOUR_OF_DAY);
			currentMinute = cal.get(Calendar.MINUTE);

			// Example: expiry at 08:00; at 07:59 it rings today at 08:00, and at 08:00 or later it
			// rings tomorrow at 08:00.
			if (expireHour < currentHour || (expireHour == currentHour && expireMinute <= currentMinute)) {
				// next day
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			cal.set(Calendar.HOUR_OF_DAY, expireHour);
			cal.set(Calendar.MINUTE, expireMinute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			return cal.getTimeInMillis();

		}

		return -1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		long id = intent.getLongExtra(EXTRA_ITEM_ID, -1);
		String content = intent.getStringExtra(EXTRA_CONTENT);
		int sound = intent.getIntExtra(EXTRA_SOUND, 0);
		long folderId = intent.getLongExtra(EXTRA_FOLDER_ID, 0);

		Intent sender = new Intent(Intent.ACTION_VIEW);
		sender.setPackage(context.getPackageName());
		sender.setData(ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, sender, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);

		// sound picks an entry of Resouces.NOTIFICATION_SOUNDS, which is appended to an
		// android.resource URI for this package.
		Uri soundUri = Uri.parse("android.resource://com.albetor.somtodo/" + Resouces.NOTIFICATION_SOUNDS[sound]);
		NotificationManagerCompat nManager = NotificationManagerCompat.from(context.getApplicationContext());

		String channelId = "10301";
		String channelName = "chName";
		String description = "chDesc";
		int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
		nBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_notification_push).setSound(soundUri)
				.setContentTitle(content).setAutoCancel(true).setTicker(content);
		// Channels exist only from Android 8. Creating a channel whose id already exists keeps its
		// importance and sound, so running this on each reminder does not reset them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nBuilder.setSmallIcon(R.drawable.ic_notification_push);

			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription(description);
			nManager.createNotificationChannel(channel);
		}

		// The id is fixed at 0, so a new reminder replaces one that is still showing instead of
		// stacking.
		nManager.notify(0, nBuilder.build());

		// 다음 노티 설정
		setNextNotification(context);

	}
}
