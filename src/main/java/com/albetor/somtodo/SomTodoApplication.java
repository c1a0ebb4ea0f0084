/*
 * Runs process-wide setup once when the application starts. It installs multidex, keeps a static
 * reference for getSomTodoApplication, and starts the Kakao, mobile ads and Firebase Analytics
 * SDKs. It then fetches remote config and registers the two widget content observers and the lock
 * observer. Every activity created afterwards is forced to portrait. The static instance is valid
 * from onCreate until onTerminate; outside that span getSomTodoApplication throws
 * IllegalStateException.
 */
package com.albetor.somtodo;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kakao.sdk.common.KakaoSdk;
import com.albetor.somtodo.R;
import com.albetor.somtodo.appwidget.HoneycombTodoListWidgetProvider;
import com.albetor.somtodo.appwidget.TodoListWidgetProvider;
import com.albetor.somtodo.util.RemoteConfigUtils;
import com.albetor.ui.lock.LockLifecycleObserver;

public class SomTodoApplication extends MultiDexApplication {

    /**
     * volatile so that a thread other than the main thread sees the reference set in onCreate.
     */
    private static volatile SomTodoApplication instance;

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        instance = this;

        KakaoSdk.init(this, getString(R.string.kakao_app_key));

        // The completion callback is empty, so startup does not wait for ad initialization to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        // These user properties tag analytics data with the build type and the device's
        // manufacturer, model and SDK level.
        FirebaseAnalytics.getInstance(this).setUserProperty("BUILD_TYPE", BuildConfig.BUILD_TYPE);
        FirebaseAnalytics.getInstance(this).setUserProperty("MANUFACTURER", Build.MANUFACTURER);
        FirebaseAnalytics.getInstance(this).setUserProperty("MODEL", Build.MODEL);
        FirebaseAnalytics.getInstance(this).setUserProperty("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

        RemoteConfigUtils.getInstance(getApplicationContext()).fetchRemoteConfig();

        // 위젯 ContentObserver 등록 (앱 시작 시 한 번만)
        TodoListWidgetProvider.registerContentObserver(this);
        HoneycombTodoListWidgetProvider.registerContentObserver(this);

        // 잠금 Lifecycle Observer 등록
        LockLifecycleObserver lockObserver = new LockLifecycleObserver(this);
        // Attached to the process lifecycle, so the observer gets app-wide foreground and
        // background events rather than per-activity ones.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lockObserver);

        // Only onActivityCreated does any work; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // 회전 제한 정책 (전체 고정)
                try {
                    // Runs as each activity is created after this registration, so those
                    // activities ask for portrait before they are shown.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (IllegalStateException e) {
                    // Android 8.0 refuses a fixed orientation to a translucent activity, such as a
                    // library's ad or login screen; that one keeps its own orientation.
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Throws when called before onCreate has set the instance or after onTerminate has cleared it.
     */
    public static SomTodoApplication getSomTodoApplication() {
        if (instance == null){
            throw new IllegalStateException("this application does not inherit SomTodoApplication");
        }
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cleared so that getSomTodoApplication throws instead of returning a terminated
        // application.
        instance = null;
    }
}
