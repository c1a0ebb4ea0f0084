/*
 * Runs a sync as a scheduled job. onStartJob shows an in-progress notification and starts
 * SyncTask, which syncs on a background thread. However the sync ends, SyncTask then clears the
 * syncing flag, reschedules the next reminder, hides the notification and broadcasts the ended
 * state. The static mSyncing flag lets other code ask through isSyncing whether a sync is running,
 * and onCreate builds the notification once for every job to reuse.
 */
package com.albetor.somtodo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomToast;

public class SomTodoSyncJobService extends JobService {

    /**
     * Shared with SyncService so that both services show and cancel the same in-progress notice.
     */
    static final int NOTIFICATION_ID = 1120;

    public static final int STATE_SYNC_STARTED = 0, STATE_SYNC_ENDED = 1;
    public static final String ACTION_SYNC_STATE_CHANGED = "com.albetor.somtodo.intent.action.SYNC_STATE_CHANGED";
    public static final String EXTRA_STATE = "state";

    /**
     * Static and volatile because it is written on the task's background thread and read from any
     * thread through isSyncing.
     */
    private static volatile boolean mSyncing;

    private NotificationManagerCompat mNotiManager;
    private Notification mNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        // An empty intent limited to this package, used only as the notification's tap target.
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        mNotiManager = NotificationManagerCompat.from(getApplicationContext());
        mNotification = (new NotificationCompat.Builder(getApplicationContext()))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_notification_push).setContentTitle("SomTodo").setContentText("SomTodo Sync")
                .setTicker(getString(R.string.sync_start_notify)).build();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Syncs unless the "login" preference is explicitly false, so a missing value counts as
        // logged in. Returning false ends the job at once.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("login", true)) {
            return false;
        }
        mNotiManager.notify(NOTIFICATION_ID, mNotification);
        new SyncTask(jobParameters).execute();
        // Returning true keeps the job active until SyncTask, done on its background thread,
        // calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Called when the system stops the job early. Returning false asks for no retry.
        mSyncing = false;

        // Notification Sync again for next todo
        NotificationReceiver.setNextNotification(this);
        mNotiManager.cancel(NOTIFICATION_ID);
        return false;

    }

    public static boolean isSyncing() {
        return mSyncing;
    }

    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
        private final JobParameters mJobParameters;

        SyncTask(JobParameters jobParameters) {
            mJobParameters = jobParameters;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // start sync
            Intent startIntent = new Intent(ACTION_SYNC_STATE_CHANGED);
            startIntent.putExtra(EXTRA_STATE, STATE_SYNC_STARTED);
            startIntent.setPackage(getPackageName());
            // Sent sticky so that a receiver registered while the sync runs still sees the started
            // state. It is removed in finally, before the non-sticky end broadcast goes out.
            sendStickyBroadcast(startIntent);
            boolean result = false;
            mSyncing = true;
            try {
                SomTodoSyncManager syncManager = new SomTodoSyncManager(getApplicationContext());
                syncManager.sync();
                // Recorded only when the sync completes without SomTodoSyncException.
                PrefUtils.putLastSyncTime(getApplicationContext(), System.currentTimeMillis());
                result = true;
            } catch (SomTodoSyncException e) {
                // sync failed, result stays false
            } finally {
                // Other exceptions skip the catch but still run this block, so the flag, the
                // notice and the reminder alarm are reset on any exit.
                mSyncing = false;

                // Notification Sync again for next todo
                NotificationReceiver.setNextNotification(getApplicationContext());
                mNotiManager.cancel(NOTIFICATION_ID);

                removeStickyBroadcast(startIntent);
                // end sync
                Intent endIntent = new Intent(ACTION_SYNC_STATE_CHANGED);
                endIntent.putExtra(EXTRA_STATE, STATE_SYNC_ENDED);
                endIntent.setPackage(getPackageName());
                sendBroadcast(endIntent);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                SomToast.show(SomTodoSyncJobService.this, R.string.sync_faild_toast, Toast.LENGTH_SHORT);
            }
            jobFinished(mJobParameters, false);
        }
    }
}
