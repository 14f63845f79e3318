package com.ixtazo.twpublishing.billing;

import com.android.billingclient.api.Purchase;

/**
 * Results of the Play billing calls that Billing makes.
 */
public interface BillingListener {
    void onInitialized(boolean success);

    void onConsumed(boolean success, Purchase purchase);

    void onAcknowledged(boolean success, Purchase purchase);

    void onRestoreFinished(boolean success, Purchase purchase);

    void onQueryPurchasesFinished();
}
