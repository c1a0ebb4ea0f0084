/*
 * Wraps Firebase Remote Config in a lazily created singleton that reads ad network ratio settings
 * stored as JSON strings. Construction registers in-app defaults from an XML resource and a
 * minimum fetch interval. fetchRemoteConfig or fetchRemoteConfigForce then fetches in the
 * background and activates the result only on success. The getters read whatever values are active
 * at call time, which are the defaults until a fetch has been activated, and turn them into
 * RemoteConfigModel.AdNetworkRatio objects, falling back to a new default instance on empty or
 * unparsable data.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.RemoteConfigModel;

public class RemoteConfigUtils {

    private static final String TAG = "RemoteConfigUtils";
    /**
     * In seconds: 1800 is 30 minutes, used both as the minimum fetch interval and as the cache age
     * for a normal fetch.
     */
    private static final long REFRESH_TIME = 1800;
    private static final String KEY_PREFIX_TODO = "todo_";

    private static final String KEY_ADS_NETWORKS_RATIO = KEY_PREFIX_TODO + "ads_networks_ratio";
    private static final String KEY_ADS_NETWORKS_RATIO_KR = KEY_PREFIX_TODO + "ads_networks_ratio_kr";

    private Context mContext;
    private FirebaseRemoteConfig mRemoteConfig;

    private static RemoteConfigUtils INSTANCE;

    private RemoteConfigUtils(Context context) {
        // Keeps the application context, so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();

        initFirebaseRemoteConfig();
    }

    /**
     * Lazily creates the single instance; the context passed on any later call is ignored.
     */
    public static RemoteConfigUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RemoteConfigUtils(context);
        }
        return INSTANCE;
    }

    private void initFirebaseRemoteConfig() {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(REFRESH_TIME)
                .build();

        // Both setters are asynchronous, and their Tasks are not awaited here.
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mRemoteConfig.setConfigSettingsAsync(configSettings);
    }

    public void fetchRemoteConfig() {
        SomLog.d(TAG, "fetchRemoteConfig");
        fetchFirebaseRemoteConfig(REFRESH_TIME);
    }

    public void fetchRemoteConfigForce() {
        SomLog.w(TAG, "fetchRemoteConfigForce");
        fetchFirebaseRemoteConfig(0);
    }

    /**
     * Passes time to fetch as the allowed cache age: 0 forces a network fetch, and 1800 reuses
     * values fetched within the last 30 minutes. activate() runs only on success, so a failed
     * fetch leaves the previously active values in place.
     */
    private void fetchFirebaseRemoteConfig(long time) {
        mRemoteConfig.fetch(time).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) mRemoteConfig.activate();
            }
        });
    }

    /**
     * Logs all config values, then parses the main key. An empty value, or JSON that parses to
     * null or throws, yields a fresh default AdNetworkRatio, so the result is never null.
     */
    public RemoteConfigModel.AdNetworkRatio getAdNetworkRatio() {
        String jsonData = mRemoteConfig.getString(KEY_ADS_NETWORKS_RATIO);
        RemoteConfigModel.AdNetworkRatio defaultModel = new RemoteConfigModel.AdNetworkRatio();

        SomLog.w(TAG, "getAdNetworkRatio >> Config Data -->\n" + logRemoteConfigData());

        if (TextUtils.isEmpty(jsonData)) return defaultModel;

        RemoteConfigModel.AdNetworkRatio model = parseJsonToClass(jsonData, RemoteConfigModel.AdNetworkRatio.class);
        if (model == null) return new RemoteConfigModel.AdNetworkRatio();
        return model;
    }

    /**
     * Works like getAdNetworkRatio, but for the _kr key and without the log output.
     */
    public RemoteConfigModel.AdNetworkRatio getAdNetworkRatioKr() {
        String jsonData = mRemoteConfig.getString(KEY_ADS_NETWORKS_RATIO_KR);
        RemoteConfigModel.AdNetworkRatio defaultModel = new RemoteConfigModel.AdNetworkRatio();

        if (TextUtils.isEmpty(jsonData)) return defaultModel;

        RemoteConfigModel.AdNetworkRatio model = parseJsonToClass(jsonData, RemoteConfigModel.AdNetworkRatio.class);
        if (model == null) return new RemoteConfigModel.AdNetworkRatio();
        return model;
    }

    /**
     * Returns null on a JsonSyntaxException, and both getters replace that null with a default
     * model.
     */
    private static final <T> T parseJsonToClass(String jsonString, Class<T> type) {
        T dto = null;
        try {
            dto = new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            SomLog.e(TAG, "parseJsonToClass >> " + e.toString());
            e.printStackTrace();
        }
        return dto;
    }

    public String logRemoteConfigData() {
        StringBuilder sb = new StringBuilder();
        sb.append("RemoteConfigUtils >> logRemoteConfigData").append("\n");
        sb.append("- ").append(KEY_ADS_NETWORKS_RATIO).append(" : ").append(mRemoteConfig.getString(KEY_ADS_NETWORKS_RATIO)).append("\n");
        sb.append("- ").append(KEY_ADS_NETWORKS_RATIO_KR).append(" : ").append(mRemoteConfig.getString(KEY_ADS_NETWORKS_RATIO_KR));
        sb.append("\n");
        return sb.toString();
    }
}
