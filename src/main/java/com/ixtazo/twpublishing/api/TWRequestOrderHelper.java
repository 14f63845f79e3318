/*
 * Both public requests go through request(), which builds an OrderService URL from the call name,
 * package id, encoded sku and user parameters and sends it asynchronously. A server error object
 * goes to onApiException and a plain answer to onAuthorizeDidSucceed with its IsAuthorized flag.
 * When the server does not answer, onApiException gets an exception that has only a message.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Asks the server, before a store purchase, whether the user already has the edition or the
 * subscription (IsAuthorized), so that nothing is bought twice.
 */
public class TWRequestOrderHelper {

    public interface onRequestOrderHelperListener {
        void onAuthorizeDidSucceed(boolean isAuthorized);

        void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onRequestOrderHelperListener mListener;

    public TWRequestOrderHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnRequestOrderHelperListener(onRequestOrderHelperListener listener) {
        mListener = listener;
    }

    public void requestOrderForInAppPurchase(int contentPackageId, String sku) {
        request("RequestOrder/", contentPackageId, sku);
    }

    public void requestOrderForInAppPurchaseSubscription(int contentPackageId, String sku) {
        request("RequestSubscriptionOrder/", contentPackageId, sku);
    }

    /**
     * The call name carries its trailing slash: call "RequestOrder/", id 42 and sku "a b" give
     * .../json/RequestOrder/42?sku=a%20b& followed by the user parameters.
     */
    private void request(String call, int contentPackageId, String sku) {
        String url = TWApiClient.getApiUrl(mContext) + "Order/OrderService.svc/json/" + call + contentPackageId
                + "?sku=" + Uri.encode(sku) + "&" + TWApiClient.userParameters(mContext);
        new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                TWApiException exception = TWApiException.fromJson(json);
                // Without a listener the answer is dropped, since nothing here is stored.
                if (mListener == null) {
                    return;
                }
                if (exception != null) {
                    mListener.onApiException(exception);
                } else {
                    // A missing IsAuthorized key reads as false.
                    mListener.onAuthorizeDidSucceed(json.optBoolean("IsAuthorized"));
                }
            }

            @Override
            public void onQueryFailure() {
                if (mListener != null) {
                    mListener.onApiException(new TWApiException(null, "no answer from the server"));
                }
            }
        });
    }
}
