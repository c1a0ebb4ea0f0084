/*
 * What SomApi.premium returns for GET /user/premium: the ApiResult status fields plus premium,
 * userLevel, limitSize, endDate, month and existToken as the parser sets them. Unset fields keep
 * Java defaults, so a non-premium reply reads month 0 and existToken false.
 */
package com.albetor.somtodo.api;

/**
 * Premium state of the signed-in user. month and existToken are only filled for premium users.
 */
public class Premium extends ApiResult {
    private boolean premium;
    private int userLevel;
    private long limitSize;
    /**
     * Kept as the text the server sent; nothing here parses it.
     */
    private String endDate;
    private int month;
    private boolean existToken;

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public boolean isExistToken() {
        return existToken;
    }

    public void setExistToken(boolean existToken) {
        this.existToken = existToken;
    }
}
