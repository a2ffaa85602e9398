/*
 * Connects the app's single in-app product to Google Play Billing and reports results to native
 * code through MainActivity. start(true) builds the BillingClient and connects it; once setup
 * succeeds, the SKU details query caches the product in mIapItem, which getPurchaseItem and
 * purchaseItem need before they do anything. Purchase outcomes arrive asynchronously at
 * purchasesUpdatedListener and pass through handlePurchase, which acknowledges new purchases
 * before calling purchaseItemCallback; explicit restores go back through
 * restorePreviousPurchasesCallback instead. mRestoreAfterPurchase picks which of those two
 * callbacks the shared previous-purchases listener uses. An entitlement string is kept separately
 * in an encrypted file in the app's files directory.
 */
package com.drarolor.lateshift.purchase;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarolor.lateshift.MainActivity;
import com.drarolor.lateshift.data.PurchaseItem;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseClientGoogle implements PurchaseClient {
    /**
     * The only product ID queried from Play; resetPurchase also compares consumed SKUs against it.
     */
    protected static final String IAP_SKU = "com.drarolor.lateshift.movie";

    protected static final String LOGTAG = "PURCHASECLIENTGOOGLE";

    /**
     * Receives every native callback, launches the billing flow, and supplies the application
     * context for the entitlement file.
     */
    protected MainActivity mMainActivity;
    /**
     * Stays null until start(true); restorePreviousPurchases and purchaseItem dereference it, so
     * they must only run after a resumed start has created it.
     */
    protected BillingClient mBillingClient = null;

    /**
     * Filled asynchronously by the SKU details callback; while null, getPurchaseItem returns null
     * and purchaseItem returns false.
     */
    protected SkuDetails mIapItem = null;

    /**
     * True only while a query triggered by ITEM_ALREADY_OWNED is pending, so its result is
     * reported as a purchase rather than a restore.
     */
    boolean mRestoreAfterPurchase = false;


    // constructors
    public PurchaseClientGoogle(MainActivity activity) {
        // MainActivity builds this class by reflection with a constructor taking MainActivity, so
        // this signature must stay as it is; no billing work starts here.
        mMainActivity = activity;
    }


    // Implement purchases update listener to handle notifications from Google Play when a purchase is complete or changed (e.g. a new subscription).
    protected PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(LOGTAG, "Purchases update listener!");

            // If purchases were retrieved (either a successful purchase or purchases were restored), send the first one to the handlePurchase method.
            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null && !purchases.isEmpty())) {
                Log.d(LOGTAG, MessageFormat.format("Got {0,number,0} purchase(s).", purchases.size()));
                // The break means only the first purchase reaches handlePurchase; with two
                // purchases, only purchases.get(0) is acknowledged and reported.
                for (Purchase purchase : purchases) {
                    Log.d(LOGTAG, "Handle the purchase update...");
                    handlePurchase(purchase);
                    break;
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.d(LOGTAG, "Already owned");
                // The flag must be set before the async query so the listener routes the owned
                // purchase through handlePurchase and purchaseItemCallback.
                mRestoreAfterPurchase = true;
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, previousPurchasesResponseListener);
            } else {
                Log.d(LOGTAG, "No purchases returned.");
                // Cancellation, errors, and an OK result with no purchases all end up here and
                // report a failed purchase to native code.
                handlePurchase(null);
            }
        }
    };


    // Implement a restore purchases response listener to handle the response when querying for an customer's unconsumed, previous purchases.
    protected PurchasesResponseListener previousPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(LOGTAG, "Previous purchases response listener!");

            // Handle the previous purchases result.
            if (mRestoreAfterPurchase) {
                // Same rule as the update listener: only the first returned purchase is handled,
                // and an empty or failed query reports a failed purchase.
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null && !purchases.isEmpty())) {
                    Log.d(LOGTAG, MessageFormat.format("Got {0,number,0} purchase(s).", purchases.size()));
                    for (Purchase purchase : purchases) {
                        Log.d(LOGTAG, "Handle the purchase update...");
                        handlePurchase(purchase);
                        break;
                    }
                } else {
                    Log.d(LOGTAG, "No purchases returned.");
                    handlePurchase(null);
                }

                // Cleared after use so a later explicit restore takes the restore-callback branch.
                mRestoreAfterPurchase = false;
            } else {
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null && !purchases.isEmpty())) {
                    for (Purchase purchase : purchases) {
                        // Only the first purchase's original JSON is sent; it is not acknowledged
                        // and its purchase state is not checked here.
                        mMainActivity.restorePreviousPurchasesCallback(true, purchase.getOriginalJson(), PurchaseClient.APPSTORE_GOOGLE);
                        break;
                    }
                } else {
                    // A non-OK response and an empty list both report false with a null receipt.
                    mMainActivity.restorePreviousPurchasesCallback(false, null, PurchaseClient.APPSTORE_GOOGLE);
                }
            }
        }
    };

    // Implement a reset previous purchases response listener to handle the response when querying for an customer's unconsumed, previous purchases.
    protected PurchasesResponseListener resetPreviousPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(LOGTAG, "Reset previous purchases response listener!");

            // Handle the previous purchases result.
            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && purchases != null) {
                // Unlike the other listeners, an OK response with an empty list is accepted here
                // and just logs zero; every returned purchase is consumed, not only the first.
                Log.d(LOGTAG, MessageFormat.format("Got {0,number,0} previous purchase(s) to reset.", purchases.size()));
                for (Purchase purchase : purchases) {
                    resetPurchase(purchase);
                }
            }
        }
    };

    // public methods
    @Override
    public void start(boolean resume) {
        // onCreate calls start(false), which does nothing; only the resume path from onResume
        // creates the client and connects.
        if (resume) {
            // create billing client, if first app start
            if (mBillingClient == null) {
                // Built once and reused on later resumes; the listener set here is where results
                // of launchBillingFlow arrive.
                mBillingClient = BillingClient.newBuilder(mMainActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                Log.d(LOGTAG, "Billing client instance created.");
            }

            Log.d(LOGTAG, "Starting billing client connection...");
            // startConnection runs again on every resume, even when the client already exists.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(LOGTAG, "Billing setup finished.");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Billing API version is supported for In-app items.
                        Log.d(LOGTAG, "Billing result OK.");
                        // The SKU query runs only after a successful setup, so if setup fails
                        // mIapItem stays null and purchases cannot start.
                        billingQuerySkuDetails();
                    } else {
                        // Billing API version is not supported for the type requested.
                        Log.d(LOGTAG, "Google Billing API not available");
                    }
                }

                // Nothing reconnects here; the next start(true) from onResume is what connects
                // again.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    @Override
    public void end() {
        // Does nothing if start(true) never ran; the client is not nulled, so a later resume
        // reuses the same instance.
        if (mBillingClient != null) {
            // disconnect billing client
            mBillingClient.endConnection();
            Log.d(LOGTAG, "Billing client connection ended.");
        }
    }

    @Override
    public PurchaseItem getPurchaseItem() {
        // validate IAP item
        if (mIapItem == null) {
            Log.d(LOGTAG, "No IAP item to return. Aborting...");
            return null;
        }

        // return IAP item
        Log.d(LOGTAG, "Returning IAP item...");
        // A new PurchaseItem is built from the cached SkuDetails on each call, so changes made by
        // the caller do not affect the cache.
        PurchaseItem purchaseItem = new PurchaseItem();
        purchaseItem.setProductIdentifier(mIapItem.getSku());
        purchaseItem.setLocalizedTitle(mIapItem.getTitle());
        purchaseItem.setLocalizedDescription(mIapItem.getDescription());
        // Price comes from micros through formatPrice, for example 1990000 becomes "1.99".
        purchaseItem.setPrice(formatPrice(mIapItem.getPriceAmountMicros()));
        purchaseItem.setCurrency(mIapItem.getPriceCurrencyCode());

        return purchaseItem;
    }

    @Override
    public boolean purchaseItem(PurchaseItem purchaseItem) {
        // validate IAP item
        if (mIapItem == null) {
            Log.d(LOGTAG, "No IAP item to purchase. Aborting...");
            return false;
        }

        // validate purchase item
        if (purchaseItem == null) {
            Log.d(LOGTAG, "Purchase item is NULL. Aborting...");
            return false;
        } else if (!purchaseItem.getProductIdentifier().equals(mIapItem.getSku())) {
            Log.d(LOGTAG, "Purchase item identifier does not match IAP item SKU. Aborting...");
            return false;
        } else {
            Log.d(LOGTAG, "PRODUCT IDENTIFIER: " + purchaseItem.getProductIdentifier());
            Log.d(LOGTAG, "LOCALIZED TITLE: " + purchaseItem.getLocalizedTitle());
            Log.d(LOGTAG, "LOCALIZED DESCRIPTION: " + purchaseItem.getLocalizedDescription());
            Log.d(LOGTAG, "PRICE: " + purchaseItem.getPrice());
            Log.d(LOGTAG, "CURRENCY: " + purchaseItem.getCurrency());
        }

        // purchase IAP item
        Log.d(LOGTAG, "Purchasing item...");
        // The flow is built from the cached mIapItem, not from the caller's item, which is only
        // used for validation and logging.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mIapItem).build();
        // This only reports whether the billing UI launched; the actual outcome arrives later at
        // purchasesUpdatedListener.
        int responseCode = mBillingClient.launchBillingFlow(mMainActivity, billingFlowParams).getResponseCode();
        Log.d(LOGTAG, MessageFormat.format("Billing flow result code: {0,number,0}", responseCode));

        // return purchase result
        return (responseCode == BillingClient.BillingResponseCode.OK);
    }


    @Override
    public String getCountryCode() {
        // return territory
        Log.d(LOGTAG, "Get country code");
        // Taken from the device's default locale rather than the store account; it is an empty
        // string when the locale has no country.
        return Locale.getDefault().getCountry();
    }

    @Override
    public boolean getCanMakePayments() {
        // return true in case of Google purchases
        Log.d(LOGTAG, "Get can make payments");
        // Always true for this client; no billing capability check is made.
        return true;
    }


    @Override
    public boolean restorePreviousPurchases() {
        // restore previous purchases
        Log.d(LOGTAG, "Restore previous purchases");
        // The result goes asynchronously to previousPurchasesResponseListener; with
        // mRestoreAfterPurchase false it is reported through restorePreviousPurchasesCallback.
        // True only means the query was sent.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, previousPurchasesResponseListener);

        // return true in case of Google purchases
        return true;
    }

    @Override
    public boolean saveEntitlement(String jsonEntitlement) {
        // Passing null removes the stored entitlement without writing a new one; the method
        // returns false only when an IOException or GeneralSecurityException is caught.
        try {
            // retrieve app context
            Context context = mMainActivity.getApplicationContext();

            // generate key
            String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // create file
            File file = new File(context.getFilesDir(), "entitlement.txt");

            // delete file
            if (file.exists()) {
                // The existing file is removed first because EncryptedFile refuses to open output
                // over a file that already exists.
                file.delete();
            }

            // write file
            if (jsonEntitlement != null) {
                // The same key alias and encryption scheme must be used in restoreEntitlement, or
                // the file cannot be decrypted.
                EncryptedFile encryptedFile = new EncryptedFile.Builder(file, context, mainKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
                byte[] fileContent = jsonEntitlement.getBytes(StandardCharsets.UTF_8);
                OutputStream outputStream = encryptedFile.openFileOutput();
                outputStream.write(fileContent);
                outputStream.flush();
                outputStream.close();
            }

        } catch (IOException | GeneralSecurityException ex) {
            // log error
            SentryLogcatAdapter.e(LOGTAG, ex.getMessage());
            // Failures are logged through Sentry's logcat adapter and reported as false; the old
            // file may already have been deleted by then.
            return false;
        }

        return true;
    }

    @Override
    public String restoreEntitlement() {
        // restore entitlement
        Log.d(LOGTAG, "Restore entitlement");

        // Returns null both when no file exists and when reading or decryption fails, so callers
        // cannot tell those cases apart.
        try {
            // retrieve app context
            Context context = mMainActivity.getApplicationContext();

            // generate key
            String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // create file
            File file = new File(context.getFilesDir(), "entitlement.txt");

            // read file
            if (file.exists()) {
                EncryptedFile encryptedFile = new EncryptedFile.Builder(file, context, mainKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
                InputStream inputStream = encryptedFile.openFileInput();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads one byte at a time until read() returns -1 at end of stream.
                int nextByte = inputStream.read();
                while (nextByte != -1) {
                    byteArrayOutputStream.write(nextByte);
                    nextByte = inputStream.read();
                }

                byte[] fileContent = byteArrayOutputStream.toByteArray();
                // Decoded with the platform default charset, which on Android is UTF-8, matching
                // the encoding saveEntitlement writes.
                return new String(fileContent);
            }

        } catch (IOException | GeneralSecurityException ex) {
            // log error
            SentryLogcatAdapter.e(LOGTAG, ex.getMessage());
        }

        return null;
    }


    /**
     * Nothing to do here; MainActivity.fulfillReceipt still returns true whenever a client exists.
     */
    @Override
    public void fulfillReceipt(String jsonReceipt) {
        // nothing to do for Google purchases
    }

    // internal methods
    protected void billingQuerySkuDetails() {
        // create sku ID list
        List<String> skuIdList = new ArrayList<String>();
        // A single INAPP SKU is requested, so at most one SkuDetails is expected back.
        skuIdList.add(IAP_SKU);

        // build sku details query
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(skuIdList).setType(BillingClient.SkuType.INAPP);

        // query details
        Log.d(LOGTAG, "Querying sku details...");
        // Asynchronous: mIapItem is assigned later, inside this callback, not when this method
        // returns.
        mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Process the result.
                Log.d(LOGTAG, "Processing sku details response...");
                Log.d(LOGTAG, MessageFormat.format("Billing result: responseCode = {0,number,0}, debugMessage = {1}", billingResult.getResponseCode(), billingResult.getDebugMessage()));

                // log sku count
                Log.d(LOGTAG, MessageFormat.format("Got {0,number,0} item(s)...", skuDetailsList.size()));

                // The break limits this to one pass, so the first element is cached; an empty list
                // leaves mIapItem unchanged.
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Process the result.
                    if (skuDetailsList.size() > 0) {
                        mIapItem = skuDetailsList.get(0);

                        // log details
                        Log.d(LOGTAG, MessageFormat.format("IAP item sku: {0}", mIapItem.getSku()));
                        Log.d(LOGTAG, MessageFormat.format("IAP item title: {0}", mIapItem.getTitle()));
                        Log.d(LOGTAG, MessageFormat.format("IAP item description: {0}", mIapItem.getDescription()));
                        Log.d(LOGTAG, MessageFormat.format("IAP price: {0}", formatPrice(mIapItem.getPriceAmountMicros())));
                        Log.d(LOGTAG, MessageFormat.format("IAP currency code: {0}", mIapItem.getPriceCurrencyCode()));
                    }
                    break;
                }
            }
        });
    }


    /**
     * Converts micros to units and keeps two decimals, for example 2490000 becomes 2.49;
     * String.format uses the default locale, so a comma separator such as "2,49" is replaced to
     * give "2.49".
     */
    protected String formatPrice(long priceValue) {
        // convert value to floating format
        double priceValueFormatted = ((double)priceValue / 1000000);

        // format price
        return String.format("%.2f", priceValueFormatted).replace(',', '.');
    }


    /**
     * Reports to native code in every branch: null and non-purchased (for example pending) states
     * report false, with the JSON only for the pending case; purchased items report true, after
     * acknowledging them first when needed.
     */
    protected void handlePurchase(Purchase purchase) {
        // check purchase
        if (purchase == null) {
            mMainActivity.purchaseItemCallback(false, null, PurchaseClient.APPSTORE_GOOGLE);
            return;
        }

        // start handling the result of an in-app purchase item
        Log.d(LOGTAG, MessageFormat.format("Handle purchase ({0})", purchase.getPurchaseToken()));

        // confirm that the purchase was successful
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // check if the user is entitled to the purchase
            if (purchase.isAcknowledged()) {
                // Already acknowledged, for example when reached through the ITEM_ALREADY_OWNED
                // path, so success is reported without acknowledging again.
                Log.d(LOGTAG, MessageFormat.format("IAP purchase ''{0}'' has been acknowledged previously.", purchase.getPurchaseToken()));
                mMainActivity.purchaseItemCallback(true, purchase.getOriginalJson(), PurchaseClient.APPSTORE_GOOGLE);
            } else {
                // grant the customer access to content
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The native callback is delayed until Play answers the acknowledgement, so
                // success is reported only once it is confirmed.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Any non-OK acknowledgement result reports failure with a null receipt,
                        // even though the purchase state was PURCHASED.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(LOGTAG, MessageFormat.format("IAP purchase ''{0}'' could not be acknowledged: responseCode = {1,number,0}", purchase.getPurchaseToken(), billingResult.getResponseCode()));

                            // return callback to native code
                            mMainActivity.purchaseItemCallback(false, null, PurchaseClient.APPSTORE_GOOGLE);
                            return;
                        }

                        // IAP purchase was acknowledged. Your customer will now have access to the content they have just purchased.
                        Log.d(LOGTAG, MessageFormat.format("IAP purchase ''{0}'' was acknowledged.", purchase.getPurchaseToken()));
                        // log JSON
                        Log.d(LOGTAG, MessageFormat.format("IAP JSON: ''{0}''", purchase.getOriginalJson()));

                        // return callback to native code
                        mMainActivity.purchaseItemCallback(true, purchase.getOriginalJson(), PurchaseClient.APPSTORE_GOOGLE);
                    }
                });
            }
        } else {
            // return callback to native code
            mMainActivity.purchaseItemCallback(false, purchase.getOriginalJson(), PurchaseClient.APPSTORE_GOOGLE);
        }
    }

    /**
     * Consumes a purchase so the product becomes purchasable again;
     * resetPreviousPurchasesResponseListener calls it for each returned purchase.
     */
    protected void resetPurchase(Purchase purchase) {
        // start resetting the result of an in-app purchase item
        Log.d(LOGTAG, MessageFormat.format("Reset purchase ({0})", purchase.getPurchaseToken()));

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // The response only drives logging: success logs once when a consumed SKU matches
                // IAP_SKU, and failures are silent.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // IAP item was consumed
                    for (String sku : purchase.getSkus()) {
                        if (sku.equals(IAP_SKU)) {
                            Log.d(LOGTAG, MessageFormat.format("IAP purchase ''{0}'' was consumed.", purchase.getPurchaseToken()));
                            break;
                        }
                    }
                }
            }
        };

        // Asynchronous; this method returns before the consume result is known.
        mBillingClient.consumeAsync(consumeParams, listener);
    }
}
