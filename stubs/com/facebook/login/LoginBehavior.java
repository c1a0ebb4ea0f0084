// Stand-in for Facebook Login: how a login is shown (ignored by the stand-in).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
