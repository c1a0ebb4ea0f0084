// Stand-in for Google Play Billing: how a purchase flow ended (purchases is null when none were made).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
