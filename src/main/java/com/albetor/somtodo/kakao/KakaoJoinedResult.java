package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Whether the Kakao temp account was converted to an albetor account; userId is that account's
 * username when joined.
 */
public class KakaoJoinedResult extends ApiResult {
    private boolean joined;
    private String userId;

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
