/*
 * Builds a thumbnail URL under the API base URL from the edition id, the page id and the large
 * flag, which is written into the path as "true" or "false".
 */
package com.ixtazo.twpublishing.service;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWApiClient;

/**
 * Where the server serves the thumbnails of pages.
 */
public class CoverDownloadService {

    public static String getCoverDownloadUrl(Context context, int contentPackageId, int publicationPageId, boolean large) {
        return TWApiClient.getApiUrl(context) + "Cover/CoverService.svc/Thumbnail/" + contentPackageId + "/" + publicationPageId + "/" + large;
    }
}
