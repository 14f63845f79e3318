/*
 * Keeps one BillingClient per application context and passes its results to every subscribed
 * BillingListener. initialize queues the caller in mAwaitingSetup and, unless a start is already
 * running, fetches channel products and then connects; setupFinished empties that queue. The sku
 * type of the latest launch, held in mFlowSkuType, decides whether store results are consumed or
 * acknowledged, and which failure callback fires. Each broadcast loops over a copy of mListeners,
 * so a listener may unsubscribe from inside its own callback.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one Play billing connection, shared by the screens that sell: each subscribes a
 * listener, which hears every result. Billing starts with the server's channel products (kept for
 * TWUtils.getChannelProducts) and the store connection; it ends when the last listener leaves.
 * One-time purchases are consumed, subscriptions acknowledged; a purchase flow that ends unpaid
 * reports onConsumed (or onAcknowledged) with false and no purchase.
 */
public class Billing {

    private static final String TAG = "Billing";
    /**
     * Preference key for the server's channel products, saved as JSON array text; a failed fetch
     * leaves the value saved earlier.
     */
    public static final String CHANNEL_PRODUCTS = "UD_CHANNEL_PRODUCTS";

    /**
     * Replaced when a caller's application context differs from the one held; the old instance's
     * listeners and client are then no longer reached through getInstance.
     */
    private static Billing sInstance;

    private final Context mContext;
    /**
     * Every subscriber, each at most once; each result goes to all of them.
     */
    private final List<BillingListener> mListeners = new ArrayList<>();
    /**
     * Subscribers still owed onInitialized for the current start. A listener passed twice before
     * setup ends is queued twice and hears onInitialized twice.
     */
    private final List<BillingListener> mAwaitingSetup = new ArrayList<>();
    /**
     * Null before the first connection, after a failed setup, after a disconnect and after the
     * last unsubscribe; the next initialize then connects anew.
     */
    private BillingClient mClient;
    /**
     * True from a start until setupFinished, so a start already running is joined, not repeated.
     */
    private boolean mStarting;
    /**
     * Sku type of the last launch; read later by the purchase listener and flowFailed. A second
     * launch before the first flow ends changes how the first one's result is handled.
     */
    private String mFlowSkuType;

    public static synchronized Billing getInstance(Context context) {
        // A null instance or a different application context gives a new instance; otherwise every
        // caller shares the same one.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Billing(context);
        }
        return sInstance;
    }

    private Billing(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Subscribes the listener; it hears onInitialized once billing has started (at once when it
     * already runs).
     */
    public void initialize(BillingListener listener) {
        // A repeat subscription keeps one entry, so the listener hears each result once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        mAwaitingSetup.add(listener);
        // A start is running: setupFinished will reach this listener along with the others.
        if (mStarting) {
            return;
        }
        mStarting = true;
        // Already connected: onInitialized(true) is posted to the main looper instead of being
        // called here, so the listener hears it after initialize returns, as it would after a real
        // start.
        if (mClient != null && mClient.isReady()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupFinished(true);
                }
            });
            return;
        }
        // Products are fetched before each new connection. Success and failure both go on to
        // connect, so a server failure does not stop billing.
        String url = TWApiClient.getApiUrl(mContext) + "Channel/ChannelService.svc/json/GetChannelProducts";
        new TWApiClient(mContext).executeAsync(url, JSONArray.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
            @Override
            public void onQuerySuccess(JSONArray products) {
                TWPreferencesHelper.saveStringValue(mContext, products.toString(), CHANNEL_PRODUCTS);
                connect();
            }

            @Override
            public void onQueryFailure() {
                Log.w(TAG, "No channel products from the server; the ones kept before are used");
                connect();
            }
        });
    }

    private void connect() {
        // A new client each time, wired to the one purchase listener that handles the result of
        // every flow.
        mClient = BillingClient.newBuilder(mContext).setListener(mPurchasesUpdatedListener).build();
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!success) {
                    // A failed setup logs its code and drops the client, so launch and
                    // queryPurchasesAsync find no client.
                    logInFirebase(null, "Billing setup failed: " + billingResult.getResponseCode());
                    mClient = null;
                }
                setupFinished(success);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                // Dropping the client makes the next initialize reconnect. Listeners are not told;
                // until then launch reports a failed flow with SERVICE_DISCONNECTED.
                mClient = null;
            }
        });
    }

    private void setupFinished(boolean success) {
        // Cleared first, so a listener that calls initialize from onInitialized starts a new
        // round.
        mStarting = false;
        // The queue is copied and cleared before the calls, so a listener added during them waits
        // for the next round.
        List<BillingListener> waiting = new ArrayList<>(mAwaitingSetup);
        mAwaitingSetup.clear();
        for (BillingListener listener : waiting) {
            listener.onInitialized(success);
        }
    }

    /**
     * The listener hears nothing more; the connection ends with the last listener.
     */
    public void unsubscribe(BillingListener listener) {
        mListeners.remove(listener);
        mAwaitingSetup.remove(listener);
        // While a start is running, the client is kept even when no listeners remain.
        if (mListeners.isEmpty() && !mStarting && mClient != null) {
            mClient.endConnection();
            mClient = null;
        }
    }

    public void startBillingForInAppPurchase(String sku, Activity activity) {
        // One-time product: its result ends in consume and onConsumed.
        launch(sku, BillingClient.SkuType.INAPP, activity);
    }

    public void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String sku, Activity activity) {
        // Subscription: its result ends in acknowledge and onAcknowledged.
        launch(sku, BillingClient.SkuType.SUBS, activity);
    }

    private void launch(String sku, String skuType, Activity activity) {
        // Set before launching, so both an immediate failure and the later store result are read
        // with this flow's type.
        mFlowSkuType = skuType;
        // Without a client the result is SERVICE_DISCONNECTED, so the flow fails the same way as a
        // launch the store refuses.
        BillingResult result = mClient != null ? mClient.launchBillingFlow(activity, sku, skuType)
                : new BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logInFirebase(null, "Purchase flow of " + sku + " could not start: " + result.getResponseCode());
            flowFailed();
        }
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A non-OK code, such as a user cancel, or a null list ends the flow as failed.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                Log.d(TAG, "Purchase flow ended without a purchase: " + billingResult.getResponseCode());
                flowFailed();
                return;
            }
            // Each purchase in the update is handled by the type of the last launch, not by its
            // own type.
            for (Purchase purchase : purchases) {
                if (BillingClient.SkuType.SUBS.equals(mFlowSkuType)) {
                    acknowledge(purchase);
                } else {
                    consume(purchase);
                }
            }
        }
    };

    private void flowFailed() {
        // Every listener hears the failure, not only the screen that launched the flow. With no
        // launch yet, mFlowSkuType is null and onConsumed is sent.
        for (BillingListener listener : new ArrayList<>(mListeners)) {
            if (BillingClient.SkuType.SUBS.equals(mFlowSkuType)) {
                listener.onAcknowledged(false, null);
            } else {
                listener.onConsumed(false, null);
            }
        }
    }

    private void consume(final Purchase purchase) {
        // Each listener gets the purchase with the result, whether or not the consume worked.
        mClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                for (BillingListener listener : new ArrayList<>(mListeners)) {
                    listener.onConsumed(success, purchase);
                }
            }
        });
    }

    private void acknowledge(final Purchase purchase) {
        mClient.acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                for (BillingListener listener : new ArrayList<>(mListeners)) {
                    listener.onAcknowledged(success, purchase);
                }
            }
        });
    }

    /**
     * Reports each owned purchase (one-time ones, then subscriptions) with onRestoreFinished,
     * then onQueryPurchasesFinished.
     *
     * @throws IllegalStateException when billing has not started
     */
    public void queryPurchasesAsync() {
        if (mClient == null || !mClient.isReady()) {
            throw new IllegalStateException("Billing has not started");
        }
        // Captured so the second query runs on the same client even if mClient is dropped in the
        // meantime.
        final BillingClient client = mClient;
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> inAppPurchases) {
                restored(billingResult, inAppPurchases);
                // Subscriptions are queried only after the one-time purchases are reported, so
                // listeners see them in that order; onQueryPurchasesFinished comes once, after
                // both.
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subscriptions) {
                        restored(billingResult, subscriptions);
                        for (BillingListener listener : new ArrayList<>(mListeners)) {
                            listener.onQueryPurchasesFinished();
                        }
                    }
                });
            }
        });
    }

    private void restored(BillingResult billingResult, List<Purchase> purchases) {
        // One response code covers the whole list, so every purchase in it carries the same flag;
        // an empty list reports nothing.
        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        for (Purchase purchase : purchases) {
            for (BillingListener listener : new ArrayList<>(mListeners)) {
                listener.onRestoreFinished(success, purchase);
            }
        }
    }

    /**
     * Billing trouble for the crash reports; that back end is not rebuilt, so it goes to the log.
     */
    public static void logInFirebase(Purchase purchase, String message) {
        // A purchase, when given, is appended in parentheses; the entry goes to the error log
        // under TAG.
        Log.e(TAG, message + (purchase != null ? " (" + purchase + ")" : ""));
    }
}
