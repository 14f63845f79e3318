package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cover of the kiosque row: a main publication or a supplement of an edition.
 */
public class TWKiosquePublication {

    public long contentPackageId;
    public long publicationId;
    public long thumbnailPublicationPageId;
    public String publicationType;

    public static TWKiosquePublication fromJson(JSONObject json) throws JSONException {
        TWKiosquePublication publication = new TWKiosquePublication();
        publication.contentPackageId = json.getLong("ContentPackageID");
        publication.publicationId = json.getLong("PublicationID");
        publication.thumbnailPublicationPageId = json.getLong("ThumbnailPublicationPageID");
        publication.publicationType = json.getString("PublicationType");
        return publication;
    }

    /**
     * Tells two kiosque entries apart.
     */
    @Override
    public String toString() {
        return contentPackageId + "/" + publicationId + "/" + thumbnailPublicationPageId + "/" + publicationType;
    }
}
