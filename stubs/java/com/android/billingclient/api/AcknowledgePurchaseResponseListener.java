// Stands in for Play billing's AcknowledgePurchaseResponseListener: Play billing can't be had here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
