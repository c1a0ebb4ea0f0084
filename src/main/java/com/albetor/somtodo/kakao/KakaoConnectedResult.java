package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Whether a Kakao id is connected to a given albetor account.
 */
public class KakaoConnectedResult extends ApiResult {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
