package com.ixtazo.twpublishing.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The last hits an analytics service sent. The back ends are outside services, so a sent hit is
 * logged and kept here.
 */
public class SentHits {

    private static final int MAX_KEPT = 50;

    private final String mTag;
    private final LinkedList<String> mHits = new LinkedList<>();

    public SentHits(String tag) {
        mTag = tag;
    }

    public synchronized void add(String hit) {
        Log.d(mTag, "Sent " + hit);
        mHits.addLast(hit);
        if (mHits.size() > MAX_KEPT) {
            mHits.removeFirst();
        }
    }

    public synchronized List<String> list() {
        return new ArrayList<>(mHits);
    }
}
