// Stand-in for Google Sign-In: signs in the one local account named by the system property "stub.google.account".
//
// System property "stub.google.account" (e.g. "user@example.com"): read when the result is built
// (getSignInResultFromIntent). Set: success with id = the property's String.hashCode() as a positive
// number, email = the property, display name = the part before '@'. Not set: isSuccess() is false.
// The Intent from getSignInIntent is meant to be started for result; under Robolectric the test hands
// the result back (any result code and data).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    private static final String PROPERTY = "stub.google.account";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = System.getProperty(PROPERTY);
        if (account == null) {
            return new GoogleSignInResult(null);
        }
        String id = String.valueOf(account.hashCode() & 0x7fffffffL);
        String name = account.split("@")[0];
        return new GoogleSignInResult(new GoogleSignInAccount(id, account, name));
    }
}
