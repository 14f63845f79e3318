/*
 * Starts the download of one edition. prepareDownload checks and sets the application's shared
 * downloading flag and package id, then asks the server's PrepareDownload with the user parameters
 * and any stored purchase token. If the server answers without an error, it stores the DownloadID
 * and DownloadToken in the preferences and tells the listener. If the server refuses or does not
 * answer, it clears the flag and package id and passes the error on. The listener is read when the
 * answer arrives, so one set after the call still hears of it.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Asks the server for the right to download an edition; on success the download id and token
 * it gives are stored for the download.
 */
public class TWDownloadInitializerHelper {

    public interface onDownloadInitializerHelperListener {
        void onInitializerDidSucceed();

        /**
         * @param exception the server's refusal, or null when it did not answer
         */
        void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private final int mContentPackageId;
    private onDownloadInitializerHelperListener mListener;

    public TWDownloadInitializerHelper(Context context, int contentPackageId) {
        // Kept as the application context because prepareDownload casts mContext to TWApplication
        // to reach the shared download state.
        mContext = context.getApplicationContext();
        mContentPackageId = contentPackageId;
    }

    public void setOnDownloadInitializerListener(onDownloadInitializerHelperListener listener) {
        mListener = listener;
    }

    /**
     * Marks the app as downloading this edition until the server refuses or the download ends;
     * refuses at once while another download runs.
     */
    public void prepareDownload() {
        final TWApplication application = (TWApplication) mContext;
        // A refusal here returns before anything is set, so the running download's flag and
        // package id stay as they are.
        if (application.isDownloading()) {
            if (mListener != null) {
                mListener.onApiException(new TWApiException(null, mContext.getString(R.string.downloading_only1)));
            }
            return;
        }
        // Both are set before the request, so a second call made while this one waits is refused.
        // On success they are left set, and failed() is the only place here that clears them.
        application.setDownloading(true);
        application.setContentPackageIdDownloading(mContentPackageId);
        String url = TWApiClient.getApiUrl(mContext) + "Download/DownloadService.svc/json/PrepareDownload/" + mContentPackageId
                + "?" + TWApiClient.userParameters(mContext);
        // When a purchase token is stored for this package it is URL-encoded and appended; without
        // one the request carries only the user parameters.
        String purchaseToken = TWDownloadAuthorizerHelper.getPurchaseToken(mContext, mContentPackageId);
        if (purchaseToken != null) {
            url += "&token=" + Uri.encode(purchaseToken);
        }
        new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                // An answer can be a server error object, which fromJson turns into an exception;
                // it goes to failed() so that the flag is cleared too.
                TWApiException exception = TWApiException.fromJson(json);
                if (exception != null) {
                    failed(exception);
                    return;
                }
                // A missing DownloadID is stored as "0" and a missing DownloadToken as an empty
                // string.
                TWPreferencesHelper.saveStringValue(mContext, json.optString("DownloadID", "0"), TWPreferencesHelper.DOWNLOAD_ID);
                TWPreferencesHelper.saveStringValue(mContext, json.optString("DownloadToken", ""), TWPreferencesHelper.DOWNLOAD_TOKEN);
                if (mListener != null) {
                    mListener.onInitializerDidSucceed();
                }
            }

            @Override
            public void onQueryFailure() {
                failed(null);
            }

            private void failed(TWApiException exception) {
                // Clearing both lets a later prepareDownload pass the downloading check instead of
                // being refused.
                application.setDownloading(false);
                application.setContentPackageIdDownloading(0);
                if (mListener != null) {
                    mListener.onApiException(exception);
                }
            }
        });
    }
}
