// Stand-in for Coupang Ads: a success holding a value, or a failure holding its exception; text "Success(value)" / "Failure(exception)".
package com.coupang.ads.java;

public class Result<T> {

    private final Object mValue;

    /** A Throwable makes a failure, anything else a success. */
    public Result(Object value) {
        mValue = value;
    }

    public boolean isSuccess() {
        return !(mValue instanceof Throwable);
    }

    public boolean isFailure() {
        return mValue instanceof Throwable;
    }

    public Throwable exceptionOrNull() {
        return isFailure() ? (Throwable) mValue : null;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "Success(" : "Failure(") + mValue + ")";
    }
}
