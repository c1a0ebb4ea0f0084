package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Reply to a Kakao connect request.
 */
public class KakaoConnectResult extends ApiResult {
    private boolean connected;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
