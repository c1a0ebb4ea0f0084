package com.albetor.somtodo.api;

/**
 * Status fields of the server's reply envelope {"result", "code", "msg", "data"}. "success" and
 * 200 are the success values; the subclasses add what "data" carries.
 */
public class ApiResult {
    private String result;
    private int code;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
