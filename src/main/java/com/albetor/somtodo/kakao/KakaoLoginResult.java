/*
 * Adds four string fields to the ApiResult status; each has a setter but no getter, so this class
 * never reads them back.
 */
package com.albetor.somtodo.kakao;

import com.albetor.somtodo.api.ApiResult;

/**
 * Token pair and temp account of a Kakao login.
 */
public class KakaoLoginResult extends ApiResult {
    private String oauthToken;
    private String oauthTokenSecret;
    /**
     * tmpId and tmpPw stay null until their setters run.
     */
    private String tmpId;
    private String tmpPw;

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    public void setTmpPw(String tmpPw) {
        this.tmpPw = tmpPw;
    }
}
