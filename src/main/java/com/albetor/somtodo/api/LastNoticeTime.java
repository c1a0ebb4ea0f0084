package com.albetor.somtodo.api;

/**
 * Time of the newest notice, in epoch seconds.
 */
public class LastNoticeTime extends ApiResult {
    private long lastNoticeTime;

    public long getLastNoticeTime() {
        return lastNoticeTime;
    }

    public void setLastNoticeTime(long lastNoticeTime) {
        this.lastNoticeTime = lastNoticeTime;
    }
}
