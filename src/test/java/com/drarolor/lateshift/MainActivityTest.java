package com.drarolor.lateshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.drarolor.lateshift.purchase.PurchaseClientGoogle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void emptyStore() {
        BillingClient.resetStore();
    }

    @Test
    public void startCreatesGoogleClientQueriesProductOnResumeAndDestroyEndsConnection() throws Exception {
        // An unrelated product is listed too, so getting the movie back shows the activity asks
        // for its own product, not whatever the store holds.
        BillingClient.listProduct(new SkuDetails("{\"productId\":\"com.other.product\"}"));
        BillingClient.listProduct(new SkuDetails(PurchaseTest.MOVIE));
        BillingClient.addPurchase(PurchaseTest.purchase("t1", Purchase.PurchaseState.PURCHASED, true));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertTrue(activity.purchaseClient instanceof PurchaseClientGoogle);
        // The application id differs in case from the Java package com.drarolor.lateshift; the two
        // are set separately.
        assertEquals("com.drarolor.LateShift", activity.getPackageName());
        controller.start().resume();
        assertEquals("com.drarolor.lateshift.movie", activity.requestItemForIdentifier().getProductIdentifier());

        controller.pause().stop().destroy();
        // An owned purchase is on the account, yet after destroy the engine gets false and null.
        // Once endConnection has run, BillingClient answers SERVICE_DISCONNECTED with an empty
        // purchase list.
        activity.restorePreviousPurchases();
        assertEquals(Collections.singletonList("restorePreviousPurchasesCallback(false, null, 1)"), EngineLog.calls());
    }

    @Test
    public void voucherLinkAtStartAndWhileRunningReachesEngine() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lateshift://redeem/START1"))).setup();
        // Only the first path segment after redeem is the code: LATER2/extra gives LATER2, and the
        // second intent arrives through onNewIntent while running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lateshift://redeem/LATER2/extra")));
        assertEquals(Arrays.asList("redeemVoucher(START1)", "redeemVoucher(LATER2)"), EngineLog.calls());
    }

    @Test
    public void linkWithoutPathSegmentOrLaunchRedeemsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lateshift://redeem"))).setup();
        // Neither a redeem link with no path segment nor a plain MAIN intent carries a code, so
        // the engine sees no call at all.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(Collections.emptyList(), EngineLog.calls());
    }

    @Test
    public void storeFacts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Locale saved = Locale.getDefault();
        try {
            // The default locale is swapped and then restored in finally, so later tests keep
            // theirs. The country code follows it, with FRANCE giving FR.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("FR", activity.getCountryCode());
        } finally {
            Locale.setDefault(saved);
        }
        assertTrue(activity.getCanMakePayments());
        assertTrue(activity.fulfillReceipt("{\"orderId\":\"GPA.1\"}"));
    }

    @Test
    public void deviceFacts() throws Exception {
        // ro.build.version.sdk reports the SDK level Robolectric emulates. An unknown property
        // gives the empty string, not null.
        assertEquals("35", MainActivity.getSystemPropertyValue("ro.build.version.sdk"));
        assertEquals("", MainActivity.getSystemPropertyValue("no.such.property"));
        // The expected value depends on the machine running the test: wlan0 only when the JVM sees
        // an interface of that name.
        assertEquals(NetworkInterface.getByName("wlan0") != null ? "wlan0" : "", MainActivity.getWifiInterfaceName());
    }
}
