// Stands in for Play billing's Purchase: Play billing can't be had here.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * A purchase the store made: the product id (sku) bought and the token naming the payment.
 */
public class Purchase {

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;

    public Purchase(String sku, String purchaseToken) {
        skus.add(sku);
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase" + skus + " " + purchaseToken;
    }
}
