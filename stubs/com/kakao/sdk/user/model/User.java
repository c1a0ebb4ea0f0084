// Stand-in for the Kakao SDK v2: the user that UserApiClient.me answers.
package com.kakao.sdk.user.model;

public class User {

    private final Long mId;
    private final Account mKakaoAccount;

    public User(Long id, Account kakaoAccount) {
        mId = id;
        mKakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return mId;
    }

    public Account getKakaoAccount() {
        return mKakaoAccount;
    }
}
