/*
 * Built by SomApi.parseLogin for loginExternal and loginKakao: the envelope fields are always set,
 * the rest only when "data" exists, so with dataStatus false the token getters return null and
 * version is 0.
 */
package com.albetor.somtodo.api;

/**
 * Reply to an external (Facebook/Google) or Kakao login. dataStatus tells whether the reply had a
 * "data" object, i.e. whether the token fields were sent.
 */
public class LoginResult extends ApiResult {
    private boolean dataStatus;
    /**
     * An empty string, not null, when "data" exists but lacks the key, since parseLogin reads it
     * with optString.
     */
    private String oauthToken;
    private String oauthTokenSecret;
    /**
     * Null when data lacks tmpid or tmppw, since parseLogin passes null as the optString default.
     */
    private String tmpId;
    private String tmpPw;
    private int version;

    public boolean isDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(boolean dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getTmpId() {
        return tmpId;
    }

    public void setTmpId(String tmpId) {
        this.tmpId = tmpId;
    }

    public String getTmpPw() {
        return tmpPw;
    }

    public void setTmpPw(String tmpPw) {
        this.tmpPw = tmpPw;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
