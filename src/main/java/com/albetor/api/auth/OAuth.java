package com.albetor.api.auth;

import com.albetor.somtodo.api.SomApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Signs in with an albetor username and password: POST /oauth/signin on the same server as SomApi
 * (system property "somtodo.api.base", see SomApi).
 */
public class OAuth {
    private final String username;
    private final String password;

    public OAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the token pair, or null when the server refuses the credentials (any code but 200,
     * or no "data"). Network errors and non-JSON replies throw IOException.
     */
    public AccessToken signin() throws IOException {
        String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        String reply = SomApi.call("POST", "/oauth/signin", form, null, null);
        try {
            JSONObject jo = new JSONObject(reply);
            JSONObject data = jo.optJSONObject("data");
            if (jo.getInt("code") != 200 || data == null) {
                return null;
            }
            return new AccessToken(data.getString("oauth_token"), data.getString("oauth_token_secret"));
        } catch (JSONException e) {
            throw new IOException("Bad sign-in reply", e);
        }
    }
}
