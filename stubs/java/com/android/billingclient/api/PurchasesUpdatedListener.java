// Stands in for Play billing's PurchasesUpdatedListener: Play billing can't be had here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears how a purchase flow ended: OK with the purchases, or USER_CANCELED with null.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
