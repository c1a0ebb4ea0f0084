// Stand-in for the Facebook SDK: the token of the signed-in local account (see login/LoginManager).
package com.facebook;

import java.util.Set;

public class AccessToken {

    private static AccessToken sCurrent;

    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String userId, Set<String> permissions) {
        mUserId = userId;
        mPermissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
