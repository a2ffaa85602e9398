// Stand-in for the Play Billing Library's BillingClientStateListener (version 4 API), not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
