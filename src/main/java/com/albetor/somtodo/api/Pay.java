package com.albetor.somtodo.api;

/**
 * Reply to a reported purchase. enddate is the new premium end date, "yyyy-MM-dd".
 */
public class Pay extends ApiResult {
    private String enddate;

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }
}
