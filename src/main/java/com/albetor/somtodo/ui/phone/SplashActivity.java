/*
 * Runs the launch sequence: it applies theme drawables and a maintenance-window policy in Seoul
 * time, checks permissions and starts background work. After a short delay it shows a
 * multi-account fragment, or goes on through an unlock screen to the main screen. Control passes
 * in a fixed order: onCreate calls handleMaintenanceIfNeeded, which either shows a full-screen
 * dialog or calls checkPermission, and checkPermission calls initProcess directly or after
 * PermissionRequestActivity returns. initProcess then posts mMultiAccountTask. Results from the
 * unlock and permission screens come back through onActivityResult, and the isStartMainActivity
 * flag keeps the delayed task from launching the main screen a second time.
 */
package com.albetor.somtodo.ui.phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.service.SomTodoSyncJobService;
import com.albetor.somtodo.ui.MultiAccountFragment;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.somtodo.util.permission.PermissionUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SplashActivity extends AppCompatActivity {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "SplashActivity";
    /**
     * Fragment tag used both to add the multi-account fragment and to find it again in initProcess
     * and onActivityResult.
     */
    private static final String TAG_MULTI = "tag_multi";
    /**
     * Notification channel id for the update notice, needed for posting on Android 8.0 and later.
     */
    private static final String UPDATE_CHANNEL_ID = "update";

    /**
     * Request codes that onActivityResult uses to tell the unlock screen, the widget unlock and
     * the permission screen apart.
     */
    private static final int REQUEST_LOCK = 0x00;
    protected static final int REQUEST_LOCK_WIDGET = 0x01;
    private static final int REQUEST_PERMISSION = 0x02;

    /**
     * Separate preferences file holding the time, in epoch milliseconds, until which the scheduled
     * maintenance popup stays hidden.
     */
    private static final String PREFS_NAME = "maintenance_prefs";
    private static final String KEY_SKIP_UNTIL = "key_skip_until_second";

    /**
     * ✅ maintenance_schedule 정보
     * 시작: 2026-01-12 00:00:00
     * 종료: 2026-01-15 23:59:59
     */
    private static final int MAINTENANCE_START_YEAR = 2026;
    /**
     * Calendar months are zero-based, so the named month constant is used rather than a plain
     * number.
     */
    private static final int MAINTENANCE_START_MONTH = Calendar.JANUARY;
    private static final int MAINTENANCE_START_DAY = 12;

    private static final int MAINTENANCE_END_YEAR = 2026;
    private static final int MAINTENANCE_END_MONTH = Calendar.JANUARY;
    private static final int MAINTENANCE_END_DAY = 15;

    /**
     * Number of days the scheduled popup stays hidden after its skip button is pressed, counted
     * from when the dialog was built.
     */
    private static final int SKIP_DAYS = 3;

    private static final int MODE_SCHEDULED = 0;      // 점검 시작 전 팝업
    private static final int MODE_IN_PROGRESS = 1;    // 점검 시작 후 강제 팝업

    /**
     * Created on the main thread while the activity is constructed, so posted tasks run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set once startMainActivity runs; the delayed task checks it so it does nothing after the
     * main screen was already launched.
     */
    private boolean isStartMainActivity;

    /**
     * Posted by initProcess with a 500 ms delay. It shows the multi-account fragment when
     * isShowMultiAccountFragment allows. Otherwise, or if the fragment transaction throws, it
     * opens the unlock screen when a lock is set and the main screen when not.
     */
    private Runnable mMultiAccountTask = new Runnable() {
        @Override
        public void run() {
            SomLog.v("isStartMainActivity " + isStartMainActivity);
            if (isStartMainActivity) {
                return;
            }
            if (isShowMultiAccountFragment()) {
                try {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    MultiAccountFragment fragment = MultiAccountFragment.newInstance(true);
                    // Replaces the whole content view; commitAllowingStateLoss lets the commit go
                    // through even after state was saved, where a plain commit would throw.
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(
                                    android.R.anim.fade_in, android.R.anim.fade_out
                            )
                            .replace(android.R.id.content, fragment, TAG_MULTI)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    if (PrefUtils.isLock(getApplicationContext())) {
                        SomLog.v("splash", "mMultiAccountTask isLock");
                        Intent intent = new Intent("com.albetor.somtodo.intent.action.UNLOCK");
                        // The unlock result comes back as REQUEST_LOCK, and only RESULT_OK goes on
                        // to the main screen.
                        startActivityForResult(intent, REQUEST_LOCK);
                    } else {
                        startMainActivity();
                    }
                }
            } else {
                if (PrefUtils.isLock(getApplicationContext())) {
                    SomLog.v("splash", "mMultiAccountTask isLock");
                    Intent intent = new Intent("com.albetor.somtodo.intent.action.UNLOCK");
                    startActivityForResult(intent, REQUEST_LOCK);
                } else {
                    startMainActivity();
                }
            }
        }
    };

    // ===========================================================
    // Methods
    // ===========================================================
    private boolean isShowMultiAccountFragment() {
        // Logged-in users never see the fragment; otherwise it is shown once more than 172800000
        // ms have passed since the last skip. For example, a skip at time t and a launch at t plus
        // one day gives t + 172800000 > now, so the result is false. A true result also sends a
        // login-start analytics event.
        if (LoginUtils.isLogin(this)) {
            return false;
        }
        long lastTime = PrefUtils.getLastMultiAccountSkipTimeMillis(this);
        long now = System.currentTimeMillis();
        // two days since the last skip
        if (lastTime + 172800000L < now) {
            GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Login", "Login_Start");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_splash);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        // Theme 적용
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
        // Splash background, logo and creator images are looked up by name through ThemeUtils so
        // they follow the current theme.
        rootLayout.setBackgroundDrawable(ThemeUtils.getDrawble(getApplicationContext(), "thm_splash_bg"));
        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(), "thm_splash_logo"));
        ImageView creator = (ImageView) findViewById(R.id.creator);
        creator.setImageDrawable(ThemeUtils.getDrawble(getApplicationContext(), "thm_splash_creator"));

        // 점검 정책 처리
        handleMaintenanceIfNeeded();
    }

    // ===========================================================
    // Maintenance Popup Logic
    // ===========================================================
    private void handleMaintenanceIfNeeded() {
        // All times are computed in the Seoul time zone, so the window starts and ends at the same
        // instant on every device, whatever its own zone.
        TimeZone kst = TimeZone.getTimeZone("Asia/Seoul");
        Date now = Calendar.getInstance(kst).getTime();
        long nowMillis = now.getTime();

        // start/end (end는 inclusive로 처리하기 위해 "다음날 0시" 사용)
        Calendar startCal = Calendar.getInstance(kst);
        startCal.set(MAINTENANCE_START_YEAR, MAINTENANCE_START_MONTH, MAINTENANCE_START_DAY, 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        Date start = startCal.getTime();

        Calendar endCal = Calendar.getInstance(kst);
        endCal.set(MAINTENANCE_END_YEAR, MAINTENANCE_END_MONTH, MAINTENANCE_END_DAY, 0, 0, 0);
        endCal.set(Calendar.MILLISECOND, 0);
        // Moving the end to midnight after the last day makes the whole last day count. A time of
        // 23:59:59 on the end day is still before end and counts as in progress, while midnight
        // after it does not.
        endCal.add(Calendar.DAY_OF_MONTH, 1); // inclusive end
        Date end = endCal.getTime();

        // Three cases follow. Inside the window the blocking dialog is shown, before the start the
        // skippable dialog may be shown, and after the end the flow goes straight to the
        // permission check.
        boolean isInProgress = !now.before(start) && now.before(end);
        boolean isBeforeStart = now.before(start);

        if (isInProgress) {
            showMaintenanceDialog(MODE_IN_PROGRESS, nowMillis);
            return;
        }

        if (isBeforeStart) {
            if (shouldShowScheduledPopup(now)) {
                showMaintenanceDialog(MODE_SCHEDULED, nowMillis);
            } else {
                checkPermission();
            }
        } else {
            // 점검 종료 이후
            checkPermission();
        }
    }

    /**
     * Shows the popup when no skip time is stored, since the default -1 fails the positive check,
     * or once the current time has reached the stored skip time; a skip time one hour ahead
     * returns false.
     */
    private boolean shouldShowScheduledPopup(Date now) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long skipUntilMillis = sp.getLong(KEY_SKIP_UNTIL, -1);

        if (skipUntilMillis <= 0) return true;

        Date skipUntil = new Date(skipUntilMillis);
        return !now.before(skipUntil);
    }

    private void showMaintenanceDialog(final int mode, final long nowMillis) {
        // Full-screen dialog that cannot be cancelled with back or an outside touch, so the flow
        // only continues through its buttons.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_maintenance);
        dialog.setCancelable(false);

        ImageView iv = (ImageView) dialog.findViewById(R.id.ivNotice);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnSkip5 = (Button) dialog.findViewById(R.id.btnSkip5Days);

        // Only the notice image depends on the language; button texts come from string resources.
        String lang = getLanguageCode();
        btnOk.setText(getString(R.string.svr_maint_ok));
        btnSkip5.setText(getString(R.string.svr_maint_5days));

        // During maintenance only the OK button is shown, and it closes the task. checkPermission
        // is never reached, so the launch does not continue.
        if (mode == MODE_IN_PROGRESS) {
            iv.setImageResource(getInProgressImageRes(lang));
            btnSkip5.setVisibility(View.GONE);

            // OK -> terminate
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    terminateApp();
                }
            });

        } else {
            // Before the window, OK continues this launch only, while the skip button also stores
            // a skip time so later launches pass the popup until then.
            iv.setImageResource(getScheduledImageRes(lang));
            btnSkip5.setVisibility(View.VISIBLE);

            // OK -> close popup and proceed
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    checkPermission();
                }
            });

            // skip -> save and proceed
            btnSkip5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimeZone kst = TimeZone.getTimeZone("Asia/Seoul");
                    Calendar cal = Calendar.getInstance(kst);
                    // Counts from nowMillis, taken when the dialog was built, not from the click
                    // time; with SKIP_DAYS at 3 the popup stays hidden until the same clock time
                    // three days later, Seoul time.
                    cal.setTime(new Date(nowMillis));
                    cal.add(Calendar.DAY_OF_YEAR, SKIP_DAYS);
                    Date skipUntil = cal.getTime();

                    SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // apply writes in the background; shouldShowScheduledPopup reads the value on
                    // a later launch.
                    sp.edit().putLong(KEY_SKIP_UNTIL, skipUntil.getTime()).apply();

                    dialog.dismiss();
                    checkPermission();
                }
            });
        }

        dialog.show();
    }

    private String getLanguageCode() {
        // Any language other than Korean or Japanese falls back to the English images.
        String lang = Locale.getDefault().getLanguage(); // ko, en, ja ...
        if ("ko".equals(lang)) return "ko";
        if ("ja".equals(lang)) return "ja";
        return "en";
    }

    private int getScheduledImageRes(String lang) {
        switch (lang) {
            case "ko":
                return R.drawable.img_svr_maint_ko;
            case "ja":
                return R.drawable.img_svr_maint_jp;
            default:
                return R.drawable.img_svr_maint_en;
        }
    }

    private int getInProgressImageRes(String lang) {
        switch (lang) {
            case "ko":
                return R.drawable.img_svr_maint_noti_ko;
            case "ja":
                return R.drawable.img_svr_maint_noti_jp;
            default:
                return R.drawable.img_svr_maint_noti_en;
        }
    }

    /**
     * finishAffinity finishes this activity and the activities below it in the task that share its
     * affinity.
     */
    private void terminateApp() {
        // 가장 깔끔한 종료
        finishAffinity();
    }

    // ===========================================================
    // Permission / Init / Lifecycle
    // ===========================================================
    private void checkPermission() {
        // When every permission in the list is granted, initialization runs at once; otherwise
        // PermissionRequestActivity opens and onActivityResult checks again when it returns.
        boolean isPermissionGranted = PermissionUtils.checkAllPermissionGranted(this, PermissionTkbList.PERMISSION_ALL);

        if (isPermissionGranted) {
            SomLog.d(TAG, "isPermissionGranted :: " + isPermissionGranted);
            initProcess();
        } else {
            Intent intent = new Intent(this, PermissionRequestActivity.class);
            startActivityForResult(intent, REQUEST_PERMISSION);
        }
    }

    private void initProcess() {
        // When an update is available, a notification that opens MarketActivity is posted before
        // the rest of initialization.
        if (Utils.isUpdate(getApplicationContext())) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            Intent intent = new Intent(getApplicationContext(), MarketActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
            // Android 12 and later require an explicit mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            // From Android 8.0 a notification without a channel is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists only updates its name, so this can
                // run on each launch.
                notificationManager.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL_ID,
                        getString(R.string.update_noty_title), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), UPDATE_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_push)
                    .setContentTitle(getString(R.string.update_noty_title))
                    .setContentText(getString(R.string.update_noty_content))
                    .setTicker(getString(R.string.update_noty_title))
                    .build();

            // With a fixed id, a later update notice replaces this one instead of adding another.
            NotificationManagerCompat.from(getApplicationContext()).notify(55, notification);
        }

        startSync();

        BackgroundUtils.initFaqCategory(this);
        BackgroundUtils.refreshNoticeInfo(this);
        BackgroundUtils.refreshPremiumInfo(this, true);
        BackgroundUtils.refreshUpdateInfo(this);
        BackgroundUtils.initData(this);
        BackgroundUtils.initAda(this);

        // If the multi-account fragment already exists, for example after the fragment manager
        // restored it when the activity was recreated, the delayed task is not posted again and
        // only the action bar is hidden.
        if (getSupportFragmentManager().findFragmentByTag(TAG_MULTI) == null) {
            mHandler.postDelayed(mMultiAccountTask, 500);
        } else {
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps it from running against a destroyed activity when the
        // splash closes within the 500 ms delay.
        mHandler.removeCallbacks(mMultiAccountTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SomLog.onActivityResultLog(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Lock results lead to the main screen only on RESULT_OK; any other result leaves the
        // splash as it is.
        if (REQUEST_LOCK == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                startMainActivity();
            }
        } else if (REQUEST_LOCK_WIDGET == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                startMainActivity();
            }
        } else if (REQUEST_PERMISSION == requestCode) {
            // Permissions are checked again rather than relying on the result code; if any is
            // still missing, a dialog is shown whose confirm button finishes the activity.
            if (PermissionUtils.checkAllPermissionGranted(this, PermissionTkbList.PERMISSION_ALL)) {
                initProcess();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("권한설정")
                        .setMessage("필수 권한이 허가되지 않아 앱을 종료합니다.")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        } else {
            // All other request codes are handed on to the multi-account fragment when it is
            // present.
            MultiAccountFragment fragment = (MultiAccountFragment) getSupportFragmentManager().findFragmentByTag(TAG_MULTI);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // ===========================================================
    // Inner Methods
    // ===========================================================
    private void startSync() {
        // Sync is started only when the sync job service reports none running, so launching the
        // app does not start a second one.
        if (!SomTodoSyncJobService.isSyncing()) {
            Utils.startSync(this, true, false);
        }
    }

    private void startMainActivity() {
        SomLog.i("startMainActivity");
        // Set before starting so that a still-pending mMultiAccountTask returns early.
        isStartMainActivity = true;
        Intent send = new Intent("com.albetor.somtodo.SEND_KAKAO");
        send.setData(SomTodo.Todos.getContentUri(0L));
        send.putExtra("lock_passed", true);

        String deeplink = getIntent().getStringExtra("com.igaworks.liveops.deepLink");
        // A null or empty deep link is not copied, so the receiver only gets the extra when there
        // is a link to follow.
        if (deeplink != null && !deeplink.isEmpty()) {
            send.putExtra("com.igaworks.liveops.deepLink", deeplink);
        }

        send.putExtra("splash_passed", true);
        startActivity(send);
        finish();
    }

}
