package com.albetor.somtodo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.albetor.somtodo.AppDriver;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.ui.phone.TodoDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

import cloudserver.CloudServer;

/**
 * J18 reminders: set in the to-do's details, fired by AlarmManager, shown as a notification; and
 * the next time for each repeat kind. The app reads the real clock, so times are set relative to now.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final Uri bell005 = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.bell005);
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reminderSetInDetailsFiresWithItsSoundAndOpensTodo() {
        ContentValues plain = new ContentValues();
        plain.put("content", "Pay rent");
        Uri rent = cr.insert(SomTodo.Todos.getContentUri(0), plain);
        Activity details = AppDriver.launch(new Intent(Intent.ACTION_VIEW, rent));
        assertEquals(TodoDetailsActivity.class, details.getClass());

        details.findViewById(R.id.expire_time_check).performClick();
        details.findViewById(R.id.time_picker_button).performClick();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        details.findViewById(R.id.notification_check).performClick();
        // Choosing a sound plays it; Robolectric's player needs to know the sound exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell005.toString()), new ShadowMediaPlayer.MediaInfo());
        ((Spinner) details.findViewById(R.id.notification_repeat_spinner)).setSelection(2); // every day
        ((Spinner) details.findViewById(R.id.notification_sound_spinner)).setSelection(2); // bell005
        AppDriver.idle();
        shadowOf(details).clickMenuItem(R.id.menu_save);
        AppDriver.idle();

        Calendar due = Calendar.getInstance();
        try (Cursor c = cr.query(rent, new String[] {"expire_time", "repeat", "sound"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            due.setTimeInMillis(c.getLong(0) * 1000L);
            assertEquals(2, c.getInt(1));
            assertEquals(2, c.getInt(2));
        }
        assertEquals(at.get(Calendar.HOUR_OF_DAY), due.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), due.get(Calendar.MINUTE));
        long next = firstAfterNow(due, Calendar.DAY_OF_YEAR);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(next, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The chosen sound goes with the alarm to the receiver, which sets it on the notification
        // builder (from Android 8 the builder's sound is dropped for the channel's).
        assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationReceiver.EXTRA_SOUND, -1));

        // At the time: AlarmManager fires and the notification shows.
        alarms.fireAlarm(alarm);
        AppDriver.idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Pay rent", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The receiver sets the alarm again (the test clock has not moved, so to the same time).
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);

        Activity opened = AppDriver.launch(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(TodoDetailsActivity.class, opened.getClass());
        assertEquals("Pay rent", ((EditText) opened.findViewById(R.id.todo_edit)).getText().toString());
    }

    @Test
    public void nextTimeForEachRepeatKind() {
        // Every hour: the minute of a time 3 h 20 min ago comes again 40 min from now.
        Calendar start = ago(Calendar.MINUTE, 200);
        assertEquals(firstAfterNow(start, Calendar.HOUR_OF_DAY), (long) alarmFor(start, 0, 1));
        // Every day, 30 minutes ahead of a time 3 days and 90 minutes ago.
        start = ago(Calendar.MINUTE, 3 * 24 * 60 + 90);
        Calendar ahead = (Calendar) start.clone();
        ahead.add(Calendar.MINUTE, -30);
        assertEquals(firstAfterNow(ahead, Calendar.DAY_OF_YEAR), (long) alarmFor(start, 30, 2));
        // Every week: the weekday of 17 days ago comes again in 4 days.
        start = ago(Calendar.DAY_OF_YEAR, 17);
        assertEquals(firstAfterNow(start, Calendar.WEEK_OF_YEAR), (long) alarmFor(start, 0, 3));
        // Every month, on the 15th.
        start = ago(Calendar.MONTH, 3);
        start.add(Calendar.HOUR_OF_DAY, -1);
        start.set(Calendar.DAY_OF_MONTH, 15);
        assertEquals(firstAfterNow(start, Calendar.MONTH), (long) alarmFor(start, 0, 4));
        // Every year, on a day 10 days from now.
        start = ago(Calendar.YEAR, 4);
        start.add(Calendar.DAY_OF_YEAR, 10);
        start.set(Calendar.DAY_OF_MONTH, Math.min(start.get(Calendar.DAY_OF_MONTH), 28));
        assertEquals(firstAfterNow(start, Calendar.YEAR), (long) alarmFor(start, 0, 5));
        // No repeat: at its own time when still ahead, no alarm once past.
        start = ago(Calendar.HOUR_OF_DAY, -2);
        assertEquals(start.getTimeInMillis() / 1000 * 1000, (long) alarmFor(start, 0, 0));
        assertNull(alarmFor(ago(Calendar.HOUR_OF_DAY, 2), 0, 0));

        // Of several reminders, the soonest is the one set.
        Uri daily = cr.insert(SomTodo.Todos.getContentUri(0), reminder(ago(Calendar.HOUR_OF_DAY, 2), 0, 2));
        start = ago(Calendar.MINUTE, 200);
        assertEquals(firstAfterNow(start, Calendar.HOUR_OF_DAY), (long) alarmFor(start, 0, 1));
        cr.delete(daily, null, null);
    }

    /** Monthly on the 31st comes on a shorter month's last day; weekly on Sunday comes this week where weeks start on Monday. */
    @Test
    public void monthEndAndSundayReminders() throws Exception {
        Method next = NotificationReceiver.class.getDeclaredMethod("getNextNotificationTime", long.class, long.class, int.class);
        next.setAccessible(true);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            assertEquals(at(2026, Calendar.APRIL, 30, 9), next.invoke(null, at(2026, Calendar.APRIL, 10, 10), at(2026, Calendar.JANUARY, 31, 9), 4));
            assertEquals(at(2026, Calendar.FEBRUARY, 28, 9), next.invoke(null, at(2026, Calendar.FEBRUARY, 10, 10), at(2026, Calendar.JANUARY, 31, 9), 4));
            assertEquals(at(2026, Calendar.MAY, 31, 9), next.invoke(null, at(2026, Calendar.APRIL, 30, 10), at(2026, Calendar.JANUARY, 31, 9), 4));
            // 4 January and 12 April 2026 are Sundays, 8 April a Wednesday.
            assertEquals(at(2026, Calendar.APRIL, 12, 9), next.invoke(null, at(2026, Calendar.APRIL, 8, 10), at(2026, Calendar.JANUARY, 4, 9), 3));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** Stores a to-do with this reminder, lets the app set its alarm, removes it; null when no alarm is set. */
    private Long alarmFor(Calendar due, int minutes, int repeat) {
        Uri uri = cr.insert(SomTodo.Todos.getContentUri(0), reminder(due, minutes, repeat));
        NotificationReceiver.setNextNotification(app);
        cr.delete(uri, null, null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return alarm == null ? null : alarm.triggerAtTime;
    }

    /** A to-do's columns as the details screen saves a reminder. */
    private static ContentValues reminder(Calendar due, int minutes, int repeat) {
        ContentValues values = new ContentValues();
        values.put("content", "reminder");
        values.put("expire_time", due.getTimeInMillis() / 1000);
        values.put("has_notification", 1);
        values.put("minutes", minutes);
        values.put("repeat", repeat);
        values.put("sound", 0);
        return values;
    }

    private static Calendar ago(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, -amount);
        return c;
    }

    /** The first time after now reached from start's whole minute in steps of field. */
    private static long firstAfterNow(Calendar start, int field) {
        Calendar c = (Calendar) start.clone();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(field, 1);
        }
        return c.getTimeInMillis();
    }
}
