package com.ixtazo.twpublishing.analytics;

import java.util.List;
import java.util.UUID;

/**
 * Xiti screen views. In CNIL mode (no Xiti consent; the mode until consent is known) hits are
 * still sent, but anonymised: without the visitor id.
 */
public class TWAnalyticsXiti {

    private static final String TAG = "TWAnalyticsXiti";
    private static final String ANONYMOUS_VISITOR = "anonymous";

    private static TWAnalyticsXiti sInstance;

    private final String mVisitorId = UUID.randomUUID().toString();
    private boolean mCnil = true;
    private final SentHits mSentHits = new SentHits(TAG);

    public static synchronized TWAnalyticsXiti getInstance() {
        if (sInstance == null) {
            sInstance = new TWAnalyticsXiti();
        }
        return sInstance;
    }

    public void sendScreenView(String screenName) {
        mSentHits.add("screen=" + screenName + ", visitor=" + (mCnil ? ANONYMOUS_VISITOR : mVisitorId));
    }

    public void setCnil(boolean cnil) {
        mCnil = cnil;
    }

    public boolean isCnil() {
        return mCnil;
    }

    public List<String> getSentHits() {
        return mSentHits.list();
    }
}
