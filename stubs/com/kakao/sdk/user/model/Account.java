// Stand-in for the Kakao SDK v2: the Kakao account part of a user.
package com.kakao.sdk.user.model;

public class Account {

    private final String mName;

    public Account(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
