/*
 * Runs a sync on request through the started-service queue. On the service's worker thread,
 * onHandleIntent acts only on ACTION_SYNC: it may show an in-progress notice and then runs the
 * sync. However the sync ends, it clears the syncing flag, swaps the sticky started broadcast for
 * an ended one and reschedules the next reminder. Toasts and the notice go through mHandler so
 * they run on the main thread, and the notice is cancelled through the same handler.
 */
package com.albetor.somtodo.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.util.SomToast;

public class SyncService extends IntentService {

    private static final int SYNC_FAILD = 0;
    private static final int SYNC_NOTIFY = 1;

    /**
     * Static and volatile: written on the worker thread and read from any thread through
     * isSyncing.
     */
    private static volatile boolean mSyncing;

    public static final String ACTION_SYNC = "com.albetor.somtodo.intent.action.SYNC";
    public static final String ACTION_SYNC_STATE_CHANGED = "com.albetor.somtodo.intent.action.SYNC_STATE_CHANGED";
    public static final String EXTRA_NOTIFY = "notify";
    public static final int STATE_SYNC_STARTED = 0, STATE_SYNC_ENDED = 1;
    public static final String EXTRA_STATE = "state";

    /**
     * Created when the service is constructed, which happens on the main thread, so its messages
     * run there rather than on the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SYNC_FAILD:
                    SomToast.show(SyncService.this, R.string.sync_faild_toast, Toast.LENGTH_SHORT);
                    break;

                case SYNC_NOTIFY:
                    Intent intent = new Intent();
                    intent.setPackage(SyncService.this.getPackageName());
                    NotificationManagerCompat nManager = NotificationManagerCompat.from(SyncService.this.getApplicationContext());
                    Notification notification = (new NotificationCompat.Builder(
                            SyncService.this.getApplicationContext()))
                            .setContentIntent(PendingIntent.getActivity(SyncService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .setSmallIcon(R.drawable.ic_notification_push).setContentTitle("SomTodo").setContentText("SomTodo Sync")
                            .setTicker(getString(R.string.sync_start_notify)).build();
                    // Not id 0, which NotificationReceiver uses for reminders, so a reminder that is
                    // showing stays. The notice is cancelled when the sync ends.
                    nManager.notify(SomTodoSyncJobService.NOTIFICATION_ID, notification);
                    break;
            }
        }
    };

    public SyncService() {
        // The name labels the worker thread.
        super("SomTodoSync");
    }

    public static boolean isSyncing() {
        return mSyncing;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (ACTION_SYNC.equals(intent.getAction())) {
			// Skipped only when "login" is explicitly false; a missing value counts as logged in.
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("login", true)) {
            	return;
        	}
            // The notice is posted only if the caller set EXTRA_NOTIFY, but the cancel at the end
            // runs either way.
            if (intent.getBooleanExtra(EXTRA_NOTIFY, false)) {
                mHandler.sendEmptyMessage(SYNC_NOTIFY);
            }
            // start sync
            Intent startIntent = new Intent(ACTION_SYNC_STATE_CHANGED);
            startIntent.putExtra(EXTRA_STATE, STATE_SYNC_STARTED);
            startIntent.setPackage(getPackageName());
            // Sent sticky so that a receiver that registers during the sync still learns it has
            // started.
            sendStickyBroadcast(startIntent);
            mSyncing = true;
            try {
                SomTodoSyncManager syncManager = new SomTodoSyncManager(this);
                syncManager.sync();
            } catch (SomTodoSyncException e) {
                // Only SomTodoSyncException reaches the failure toast. Other exceptions still pass
                // through finally.
                mHandler.sendEmptyMessage(SYNC_FAILD);
            } finally {
                mSyncing = false;
                removeStickyBroadcast(startIntent);
                // end sync
                Intent endIntent = new Intent(ACTION_SYNC_STATE_CHANGED);
                endIntent.putExtra(EXTRA_STATE, STATE_SYNC_ENDED);
                endIntent.setPackage(getPackageName());
                sendBroadcast(endIntent);

                // Notification Sync again for next todo
                NotificationReceiver.setNextNotification(this);
                // Through the handler, so the notice is cancelled after the message that posts it.
                mHandler.post(() -> NotificationManagerCompat.from(getApplicationContext()).cancel(SomTodoSyncJobService.NOTIFICATION_ID));
            }
        }
    }
}
