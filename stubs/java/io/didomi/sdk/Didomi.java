// Stand-in for the Didomi consent SDK (not served here): a plain notice (agree all / disagree all)
// whose choice is stored in SharedPreferences, the enabled purposes and vendors, a ready callback
// and consent-changed listeners. The purposes and vendors the notice asks about, which the real
// SDK reads from the configuration of the key, are given at initialisation.
package io.didomi.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Didomi {

    private static final String TAG = "Didomi";
    private static final String KEY_PURPOSES = "enabled_purposes";
    private static final String KEY_VENDORS = "enabled_vendors";

    public interface ConsentChangedListener {
        void onConsentChanged();
    }

    private static Didomi sInstance;

    private Application mApplication;
    private String mApiKey;
    private Set<String> mPurposeIds = Collections.emptySet();
    private Set<String> mVendorIds = Collections.emptySet();
    private boolean mReady;
    private final List<Runnable> mReadyCallbacks = new ArrayList<>();
    private final List<ConsentChangedListener> mListeners = new ArrayList<>();

    public static synchronized Didomi getInstance() {
        if (sInstance == null) {
            sInstance = new Didomi();
        }
        return sInstance;
    }

    /**
     * Starts the SDK for the key (dropping the listeners of an earlier start); it is ready on the
     * main thread's next turn.
     */
    public void initialize(Application application, String apiKey, Set<String> purposeIds, Set<String> vendorIds) {
        mApplication = application;
        mApiKey = apiKey;
        mPurposeIds = new HashSet<>(purposeIds);
        mVendorIds = new HashSet<>(vendorIds);
        mReady = false;
        mReadyCallbacks.clear();
        mListeners.clear();
        Log.d(TAG, "Initialised with key " + apiKey);
        new Handler(Looper.getMainLooper()).post(() -> {
            mReady = true;
            List<Runnable> callbacks = new ArrayList<>(mReadyCallbacks);
            mReadyCallbacks.clear();
            for (Runnable callback : callbacks) {
                callback.run();
            }
        });
    }

    /**
     * Runs the callback once the SDK is ready (at once when it already is).
     */
    public void onReady(Runnable callback) {
        if (mReady) {
            callback.run();
        } else {
            mReadyCallbacks.add(callback);
        }
    }

    public void addConsentChangedListener(ConsentChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * True until the user has answered the notice.
     */
    public boolean shouldConsentBeCollected() {
        return !preferences().contains(KEY_PURPOSES);
    }

    public Set<String> getEnabledPurposeIds() {
        return new HashSet<>(preferences().getStringSet(KEY_PURPOSES, Collections.emptySet()));
    }

    public Set<String> getEnabledVendorIds() {
        return new HashSet<>(preferences().getStringSet(KEY_VENDORS, Collections.emptySet()));
    }

    public void showNotice(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use your data for audience measurement, analytics and sharing.")
                .setPositiveButton("Agree to all", (dialog, which) -> storeChoice(true))
                .setNegativeButton("Disagree to all", (dialog, which) -> storeChoice(false))
                .setCancelable(false)
                .show();
    }

    private void storeChoice(boolean agree) {
        preferences().edit()
                .putStringSet(KEY_PURPOSES, agree ? mPurposeIds : Collections.emptySet())
                .putStringSet(KEY_VENDORS, agree ? mVendorIds : Collections.emptySet())
                .apply();
        for (ConsentChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onConsentChanged();
        }
    }

    private SharedPreferences preferences() {
        return mApplication.getSharedPreferences("didomi_" + mApiKey, Application.MODE_PRIVATE);
    }
}
