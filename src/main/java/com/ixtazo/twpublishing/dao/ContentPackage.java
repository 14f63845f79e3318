/*
 * Holds one edition in memory. fromJson fills the fields the server sends, and ContentPackageDao
 * reads and writes all of them. downloadToken and the downloaded flag are set only locally. Dates
 * are parsed with one fixed pattern and come out null when absent or malformed.
 */
package com.ixtazo.twpublishing.dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An edition: a daily, weekend or special ("Extra") package of publications.
 */
public class ContentPackage {

    private long contentPackageID;
    private String contentPackageName;
    private String contentPackageFormat;
    private Date contentPackagePublicationDate;
    private Date contentPackageExpiryDate;
    private String contentPackagePrice;
    private String contentPackageiTunesID;
    private long thumbnailPublicationPageID;
    /**
     * Starts empty rather than null, and fromJson leaves it that way.
     */
    private String downloadToken = "";
    /**
     * Not sent by the server; set locally and stored by the DAO.
     */
    private boolean contentPackageDownloaded;

    /**
     * A package as the server lists it; it is not downloaded yet.
     */
    public static ContentPackage fromJson(JSONObject json) throws JSONException {
        ContentPackage cp = new ContentPackage();
        // ID and name are required: getLong and getString throw JSONException when the key is
        // missing.
        cp.contentPackageID = json.getLong("ContentPackageID");
        cp.contentPackageName = json.getString("ContentPackageName");
        // optString with a null fallback gives null for a missing key.
        cp.contentPackageFormat = json.optString("ContentPackageFormat", null);
        cp.contentPackagePublicationDate = parseDate(json.optString("ContentPackagePublicationDate", null));
        // isNull is checked first because optString turns a JSON null into the text null; this way
        // a null expiry stays null.
        cp.contentPackageExpiryDate = parseDate(json.isNull("ContentPackageExpiryDate") ? null : json.optString("ContentPackageExpiryDate", null));
        // Same isNull check, so a JSON null price stays null and does not become the text null.
        cp.contentPackagePrice = json.isNull("ContentPackagePrice") ? null : json.optString("ContentPackagePrice", null);
        cp.contentPackageiTunesID = json.optString("ContentPackageiTunesID", null);
        // optLong gives 0 when the key is missing.
        cp.thumbnailPublicationPageID = json.optLong("ThumbnailPublicationPageID");
        return cp;
    }

    /**
     * A server date ("yyyy-MM-dd'T'HH:mm:ss"), or null.
     */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new formatter on each call, because SimpleDateFormat keeps state between parses.
            // Locale.US fixes how digits are read, and since the pattern has no zone, the device's
            // time zone applies.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
        } catch (ParseException e) {
            // A malformed value gives null, the same as a missing one, so callers never see the
            // exception.
            return null;
        }
    }

    public boolean isDailyContentPackage() {
        // Case-insensitive, so any capitalisation of Daily counts; a null format is not daily.
        return "Daily".equalsIgnoreCase(contentPackageFormat);
    }

    public long getContentPackageID() {
        return contentPackageID;
    }

    public void setContentPackageID(long contentPackageID) {
        this.contentPackageID = contentPackageID;
    }

    public String getContentPackageName() {
        return contentPackageName;
    }

    public void setContentPackageName(String contentPackageName) {
        this.contentPackageName = contentPackageName;
    }

    public String getContentPackageFormat() {
        return contentPackageFormat;
    }

    public void setContentPackageFormat(String contentPackageFormat) {
        this.contentPackageFormat = contentPackageFormat;
    }

    public Date getContentPackagePublicationDate() {
        return contentPackagePublicationDate;
    }

    public void setContentPackagePublicationDate(Date contentPackagePublicationDate) {
        this.contentPackagePublicationDate = contentPackagePublicationDate;
    }

    public Date getContentPackageExpiryDate() {
        return contentPackageExpiryDate;
    }

    public void setContentPackageExpiryDate(Date contentPackageExpiryDate) {
        this.contentPackageExpiryDate = contentPackageExpiryDate;
    }

    public String getContentPackagePrice() {
        return contentPackagePrice;
    }

    public void setContentPackagePrice(String contentPackagePrice) {
        this.contentPackagePrice = contentPackagePrice;
    }

    public String getContentPackageiTunesID() {
        return contentPackageiTunesID;
    }

    public void setContentPackageiTunesID(String contentPackageiTunesID) {
        this.contentPackageiTunesID = contentPackageiTunesID;
    }

    public long getThumbnailPublicationPageID() {
        return thumbnailPublicationPageID;
    }

    public void setThumbnailPublicationPageID(long thumbnailPublicationPageID) {
        this.thumbnailPublicationPageID = thumbnailPublicationPageID;
    }

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }

    public boolean getContentPackageDownloaded() {
        return contentPackageDownloaded;
    }

    public void setContentPackageDownloaded(boolean contentPackageDownloaded) {
        this.contentPackageDownloaded = contentPackageDownloaded;
    }

    @Override
    public String toString() {
        // Id and name only; the purchase helper uses this in its failure log.
        return "ContentPackage " + contentPackageID + " " + contentPackageName;
    }
}
