/*
 * requestSubscription sends the payment token and sku to RequestSubscription together with the
 * user parameters. The subscription is kept only when the answer has no error and IsAuthorized is
 * true. It then saves the reference and type through TWLoginHelper.saveSubscription and the
 * payment token under TWDownloadAuthorizerHelper.SUBSCRIPTION_TOKEN. After that it tells the
 * listener, if one is set.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Hands a store subscription (payment token and sku) to the server, which records it for the
 * user; the subscription reference and type it answers are kept like a login's, its token for
 * the downloads.
 */
public class TWRequestSubscriptionHelper {

    public interface onRequestSubscriptionHelperListener {
        void onAuthorizeDidSucceed(boolean isAuthorized);

        void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onRequestSubscriptionHelperListener mListener;

    public TWRequestSubscriptionHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnRequestSubscriptionHelperListener(onRequestSubscriptionHelperListener listener) {
        mListener = listener;
    }

    public void requestSubscription(String paymentReference, String sku) {
        String url = TWApiClient.getApiUrl(mContext) + "Order/OrderService.svc/json/RequestSubscription?token="
                + Uri.encode(paymentReference) + "&sku=" + Uri.encode(sku) + "&" + TWApiClient.userParameters(mContext);
        new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                TWApiException exception = TWApiException.fromJson(json);
                // A missing IsAuthorized key counts as false.
                boolean authorized = exception == null && json.optBoolean("IsAuthorized");
                if (authorized) {
                    // Stored before the listener check, so the subscription is kept even when no
                    // listener is set.
                    TWLoginHelper.saveSubscription(mContext, TWLoginHelper.stringOrNull(json, "SubscriptionReference"),
                            TWLoginHelper.stringOrNull(json, "SubscriptionType"));
                    TWPreferencesHelper.saveStringValue(mContext, paymentReference, TWDownloadAuthorizerHelper.SUBSCRIPTION_TOKEN);
                }
                if (mListener == null) {
                    return;
                }
                if (exception != null) {
                    mListener.onApiException(exception);
                } else {
                    // False here means the server answered without an error but did not authorize;
                    // a server error goes to onApiException instead.
                    mListener.onAuthorizeDidSucceed(authorized);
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
