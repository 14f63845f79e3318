/*
 * Singleton keeping the last server list of shelf supplements and filtering it by date on each
 * read. refreshNonExpiredShelfPublications fetches GetNonExpiredShelfPublications as a JSON array
 * and parses each entry. It swaps the whole list in only when every entry parsed, then runs the
 * caller's onDone. getNonExpiredShelfPublications builds a new list from the stored one on each
 * call, keeping the entries whose expiry has not passed.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The multi-day supplements that stay on the shelf until they expire, as the server last listed
 * them.
 */
public class TWNonExpiredShelfPublicationsManager {

    private static final String TAG = "TWNonExpiredShelf";
    private static TWNonExpiredShelfPublicationsManager sInstance;

    private final Context mContext;
    /**
     * Starts empty, so reads before the first successful refresh return an empty list rather than
     * null.
     */
    private List<TWNonExpiredShelfPublicationObject> mPublications = new ArrayList<>();

    public static synchronized TWNonExpiredShelfPublicationsManager getInstance(Context context) {
        // Replaced when the application context differs, which discards the stored list.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWNonExpiredShelfPublicationsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private TWNonExpiredShelfPublicationsManager(Context context) {
        mContext = context;
    }

    /**
     * The listed supplements that have not expired by now: TWNonExpiredShelfPublicationObjects.
     */
    public List getNonExpiredShelfPublications() {
        Date now = new Date();
        List<TWNonExpiredShelfPublicationObject> nonExpired = new ArrayList<>();
        for (TWNonExpiredShelfPublicationObject publication : mPublications) {
            // A null expiry never expires, and an expiry equal to now is still kept. With an
            // expiry of 10:00, a read at 10:00 keeps the entry and a read at 10:01 drops it.
            if (publication.expiryDate == null || !publication.expiryDate.before(now)) {
                nonExpired.add(publication);
            }
        }
        return nonExpired;
    }

    /**
     * Gets the list from the server, then runs onDone (on the main thread) whether or not it
     * answered.
     */
    public void refreshNonExpiredShelfPublications(final Runnable onDone) {
        String url = TWApiClient.getApiUrl(mContext) + "Kiosque/KiosqueService.svc/json/GetNonExpiredShelfPublications";
        new TWApiClient(mContext).executeAsync(url, JSONArray.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
            @Override
            public void onQuerySuccess(JSONArray array) {
                try {
                    List<TWNonExpiredShelfPublicationObject> publications = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        publications.add(TWNonExpiredShelfPublicationObject.fromJson(array.getJSONObject(i)));
                    }
                    // Assigned only after the loop completes, so an entry that fails to parse
                    // leaves the previous list whole.
                    mPublications = publications;
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable shelf list: " + e.getMessage());
                }
                // onDone runs after a parse error as well as after success and failure, so it must
                // not be null.
                onDone.run();
            }

            @Override
            public void onQueryFailure() {
                onDone.run();
            }
        });
    }
}
