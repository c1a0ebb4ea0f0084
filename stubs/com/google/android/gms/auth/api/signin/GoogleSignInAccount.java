// Stand-in for Google Sign-In: the signed-in account (derived from the "stub.google.account" property).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
