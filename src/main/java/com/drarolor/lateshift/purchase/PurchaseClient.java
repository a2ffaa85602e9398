package com.drarolor.lateshift.purchase;

import com.drarolor.lateshift.data.PurchaseItem;

public interface PurchaseClient {
    // app stores
    public static final int APPSTORE_GOOGLE = 1;
    public static final int APPSTORE_AMAZON = 2;

    // start purchase client
    public void start(boolean resume);

    // end purchase client
    public void end();

    // query purchase item
    public PurchaseItem getPurchaseItem();

    // purchase item
    public boolean purchaseItem(PurchaseItem item);


    // query country code
    public String getCountryCode();

    // query whether payments can be made
    public boolean getCanMakePayments();


    // restore previous purchases
    public boolean restorePreviousPurchases();


    // save entitlement
    public boolean saveEntitlement(String entitlement);

    // restore entitlement
    public String restoreEntitlement();


    // fulfill receipt
    public void fulfillReceipt(String receipt);
}
