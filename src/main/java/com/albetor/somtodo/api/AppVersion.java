/*
 * Holds the app-version reply: the envelope's inherited status fields plus the newest version's
 * update time, number and name, each set through its own setter.
 */
package com.albetor.somtodo.api;

/**
 * Newest published app version. versionCode comes from "data.code", not the status code.
 */
public class AppVersion extends ApiResult {
    private long updateTime;
    /**
     * Kept apart from the inherited code field, so getCode() still returns the reply's status and
     * getVersionCode() the version number.
     */
    private int versionCode;
    private String versionName;

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
