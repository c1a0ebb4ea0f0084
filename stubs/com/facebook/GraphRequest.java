// Stand-in for the Facebook Graph API: a "me" request answers, later on the main thread, with id/name/email of the local account.
//
// System property "stub.facebook.account" (e.g. "user@example.com"): name = the part before '@',
// email = the property; id = the signed-in token's user id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    private static final String PROPERTY = "stub.facebook.account";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The answer always holds id, name and email, whatever "fields" asks for. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        String account = System.getProperty(PROPERTY, "");
        Map<String, String> me = new HashMap<>();
        me.put("id", mAccessToken.getUserId());
        me.put("name", account.split("@")[0]);
        me.put("email", account);
        final JSONObject object = new JSONObject(me);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
