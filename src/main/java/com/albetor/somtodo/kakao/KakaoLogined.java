package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Login and connect state of a Kakao id.
 */
public class KakaoLogined extends ApiResult {
    private boolean logined;
    private boolean connected;

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
