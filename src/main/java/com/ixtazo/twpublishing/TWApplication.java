/*
 * Holds app-wide state shared by all screens: the DaoSession built at startup, consent setup, the
 * flag and content package id of the download in progress, and a background detector. The detector
 * works across activities: a pausing activity calls startActivityTransitionTimer, and if no
 * stopActivityTransitionTimer call follows within 2000 ms, the timer thread sets mWasInBackground.
 * Because stopActivityTransitionTimer also clears the flag, a resuming activity has to read
 * wasInBackground before it calls stop.
 */
package com.ixtazo.twpublishing;

import android.app.Application;

import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.utils.consent.ConsentManager;

import java.util.Timer;
import java.util.TimerTask;

public class TWApplication extends Application {

    /**
     * An activity that does not resume within this time after another paused means the app went
     * to the background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    public DaoSession daoSession;

    private boolean mDownloading;
    private int mContentPackageIdDownloading;
    private Timer mActivityTransitionTimer;
    /**
     * Volatile because the timer's own thread writes it while the UI thread reads it.
     */
    private volatile boolean mWasInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Public field, usable by others once onCreate has run.
        daoSession = new DaoSession(this);
        ConsentManager.initialize(this);
    }

    /**
     * Only one download runs at a time in the whole app.
     */
    public synchronized boolean isDownloading() {
        return mDownloading;
    }

    /**
     * Synchronized on the application, so a value set on one thread is seen by the next reader on
     * another.
     */
    public synchronized void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public synchronized int getContentPackageIdDownloading() {
        return mContentPackageIdDownloading;
    }

    public synchronized void setContentPackageIdDownloading(int contentPackageId) {
        mContentPackageIdDownloading = contentPackageId;
    }

    public boolean shouldOpenInIsolatedReader() {
        return TWAppManager.shouldOpenInIsolatedReader(this);
    }

    public boolean wasInBackground() {
        return mWasInBackground;
    }

    public void startActivityTransitionTimer() {
        // Cancelling the earlier timer first leaves at most one pending task, so an old timer
        // cannot flip the flag after a newer transition started.
        stopActivityTransitionTimer();
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mWasInBackground = true;
            }
        }, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
            mActivityTransitionTimer = null;
        }
        // Cleared even when no timer was pending.
        mWasInBackground = false;
    }
}
