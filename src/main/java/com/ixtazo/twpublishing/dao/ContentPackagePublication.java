/*
 * Holds one publication of an edition, linked to its package by contentPackageID. fromJson fills
 * the fields the server sends; downloaded and read are set locally and saved by
 * ContentPackagePublicationDao. isMain tells the main publication from the others by its type
 * text.
 */
package com.ixtazo.twpublishing.dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One publication of an edition: its main newspaper (replica or tablet-optimised) or a supplement.
 */
public class ContentPackagePublication {

    private long publicationID;
    /**
     * Id of the ContentPackage this publication belongs to.
     */
    private long contentPackageID;
    private String publicationName;
    private String publicationType;
    private String publicationTitleFormat;
    /**
     * Position within the edition; 0 when the server leaves it out.
     */
    private int publicationPosition;
    private boolean optional;
    private long thumbnailPublicationPageID;
    private boolean downloaded;
    private boolean read;

    /**
     * A publication as the server lists it; it is neither downloaded nor read yet.
     */
    public static ContentPackagePublication fromJson(JSONObject json) throws JSONException {
        ContentPackagePublication publication = new ContentPackagePublication();
        // The next five keys are required: if one is missing, getLong or getString throws and no
        // publication is built.
        publication.publicationID = json.getLong("PublicationID");
        publication.contentPackageID = json.getLong("ContentPackageID");
        publication.publicationName = json.getString("PublicationName");
        publication.publicationType = json.getString("PublicationType");
        publication.publicationTitleFormat = json.getString("PublicationTitleFormat");
        // optInt, optBoolean and optLong fall back to 0, false and 0 for missing keys.
        publication.publicationPosition = json.optInt("PublicationPosition");
        publication.optional = json.optBoolean("IsOptional");
        publication.thumbnailPublicationPageID = json.optLong("ThumbnailPublicationPageID");
        return publication;
    }

    public boolean isMain() {
        // Case-insensitive; any other type, or null, is not main.
        return "main".equalsIgnoreCase(publicationType);
    }

    public long getPublicationID() {
        return publicationID;
    }

    public void setPublicationID(long publicationID) {
        this.publicationID = publicationID;
    }

    public long getContentPackageID() {
        return contentPackageID;
    }

    public void setContentPackageID(long contentPackageID) {
        this.contentPackageID = contentPackageID;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public String getPublicationType() {
        return publicationType;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }

    public String getPublicationTitleFormat() {
        return publicationTitleFormat;
    }

    public void setPublicationTitleFormat(String publicationTitleFormat) {
        this.publicationTitleFormat = publicationTitleFormat;
    }

    public int getPublicationPosition() {
        return publicationPosition;
    }

    public void setPublicationPosition(int publicationPosition) {
        this.publicationPosition = publicationPosition;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public long getThumbnailPublicationPageID() {
        return thumbnailPublicationPageID;
    }

    public void setThumbnailPublicationPageID(long thumbnailPublicationPageID) {
        this.thumbnailPublicationPageID = thumbnailPublicationPageID;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        // Id and name only, for logs.
        return "Publication " + publicationID + " " + publicationName;
    }
}
