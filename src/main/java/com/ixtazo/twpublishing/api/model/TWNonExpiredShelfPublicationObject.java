/*
 * Mutable record filled by fromJson from one server entry. The id, name and thumbnail keys are
 * required and throw JSONException when absent. An absent or JSON-null ExpiryDate is passed to
 * ContentPackage.parseDate as null, and TWNonExpiredShelfPublicationsManager keeps entries whose
 * expiryDate is null or not yet past.
 */
package com.ixtazo.twpublishing.api.model;

import com.ixtazo.twpublishing.dao.ContentPackage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A multi-day supplement that stays on the shelf until it expires.
 */
public class TWNonExpiredShelfPublicationObject {

    public long publicationId;
    public long contentPackageId;
    public String publicationName;
    public long thumbnailPublicationPageId;
    public Date expiryDate;

    public static TWNonExpiredShelfPublicationObject fromJson(JSONObject json) throws JSONException {
        TWNonExpiredShelfPublicationObject publication = new TWNonExpiredShelfPublicationObject();
        publication.publicationId = json.getLong("PublicationID");
        publication.contentPackageId = json.getLong("ContentPackageID");
        publication.publicationName = json.getString("PublicationName");
        publication.thumbnailPublicationPageId = json.getLong("ThumbnailPublicationPageID");
        publication.expiryDate = ContentPackage.parseDate(json.isNull("ExpiryDate") ? null : json.getString("ExpiryDate"));
        return publication;
    }
}
