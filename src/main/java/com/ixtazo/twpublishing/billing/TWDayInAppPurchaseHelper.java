/*
 * Runs one purchase as a chain of callbacks. purchaseDayContentPackage starts billing,
 * onInitialized asks the server for an order, a package the user doesn't own goes through the
 * store, and authorizeDownload finishes the purchase. mPurchasing gates every callback, so results
 * that arrive after ended or shutDown are ignored. mInStore marks this helper's own open store
 * flow, because the shared Billing reports every screen's results to every listener.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.utils.TWToastUtil;

/**
 * Buys one edition (its iTunes id is the store sku): the server is asked whether the user already
 * has it, else the store sells it; the purchase then goes to the server, which authorizes the
 * download. Loading shows from the start to the end, whether bought, cancelled or failed.
 */
public class TWDayInAppPurchaseHelper {

    private static final String TAG = "TWDayInAppPurchaseHelper";

    /**
     * The screen's side: loading turned on and off, and success with the bought package.
     */
    public interface onPurchaseDayProductListener {
        void onShowLoading(boolean isLoading);

        void onInAppPurchaseSuccess(ContentPackage contentPackage);
    }

    private final Activity mActivity;
    private onPurchaseDayProductListener mListener;
    private Billing mBilling;
    /**
     * The package being bought; replaced on each start.
     */
    private ContentPackage mContentPackage;
    /**
     * True from purchaseDayContentPackage until ended or shutDown; each callback returns early
     * when it is false.
     */
    private boolean mPurchasing;
    /**
     * True only between launching the store flow and its onConsumed.
     */
    private boolean mInStore;

    public TWDayInAppPurchaseHelper(Activity activity) {
        mActivity = activity;
    }

    public void setOnPurchaseDayProductListener(onPurchaseDayProductListener listener) {
        mListener = listener;
    }

    public void purchaseDayContentPackage(ContentPackage contentPackage) {
        mContentPackage = contentPackage;
        mPurchasing = true;
        mInStore = false;
        showLoading(true);
        mBilling = Billing.getInstance(mActivity);
        // The purchase continues in onInitialized.
        mBilling.initialize(mBillingListener);
    }

    /**
     * Releases billing; results that come later are dropped.
     */
    public void shutDown() {
        mPurchasing = false;
        if (mBilling != null) {
            // Without this the shared Billing would go on calling this helper and keep its
            // connection open.
            mBilling.unsubscribe(mBillingListener);
            mBilling = null;
        }
    }

    private void showLoading(boolean isLoading) {
        if (mListener != null) {
            mListener.onShowLoading(isLoading);
        }
    }

    /**
     * Every end of a purchase passes through here. Loading is hidden; an exception's message is
     * logged and shown as a toast, while null ends quietly.
     */
    private void ended(TWApiException exception) {
        mPurchasing = false;
        showLoading(false);
        if (exception != null) {
            Log.w(TAG, "Purchase of " + mContentPackage + " failed: " + exception.getMessage());
            TWToastUtil.showTWToast(mActivity, exception.getMessage());
        }
    }

    private void requestOrder() {
        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(mActivity);
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {
                if (!mPurchasing) {
                    return;
                }
                if (isAuthorized) {
                    // Already the user's: nothing is bought.
                    authorizeDownload(mContentPackage.getContentPackageiTunesID(), null);
                } else {
                    // Set before launching, so onConsumed accepts this flow's result.
                    mInStore = true;
                    mBilling.startBillingForInAppPurchase(mContentPackage.getContentPackageiTunesID(), mActivity);
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (mPurchasing) {
                    ended(exception);
                }
            }
        });
        // The server's answer arrives at the listener above.
        orderHelper.requestOrderForInAppPurchase((int) mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID());
    }

    /**
     * purchaseToken is null when the server said the user already owns the package.
     */
    private void authorizeDownload(String sku, String purchaseToken) {
        TWDownloadAuthorizerHelper authorizer = new TWDownloadAuthorizerHelper(mActivity);
        authorizer.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onAuthorizeDidSucceed() {
                if (!mPurchasing) {
                    return;
                }
                // ended runs first, so loading is hidden and mPurchasing cleared before the screen
                // hears of success.
                ended(null);
                if (mListener != null) {
                    mListener.onInAppPurchaseSuccess(mContentPackage);
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (mPurchasing) {
                    ended(exception);
                }
            }
        });
        authorizer.isDownloadAuthorizedForInAppPurchaseWithContentPackageID((int) mContentPackage.getContentPackageID(), sku, purchaseToken);
    }

    private final BillingListener mBillingListener = new BillingListener() {
        @Override
        public void onInitialized(boolean success) {
            if (!mPurchasing) {
                return;
            }
            if (success) {
                requestOrder();
            } else {
                ended(null);
                // Billing could not start: loading is hidden without an exception, and the
                // not-supported message is shown instead.
                TWToastUtil.showTWToast(mActivity, R.string.google_play_billing_not_supported);
            }
        }

        @Override
        public void onConsumed(boolean success, Purchase purchase) {
            // Only the end of this helper's own purchase flow counts.
            if (!mPurchasing || !mInStore
                    || (success && !purchase.getSkus().contains(mContentPackage.getContentPackageiTunesID()))) {
                return;
            }
            // Cleared so a second report for the same flow is not handled again.
            mInStore = false;
            if (success) {
                // The sku and purchase token go to the server, which authorizes the download.
                authorizeDownload(purchase.getSkus().get(0), purchase.getPurchaseToken());
            } else {
                // Cancelled or not paid.
                ended(null);
            }
        }

        // Subscriptions, restores and purchase queries play no part in buying an edition, so these
        // stay empty.
        @Override
        public void onAcknowledged(boolean success, Purchase purchase) {
        }

        @Override
        public void onRestoreFinished(boolean success, Purchase purchase) {
        }

        @Override
        public void onQueryPurchasesFinished() {
        }
    };
}
