/*
 * Singleton that holds only the on/off flag for audience measurement. setEnabled logs each change
 * and isEnabled reports the latest value.
 */
package com.ixtazo.twpublishing.analytics;

import android.util.Log;

/**
 * CIM audience measurement; consent switches it on and off (off until then).
 */
public class TWAnalyticsCIM {

    private static final String TAG = "TWAnalyticsCIM";

    private static TWAnalyticsCIM sInstance;

    private boolean mEnabled;

    /**
     * Created lazily under the class lock.
     */
    public static synchronized TWAnalyticsCIM getInstance() {
        if (sInstance == null) {
            sInstance = new TWAnalyticsCIM();
        }
        return sInstance;
    }

    public void setEnabled(boolean enabled) {
        Log.d(TAG, "Audience measurement " + (enabled ? "on" : "off"));
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
