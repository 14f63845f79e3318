/*
 * Singleton that collects analytics events. Each log method builds one parameter string, and
 * logEvent keeps it in SentHits only while mAnalyticsEnabled is true. Events logged while disabled
 * are dropped, not queued for later. getSentEvents returns a copy of the most recent kept entries.
 */
package com.ixtazo.twpublishing.analytics;

import java.util.List;

/**
 * Firebase Analytics events; sent only while consent enables the service (off until then).
 */
public class FirebaseManager {

    private static final String TAG = "FirebaseManager";

    private static FirebaseManager sInstance;

    private boolean mAnalyticsEnabled;
    private final SentHits mSentEvents = new SentHits(TAG);

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized FirebaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseManager();
        }
        return sInstance;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        mAnalyticsEnabled = enabled;
    }

    public boolean isAnalyticsEnabled() {
        return mAnalyticsEnabled;
    }

    public void logTelClickEvent(String name, String category) {
        logEvent("tel_click", "name=" + name + ", category=" + category);
    }

    public void logClicBurger(String name) {
        logEvent("clic_burger", "name=" + name);
    }

    public void logStaticScreen(String screenName) {
        logEvent("static_screen", "screen=" + screenName);
    }

    public void logClickedSupplementTopnavReader(String name, String date, String type, String category, String subscriptionReference) {
        logEvent("clicked_supplement_topnav_reader", "name=" + name + ", date=" + date + ", type=" + type
                + ", category=" + category + ", subscription=" + subscriptionReference);
    }

    private void logEvent(String event, String params) {
        if (mAnalyticsEnabled) {
            // Example: logTelClickEvent("Home", "news") while enabled keeps "tel_click {name=Home,
            // category=news}".
            mSentEvents.add(event + " {" + params + "}");
        }
    }

    public List<String> getSentEvents() {
        return mSentEvents.list();
    }
}
