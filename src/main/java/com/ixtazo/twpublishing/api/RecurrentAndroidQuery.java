/*
 * execute hands the query to a shared thread pool. The worker fetches the URL through
 * getWithRetry, parses the text into the requested type, and posts the outcome to the main looper.
 * Each execute call produces exactly one listener callback: success with a non-null result, or
 * failure after any IOException or JSONException. The parse step supports JSONObject, JSONArray
 * and String as T.
 */
package com.ixtazo.twpublishing.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A GET that is tried again when it fails; the answer is parsed on a worker thread and handed to
 * the listener on the main thread.
 */
public class RecurrentAndroidQuery<T> {

    private static final String TAG = "RecurrentAndroidQuery";
    private static final int MAX_ATTEMPTS = 3;
    private static final int TIMEOUT_MS = 10000;
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent queries don't
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface RecurrentQueryListener<T> {
        void onQuerySuccess(T result);

        void onQueryFailure();
    }

    private final String mUrl;
    private final Class<T> mType;
    private final RecurrentQueryListener<T> mListener;

    public RecurrentAndroidQuery(String url, Class<T> type, RecurrentQueryListener<T> listener) {
        mUrl = url;
        mType = type;
        mListener = listener;
    }

    public void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = parse(getWithRetry(mUrl));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Query " + mUrl + " failed: " + e.getMessage());
                }
                // Copied into a final local so the main-thread runnable can read it.
                final T answer = result;
                // The main looper makes both callbacks run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            mListener.onQuerySuccess(answer);
                        } else {
                            mListener.onQueryFailure();
                        }
                    }
                });
            }
        });
    }

    private T parse(String text) throws JSONException {
        // The Class object is compared by identity, so only exactly JSONObject or JSONArray is
        // parsed.
        if (mType == JSONObject.class) {
            return mType.cast(new JSONObject(text));
        } else if (mType == JSONArray.class) {
            return mType.cast(new JSONArray(text));
        }
        // For String the raw answer text is returned unchanged.
        return mType.cast(text);
    }

    /**
     * The answer's text; each failed attempt is tried again, up to MAX_ATTEMPTS.
     */
    static String getWithRetry(String url) throws IOException {
        IOException failure = null;
        // Attempts run back to back with no delay. Example: attempts 1 and 2 fail and 3 succeeds,
        // so that text is returned; if all three fail, the last exception is thrown.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return get(url);
            } catch (IOException e) {
                Log.w(TAG, "Attempt " + attempt + " of " + url + " failed: " + e.getMessage());
                failure = e;
            }
        }
        throw failure;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read time out separately at 10 s each, so one attempt can run past 10 s.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status but 200, including other 2xx codes, counts as a failed attempt and is
            // retried.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Try-with-resources closes the stream even when reading fails.
            try (InputStream in = connection.getInputStream()) {
                return TWUtils.readAll(in);
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }
}
