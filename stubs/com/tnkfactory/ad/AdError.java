// Stand-in for the Tnk ad SDK: why an ad failed (the stand-in never fails).
package com.tnkfactory.ad;

public class AdError {

    private final int mValue;
    private final String mMessage;

    AdError(int value, String message) {
        mValue = value;
        mMessage = message;
    }

    public int getValue() {
        return mValue;
    }

    public String getMessage() {
        return mMessage;
    }
}
