/*
 * Immutable pair that OAuth.signin builds from the reply's data.oauth_token and
 * data.oauth_token_secret; both fields are set once in the constructor.
 */
package com.albetor.api.auth;

/**
 * OAuth token pair returned by a successful sign-in.
 */
public class AccessToken {
    private final String oauthToken;
    private final String oauthTokenSecret;

    public AccessToken(String oauthToken, String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }
}
