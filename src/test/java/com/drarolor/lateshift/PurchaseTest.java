/*
 * Exercises MainActivity's purchase path against the in-process billing store and the engine log:
 * product lookup with its price, buying, acknowledgement, already-owned items and restore. Each
 * test resets the shared static store, lists the movie through storeWithMovie, and sets up the
 * account or the next payment. It then calls buy, which idles the main looper, because
 * BillingClient posts a flow's outcome there. Only after that idle do the engine callbacks appear
 * in EngineLog.
 */
package com.drarolor.lateshift;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.drarolor.lateshift.data.PurchaseItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    static final String MOVIE = "{\"productId\":\"com.drarolor.lateshift.movie\",\"title\":\"The Movie\","
            + "\"description\":\"The whole film\",\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}";

    @Before
    public void emptyStore() {
        BillingClient.resetStore();
    }

    /**
     * Builds a purchase of the movie from JSON. The state is a Purchase.PurchaseState value
     * (PURCHASED 1, PENDING 2), and the empty signature is never read.
     */
    static Purchase purchase(String token, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"com.drarolor.lateshift.movie\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}", "");
    }

    // A resumed MainActivity whose store lists the movie.
    static MainActivity storeWithMovie() throws Exception {
        BillingClient.listProduct(new SkuDetails(MOVIE));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Buys the listed product: true once the billing flow is launched.
    static boolean buy(MainActivity activity) {
        // The return only says a billing flow was launched; the purchase outcome arrives later
        // through the purchases-updated listener.
        boolean launched = activity.purchaseItem(activity.requestItemForIdentifier());
        shadowOf(getMainLooper()).idle();
        return launched;
    }

    @Test
    public void productComesWithPriceFromMicrosAndIsNullWhileNoneListed() throws Exception {
        // Nothing is listed, so the product query finds nothing and the item stays null.
        assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().requestItemForIdentifier());

        Locale saved = Locale.getDefault();
        try {
            // Germany writes decimals with a comma, so the expected "4.99" shows the price does
            // not follow the default locale: 4990000 micros divided by 1,000,000 gives 4.99.
            Locale.setDefault(Locale.GERMANY);
            PurchaseItem item = storeWithMovie().requestItemForIdentifier();
            assertEquals("com.drarolor.lateshift.movie", item.getProductIdentifier());
            assertEquals("The Movie", item.getLocalizedTitle());
            assertEquals("The whole film", item.getLocalizedDescription());
            assertEquals("4.99", item.getPrice());
            assertEquals("EUR", item.getCurrency());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void paidPurchaseReachesEngineWithReceiptWhetherAcknowledgedNowOrBefore() throws Exception {
        MainActivity activity = storeWithMovie();
        Purchase paid = purchase("new", Purchase.PurchaseState.PURCHASED, false);
        // The next flow adds this purchase to the account and reports it with OK.
        BillingClient.payNextBillingFlow(paid);
        assertTrue(buy(activity));
        // The purchase came in unacknowledged, so the app must have acknowledged it; BillingClient
        // flips the flag on this same object.
        assertTrue(paid.isAcknowledged());

        // Resetting empties the account, so the movie is not already owned at the second buy,
        // while the activity's connected client stays in use.
        BillingClient.resetStore();
        Purchase acknowledged = purchase("old", Purchase.PurchaseState.PURCHASED, true);
        BillingClient.payNextBillingFlow(acknowledged);
        assertTrue(buy(activity));
        assertEquals(Arrays.asList("purchaseItemCallback(true, " + paid.getOriginalJson() + ", 1)",
                "purchaseItemCallback(true, " + acknowledged.getOriginalJson() + ", 1)"), EngineLog.calls());
    }

    @Test
    public void unpaidFlowGivesFalseAndNoReceipt() throws Exception {
        // No payment is set up, so the flow answers USER_CANCELED, and the engine gets false with
        // no receipt.
        assertTrue(buy(storeWithMovie()));
        assertEquals(Collections.singletonList("purchaseItemCallback(false, null, 1)"), EngineLog.calls());
    }

    @Test
    public void alreadyOwnedGoesThroughRestorePathToPurchaseCallback() throws Exception {
        Purchase owned = purchase("owned", Purchase.PurchaseState.PURCHASED, true);
        // With the movie already owned the flow answers ITEM_ALREADY_OWNED and no purchases. The
        // owned purchase's JSON must still reach purchaseItemCallback, as the test name says,
        // through the restore path.
        BillingClient.addPurchase(owned);
        assertTrue(buy(storeWithMovie()));
        assertEquals(Collections.singletonList("purchaseItemCallback(true, " + owned.getOriginalJson() + ", 1)"), EngineLog.calls());
    }

    @Test
    public void purchaseNotInPurchasedStateGivesFalseWithItsJson() throws Exception {
        // The flow pays, but the purchase is PENDING, not PURCHASED, so the engine gets false
        // together with its JSON.
        Purchase pending = purchase("pending", Purchase.PurchaseState.PENDING, false);
        BillingClient.payNextBillingFlow(pending);
        assertTrue(buy(storeWithMovie()));
        assertEquals(Collections.singletonList("purchaseItemCallback(false, " + pending.getOriginalJson() + ", 1)"), EngineLog.calls());
    }

    @Test
    public void noFlowForNullOrOtherItemOrWithoutProduct() throws Exception {
        PurchaseItem movie = new PurchaseItem();
        movie.setProductIdentifier("com.drarolor.lateshift.movie");
        BillingClient.payNextBillingFlow(purchase("never", Purchase.PurchaseState.PURCHASED, false));
        // No product is listed here, so even the right identifier launches no flow, and the
        // payment set up above is never taken.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().purchaseItem(movie));

        MainActivity activity = storeWithMovie();
        PurchaseItem other = new PurchaseItem();
        other.setProductIdentifier("com.other.product");
        assertFalse(activity.purchaseItem(null));
        assertFalse(activity.purchaseItem(other));
        // Idling proves that no outcome was posted for the null or unknown item either.
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.emptyList(), EngineLog.calls());
    }

    @Test
    public void restoreGivesFirstOwnedPurchaseOrNone() throws Exception {
        MainActivity activity = storeWithMovie();
        // With an empty account, restore still returns true, and the engine gets false with null.
        assertTrue(activity.restorePreviousPurchases());

        Purchase first = purchase("first", Purchase.PurchaseState.PURCHASED, true);
        BillingClient.addPurchase(first);
        // Two owned purchases are on the account, but only the first one added reaches the engine.
        BillingClient.addPurchase(purchase("second", Purchase.PurchaseState.PURCHASED, true));
        assertTrue(activity.restorePreviousPurchases());
        assertEquals(Arrays.asList("restorePreviousPurchasesCallback(false, null, 1)",
                "restorePreviousPurchasesCallback(true, " + first.getOriginalJson() + ", 1)"), EngineLog.calls());
    }
}
