/*
 * Checked exception for a failed sync, carrying an integer code with the message; the one-argument
 * constructor uses ERROR_CODE_DEFAULT (0).
 */
package com.albetor.somtodo.service;

public class SomTodoSyncException extends Exception {

    private int mErrorCode;

    public static final int ERROR_CODE_DEFAULT = 0;
    public static final int ERROR_CODE_NETWORK = 1;
    public static final int ERROR_CODE_API_RESULT = 2;

    public SomTodoSyncException(String message) {
        this(message, ERROR_CODE_DEFAULT);
    }

    public SomTodoSyncException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

}
