package com.ixtazo.twpublishing.utils;

import android.content.Context;

import com.ixtazo.twpublishing.analytics.SentHits;

import java.util.List;

/**
 * Google Analytics page views and events of one application; sent only while consent enables
 * the service (off until then).
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private static AnalyticsUtils sInstance;

    private final Context mContext;
    private boolean mEnabled;
    private final SentHits mSentHits = new SentHits(TAG);

    public static synchronized AnalyticsUtils getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AnalyticsUtils(context);
        }
        return sInstance;
    }

    private AnalyticsUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void trackPageView(String pageName) {
        if (mEnabled) {
            mSentHits.add("pageview " + pageName);
        }
    }

    public void trackEvent(String category, String action, String label, int value) {
        if (mEnabled) {
            mSentHits.add("event " + category + "/" + action + "/" + label + "/" + value);
        }
    }

    public List<String> getSentHits() {
        return mSentHits.list();
    }
}
