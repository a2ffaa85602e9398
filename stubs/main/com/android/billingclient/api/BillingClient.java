// Stand-in for the Play Billing Library's BillingClient (version 4 API), not the real library and no
// billing service: an in-process store that starts empty and unpaid. Only a test's own call lists a
// product, puts a purchase on the account or makes the next billing flow pay; nothing of the app does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    // the store's state, shared by every client in the process
    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final List<Purchase> account = new ArrayList<>();
    private static Purchase nextPayment = null;

    // For tests only: list a product in the store.
    public static void listProduct(SkuDetails skuDetails) {
        products.put(skuDetails.getSku(), skuDetails);
    }

    // For tests only: put a purchase on the account.
    public static void addPurchase(Purchase purchase) {
        account.add(purchase);
    }

    // For tests only: make the next billing flow pay with this purchase.
    public static void payNextBillingFlow(Purchase purchase) {
        nextPayment = purchase;
    }

    // For tests only: back to an empty, unpaid store.
    public static void resetStore() {
        products.clear();
        account.clear();
        nextPayment = null;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (connected && products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    // Returns at once; the flow's outcome reaches the PurchasesUpdatedListener on the main thread.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final int responseCode;
        final List<Purchase> purchases;
        if (owner(params.skuDetails.getSku()) != null) {
            responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            purchases = null;
        } else if (nextPayment != null) {
            account.add(nextPayment);
            responseCode = BillingResponseCode.OK;
            purchases = Collections.singletonList(nextPayment);
            nextPayment = null;
        } else {
            responseCode = BillingResponseCode.USER_CANCELED;
            purchases = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), purchases));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), connected ? new ArrayList<>(account) : new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        account.remove(purchase);
        listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    // the account's purchase of this SKU, or null
    private static Purchase owner(String sku) {
        for (Purchase purchase : account) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    // the account's purchase of this token while connected, or null
    private Purchase held(String purchaseToken) {
        for (Purchase purchase : account) {
            if (connected && purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    // once the connection has ended, every answer tells of it
    private BillingResult result(int responseCode) {
        int code = connected ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED;
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }
}
