// Stand-in for the billing library, which is not served here: just the members MainActivity calls.
// It answers unpaid: no purchases are owned and a purchase flow ends as BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);
    void onBillingServiceDisconnected();
}
