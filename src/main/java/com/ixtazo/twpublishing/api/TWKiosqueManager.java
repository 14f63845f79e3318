/*
 * Singleton holding the last kiosque publication list. refreshKiosquePublications tells the
 * listener it started, then fetches and parses GetKiosque on TWDownloadHelper.EXECUTOR. It posts
 * the result to the main looper, where the stored list is replaced only on success and the
 * listener hears of success or failure. A failed refresh keeps the previous list, so after one
 * success getKiosquePublications returns the older data rather than null.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The publications of the kiosque row, as the server last listed them.
 */
public class TWKiosqueManager {

    private static final String TAG = "TWKiosqueManager";
    private static TWKiosqueManager sInstance;

    public interface KiosqueChangeListener {
        void onKiosqueUpdateStarted();

        void onKiosqueUpdated();

        void onKiosqueUpdateFailed(TWApiException ex);
    }

    private final Context mContext;
    /**
     * Results come back through this main-looper handler, so the refresh writes
     * mKiosquePublications and calls the listener on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<TWKiosquePublication> mKiosquePublications;
    private KiosqueChangeListener mListener;

    public static synchronized TWKiosqueManager getInstance(Context context) {
        // A new instance is made whenever the caller's application context differs from the held
        // one, which drops the stored list and the listener.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWKiosqueManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private TWKiosqueManager(Context context) {
        mContext = context;
    }

    /**
     * Null until the server has answered once.
     */
    public ArrayList<TWKiosquePublication> getKiosquePublications() {
        return mKiosquePublications;
    }

    public void setKiosqueChangeListener(KiosqueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Gets the list on the download helper's worker, so that the editions it names are stored
     * first when the app is getting them too.
     */
    public void refreshKiosquePublications() {
        if (mListener != null) {
            // Called on the caller's own thread, before the request is queued.
            mListener.onKiosqueUpdateStarted();
        }
        final String url = TWApiClient.getApiUrl(mContext) + "Kiosque/KiosqueService.svc/json/GetKiosque";
        TWDownloadHelper.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<TWKiosquePublication> publications = null;
                try {
                    // An IOException from the request, or a body that is not a JSON array, leaves
                    // publications null, and the posted task reports that as a failure.
                    JSONArray array = new JSONArray(RecurrentAndroidQuery.getWithRetry(url));
                    publications = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        publications.add(TWKiosquePublication.fromJson(array.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "No kiosque: " + e.getMessage());
                }
                final ArrayList<TWKiosquePublication> answer = publications;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null answer leaves the earlier list in place.
                        if (answer != null) {
                            mKiosquePublications = answer;
                        }
                        // The listener is read when this task runs, so one set or cleared during
                        // the request decides who hears of the result.
                        if (mListener == null) {
                            return;
                        }
                        if (answer != null) {
                            mListener.onKiosqueUpdated();
                        } else {
                            mListener.onKiosqueUpdateFailed(new TWApiException(null, mContext.getString(R.string.content_packages_failed)));
                        }
                    }
                });
            }
        });
    }
}
