/*
 * Static module whose state is two fields. init stores the application and marks the module
 * initialised. enableActivityTracking registers one shared lifecycle callback on that application
 * and remembers where it registered it. Call init before enableActivityTracking. deinit alone
 * leaves the callback registered, but it then stops recording, and only disableActivityTracking
 * unregisters it. Calling init with another application and then enabling again moves the
 * registration.
 */
package com.ixtazo.twpublishing.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixtazo.twpublishing.api.TWAppManager;

import java.util.List;

/**
 * DRE analytics: once initialised, activity tracking sends a screen view for every activity
 * that resumes.
 */
public class TWDreAnalyticsAsync {

    private static final String TAG = "TWDreAnalyticsAsync";

    private static Application sApplication;
    /**
     * The application the tracking callbacks are registered on (kept past deinit to unregister).
     */
    private static Application sTrackedApplication;
    private static final SentHits sSentHits = new SentHits(TAG);

    private static final Application.ActivityLifecycleCallbacks sTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Checked on each resume, so after deinit the still-registered callback records
            // nothing.
            if (sApplication != null) {
                // Records the activity's simple class name, e.g. "screen=MainActivity".
                sSentHits.add("screen=" + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Whether this app uses DRE analytics at all (a setting).
     */
    public static boolean isDreAnalyticsEnabled(Application application) {
        return TWAppManager.isDreAnalyticsEnabled(application);
    }

    public static synchronized void init(Application application) {
        sApplication = application;
    }

    public static synchronized void deinit() {
        sApplication = null;
    }

    public static synchronized boolean isInitialized() {
        return sApplication != null;
    }

    /**
     * Needs init first; does nothing when already tracking the initialised application.
     */
    public static synchronized void enableActivityTracking() {
        // Already tracking the same application means the callback is already registered;
        // registering it twice would report every resume twice.
        if (sApplication == null || sTrackedApplication == sApplication) {
            return;
        }
        // Unregisters from any earlier application first, so the callback is never attached to two
        // of them.
        disableActivityTracking();
        sApplication.registerActivityLifecycleCallbacks(sTracker);
        sTrackedApplication = sApplication;
    }

    public static synchronized void disableActivityTracking() {
        if (sTrackedApplication != null) {
            sTrackedApplication.unregisterActivityLifecycleCallbacks(sTracker);
            sTrackedApplication = null;
        }
    }

    public static synchronized boolean isActivityTrackingEnabled() {
        return sTrackedApplication != null;
    }

    /**
     * Not synchronized; SentHits locks its own list and returns a copy.
     */
    public static List<String> getSentHits() {
        return sSentHits.list();
    }
}
