// Stand-in for the Kakao SDK v2 user API: signs in the one local account named by the system property "stub.kakao.account".
//
// System property "stub.kakao.account" (e.g. "user@example.com"): read when a login starts. Set: the
// login answers an OAuthToken, and me() then answers a User with id = the property's String.hashCode()
// as a positive number and account name = the part before '@'. Not set: the login answers
// ClientError(ClientErrorCause.Cancelled). All callbacks come later on the main thread.
// KakaoTalk login is available only when the KakaoTalk app (com.kakao.talk) is installed.
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {

    private static final String PROPERTY = "stub.kakao.account";
    private static final UserApiClient INSTANCE = new UserApiClient();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The signed-in account, null when logged out. */
    private String mAccount;

    private UserApiClient() {
    }

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(callback);
    }

    private void login(final Function2<OAuthToken, Throwable, Unit> callback) {
        final String account = System.getProperty(PROPERTY);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    callback.invoke(null, new ClientError(ClientErrorCause.Cancelled, "user cancelled"));
                    return;
                }
                mAccount = account;
                callback.invoke(new OAuthToken(), null);
            }
        });
    }

    public void me(final Function2<User, Throwable, Unit> callback) {
        final String account = mAccount;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    callback.invoke(null, new ClientError(ClientErrorCause.TokenNotFound, "not logged in"));
                    return;
                }
                User user = new User(account.hashCode() & 0x7fffffffL, new Account(account.split("@")[0]));
                callback.invoke(user, null);
            }
        });
    }

    public void logout(Function1<Throwable, Unit> callback) {
        signOut(callback);
    }

    public void unlink(Function1<Throwable, Unit> callback) {
        signOut(callback);
    }

    private void signOut(final Function1<Throwable, Unit> callback) {
        mAccount = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(null);
            }
        });
    }
}
