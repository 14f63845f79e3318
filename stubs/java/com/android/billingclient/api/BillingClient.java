// Stands in for Play billing's BillingClient: Play billing can't be had here. It answers unpaid:
// the connection succeeds, a purchase flow ends cancelled and a query finds nothing, unless a
// test has set a purchase with setPurchaseForTesting.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The store connection; every result reaches its listener on the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** An owned purchase in the store. */
    private static final class Owned {
        final Purchase purchase;
        final String skuType;

        Owned(Purchase purchase, String skuType) {
            this.purchase = purchase;
            this.skuType = skuType;
        }
    }

    // The store's account, shared by all clients: purchases set by tests, and those bought.
    private static final Map<String, String> sSetPurchases = new HashMap<>();
    private static final List<Owned> sOwned = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the next purchase flow for that sku ends paid, with a purchase carrying the
     * token; the purchase is then owned until consumed.
     */
    public static synchronized void setPurchaseForTesting(String sku, String purchaseToken) {
        sSetPurchases.put(sku, purchaseToken);
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Starts buying the product; the purchases listener hears the end: cancelled unless a test
     * set a purchase for the sku.
     */
    public BillingResult launchBillingFlow(Activity activity, String sku, String skuType) {
        if (!mReady) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            String token = sSetPurchases.remove(sku);
            if (token != null) {
                Purchase purchase = new Purchase(sku, token);
                sOwned.add(new Owned(purchase, skuType));
                purchases = new ArrayList<>();
                purchases.add(purchase);
            } else {
                purchases = null;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(purchases != null
                        ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Owned owned : sOwned) {
                if (owned.skuType.equals(skuType)) {
                    found.add(owned.purchase);
                }
            }
        }
        final int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), found);
            }
        });
    }

    /**
     * Uses up an owned one-time purchase, so the product can be bought again.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Iterator<Owned> it = sOwned.iterator(); it.hasNext(); ) {
                Owned owned = it.next();
                if (owned.purchase.getPurchaseToken().equals(purchaseToken) && owned.skuType.equals(SkuType.INAPP)) {
                    it.remove();
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(mReady ? code : BillingResponseCode.SERVICE_DISCONNECTED);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    /**
     * Confirms an owned purchase (a subscription stays owned).
     */
    public void acknowledgePurchase(String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Owned owned : sOwned) {
                if (owned.purchase.getPurchaseToken().equals(purchaseToken)) {
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(mReady ? code : BillingResponseCode.SERVICE_DISCONNECTED);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }
}
