// Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener (version 4 API), not the real library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
