/*
 * Holds one page of a publication: its id, the publication it belongs to, its number and its
 * category. It is filled either from a server JSON object by fromJson or field by field through
 * the setters, as PublicationPageDao does when it reads a row.
 */
package com.ixtazo.twpublishing.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicationPage {

    private long publicationPageID;
    private long publicationID;
    private int pageNumber;
    private String pageCategory;

    /**
     * Reads the four keys with the strict getters of org.json, so a missing key or a value of the
     * wrong type throws JSONException and no half-filled page is returned; these keys are
     * case-sensitive and differ from the database column names.
     */
    public static PublicationPage fromJson(JSONObject json) throws JSONException {
        PublicationPage page = new PublicationPage();
        page.publicationPageID = json.getLong("PublicationPageID");
        page.publicationID = json.getLong("PublicationID");
        page.pageNumber = json.getInt("PageNumber");
        page.pageCategory = json.getString("PageCategory");
        return page;
    }

    public long getPublicationPageID() {
        return publicationPageID;
    }

    public void setPublicationPageID(long publicationPageID) {
        this.publicationPageID = publicationPageID;
    }

    public long getPublicationID() {
        return publicationID;
    }

    public void setPublicationID(long publicationID) {
        this.publicationID = publicationID;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getPageCategory() {
        return pageCategory;
    }

    public void setPageCategory(String pageCategory) {
        this.pageCategory = pageCategory;
    }
}
