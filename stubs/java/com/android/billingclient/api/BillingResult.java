// Stands in for Play billing's BillingResult: Play billing can't be had here.
package com.android.billingclient.api;

/**
 * The outcome of a billing call, one of BillingClient.BillingResponseCode.
 */
public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
