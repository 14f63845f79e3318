// Stand-in for Firebase Crashlytics (not served here): keeps the collection flag; no reports are sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return mCollectionEnabled;
    }
}
