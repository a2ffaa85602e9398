package com.drarolor.lateshift;

import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.drarolor.lateshift.data.PurchaseItem;
import com.drarolor.lateshift.purchase.PurchaseClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends NativeActivity {
    // Used to load the 'native-activity' library on application startup.
    static {
        System.loadLibrary("native-activity");
    }

    protected static final String LOGTAG = "JAVAACTIVITY";

    protected PurchaseClient purchaseClient = null;

    // Reads a system property via the hidden android.os.SystemProperties class.
    public static String getSystemPropertyValue(String propertyName) {
        String propertyValueString = "<Not Found>";
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            try {
                Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
                if (getMethod != null) {
                    try {
                        Object retVal = getMethod.invoke(systemPropertiesClass, propertyName, "");
                        propertyValueString = (String) retVal;
                    } catch (IllegalAccessException ex) {
                        propertyValueString = "IllegalAccessException";
                    } catch (IllegalArgumentException ex) {
                        propertyValueString = "IllegalArgumentException";
                    } catch (InvocationTargetException ex) {
                        propertyValueString = "InvocationTargetException";
                    }
                } else {
                    propertyValueString = "Failure!?";
                }

            }
            catch(NoSuchMethodException ex) {
                propertyValueString = "SystemProperties.get(String key, String def) method is not found";
            }
        }
        catch(ClassNotFoundException ex) {
            propertyValueString = "SystemProperties class is not found";
        }

        return propertyValueString;
    }

    // Returns "wlan0" if such a network interface exists, otherwise an empty string.
    public static String getWifiInterfaceName() {
        String wifiInterfaceName = "";
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface currentNetworkInterface = networkInterfaces.nextElement();
                Log.d(LOGTAG, "network_interface" + " " + currentNetworkInterface.getDisplayName());
                if (currentNetworkInterface.getDisplayName().equals("wlan0")) {
                    wifiInterfaceName = "wlan0";
                }
            }
        } catch(SocketException ex) {
        }

        return wifiInterfaceName;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create purchase client
        try {
            purchaseClient = (PurchaseClient)Class.forName("com.drarolor.lateshift.purchase.PurchaseClientGoogle").
                getDeclaredConstructor(new Class[] { MainActivity.class }).newInstance(new Object[] {this});
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // start client service
        if (purchaseClient != null) {
            purchaseClient.start(false);
        }

        // handle intent
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // get path segments
            List<String> pathSegments = data.getPathSegments();

            // redeem voucher
            if (pathSegments.size() > 0) {
                redeemVoucher(pathSegments.get(0));
            }
        }
    }

    // Used to handle new intent while app is open or in background.
    @Override
    protected void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // get path segments
            List<String> pathSegments = data.getPathSegments();

            // redeem voucher
            if (pathSegments.size() > 0) {
                redeemVoucher(pathSegments.get(0));
            }
        }
    }


    // Called when the Activity is made visible. A Activity is considered visible when it's partially or fully visible on screen.
    @Override
    protected void onResume() {
        super.onResume();

        // start client service
        if (purchaseClient != null) {
            purchaseClient.start(true);
        }
    }

    // Called when the Activity is destroyed.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // end client service
        purchaseClient.end();
    }

    // Called to retrieve pricing information about the iap item.
    public PurchaseItem requestItemForIdentifier() {
        // Validate purchase client
        if (purchaseClient == null) {
            return null;
        }

        // Query purchase client
        return purchaseClient.getPurchaseItem();
    }

    // Called to purchase an iap item.
    public boolean purchaseItem(PurchaseItem item) {
        // Validate purchase client
        if (purchaseClient == null) {
            return false;
        }

        // Query purchase client
        return purchaseClient.purchaseItem(item);
    }

    // Called to return the current territory.
    public String getCountryCode() {
        // Validate purchase client
        if (purchaseClient == null) {
            return null;
        }

        // Query purchase client
        return purchaseClient.getCountryCode();
    }

    // Called to return whether or not the current user can make payments.
    public boolean getCanMakePayments() {
        // Validate purchase client
        if (purchaseClient == null) {
            return false;
        }

        // Query purchase client
        return purchaseClient.getCanMakePayments();
    }

    // Called to restore previous purchases.
    public boolean restorePreviousPurchases() {
        // Validate purchase client
        if (purchaseClient == null) {
            return false;
        }

        // Query purchase client
        return purchaseClient.restorePreviousPurchases();
    }

    // Called to store a app entitlement.
    public boolean saveEntitlement(String entitlement) {
        // Validate purchase client
        if (purchaseClient == null) {
            return false;
        }

        // Query purchase client
        return purchaseClient.saveEntitlement(entitlement);
    }

    // Called to restore a app entitlement.
    public String restoreEntitlement() {
        // Validate purchase client
        if (purchaseClient == null) {
            return null;
        }

        // Query purchase client
        return purchaseClient.restoreEntitlement();
    }

    // Called to redeem a voucher. Native implementation.
    public native void redeemVoucher(String jsonReceipt);

    // Used to provide purchase handler results to native code. Native implementation.
    public native void purchaseItemCallback(boolean purchaseResult, String jsonReceipt, int appStore);

    // Used to provide restore handler results to native code. Native implementation.
    public native void restorePreviousPurchasesCallback(boolean restoreResult, String jsonReceipt, int appStore);

    // Called to fulfill a receipt.
    public boolean fulfillReceipt(String jsonReceipt) {
        // Validate purchase client
        if (purchaseClient == null) {
            return false;
        }

        // Query purchase client
        purchaseClient.fulfillReceipt(jsonReceipt);
        return true;
    }
}
