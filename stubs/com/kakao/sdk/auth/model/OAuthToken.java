// Stand-in for the Kakao SDK v2: the token a successful login hands back (no caller reads its fields).
package com.kakao.sdk.auth.model;

public class OAuthToken {
}
