// Stand-in for Google Play Billing: the response code of a billing call.
package com.android.billingclient.api;

public final class BillingResult {

    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
