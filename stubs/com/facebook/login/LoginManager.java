// Stand-in for Facebook Login: signs in the one local account named by the system property "stub.facebook.account".
//
// System property "stub.facebook.account" (e.g. "user@example.com"): read when the login starts.
// Set: the registered FacebookCallback gets onSuccess with a token whose user id is the property's
// String.hashCode() as a positive number; the current AccessToken and Profile (first name = the part
// before '@', last name "") are set. Not set: onCancel(). Either way later on the main thread, with
// no activity result (CallbackManager.onActivityResult has nothing to do).
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    private static final String PROPERTY = "stub.facebook.account";
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, final Collection<String> permissions) {
        final String account = System.getProperty(PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                if (account == null) {
                    mCallback.onCancel();
                    return;
                }
                String id = String.valueOf(account.hashCode() & 0x7fffffffL);
                AccessToken token = new AccessToken(id, new HashSet<>(permissions));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(id, account.split("@")[0], ""));
                mCallback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
