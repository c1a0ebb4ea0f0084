// Stand-in for Firebase Remote Config: answers with the defaults the app sets from its res/xml file; fetch always fails (no network).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, where getInstance() throws IllegalStateException when
     * the default FirebaseApp was never initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Reads a <defaultsMap><entry><key/><value/></entry>...</defaultsMap> file. getInstance() has no
     * Context, so the application is taken from ActivityThread (set before Application.onCreate,
     * also under Robolectric).
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
                String key = null;
                String value = "";
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                        if (key != null) {
                            // Entries merge into the defaults already held, unlike Firebase, where
                            // each setDefaultsAsync call replaces all earlier defaults.
                            mDefaults.put(key, value);
                        }
                        key = null;
                        value = "";
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(new Exception("Remote Config stand-in: no network"));
    }

    /** Nothing was ever fetched, so there is nothing to activate. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = mDefaults.get(key);
        return value != null ? value : "";
    }
}
