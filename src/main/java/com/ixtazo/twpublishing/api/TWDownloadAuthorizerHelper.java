package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Hands a store purchase of an edition (its sku and payment token) to the server, which records
 * it and authorizes the download; without a token the server checks the user's existing right.
 */
public class TWDownloadAuthorizerHelper {

    public interface onDownloadAuthorizerHelperListener {
        void onAuthorizeDidSucceed();

        void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onDownloadAuthorizerHelperListener mListener;

    public TWDownloadAuthorizerHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnDownloadAuthorizerHelperListener(onDownloadAuthorizerHelperListener listener) {
        mListener = listener;
    }

    static final String SUBSCRIPTION_TOKEN = "UD_SUBSCRIPTION_TOKEN";

    /**
     * The payment token of the edition's purchase, else of a store subscription, which lets its
     * download be prepared without a login; null when neither was bought in the app.
     */
    public static String getPurchaseToken(Context context, long contentPackageId) {
        String token = TWPreferencesHelper.getStringValue(context, "UD_PURCHASE_TOKEN_" + contentPackageId);
        return token != null ? token : TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_TOKEN);
    }

    public void isDownloadAuthorizedForInAppPurchaseWithContentPackageID(final int contentPackageId, String sku, final String paymentReference) {
        String url = TWApiClient.getApiUrl(mContext) + "Order/OrderService.svc/json/AuthorizeDownload/" + contentPackageId
                + "?sku=" + Uri.encode(sku) + "&token=" + (paymentReference != null ? Uri.encode(paymentReference) : "")
                + "&" + TWApiClient.userParameters(mContext);
        new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                TWApiException exception = TWApiException.fromJson(json);
                if (exception == null && !json.optBoolean("IsAuthorized")) {
                    exception = new TWApiException(null, "purchase not authorized");
                }
                if (mListener == null) {
                    return;
                }
                if (exception != null) {
                    mListener.onApiException(exception);
                } else {
                    if (paymentReference != null) {
                        TWPreferencesHelper.saveStringValue(mContext, paymentReference, "UD_PURCHASE_TOKEN_" + contentPackageId);
                    }
                    mListener.onAuthorizeDidSucceed();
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
