/*
 * Mutable holder for one in-app product, with identifier, localized title and description, price
 * and currency all kept as strings and null until set; nothing is validated. The tests get one
 * back from MainActivity.requestItemForIdentifier, and also build one by hand with only the
 * identifier set, to pass to purchaseItem.
 */
package com.drarolor.lateshift.data;

// An in-app purchase item as handed between the native engine and the purchase clients.
public class PurchaseItem {
    protected String productIdentifier;
    protected String localizedTitle;
    protected String localizedDescription;
    /**
     * Text, not a number: the tests expect 4990000 price micros to come through as "4.99" with a
     * point, even when the default locale is German.
     */
    protected String price;
    protected String currency;

    public PurchaseItem() {
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public void setLocalizedTitle(String localizedTitle) {
        this.localizedTitle = localizedTitle;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public void setLocalizedDescription(String localizedDescription) {
        this.localizedDescription = localizedDescription;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
