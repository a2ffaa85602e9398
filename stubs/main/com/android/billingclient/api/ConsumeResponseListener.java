// Stand-in for the Play Billing Library's ConsumeResponseListener (version 4 API), not the real library.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
