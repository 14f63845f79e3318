/*
 * Maps PublicationPage to rows of the PUBLICATION_PAGE table and back for the AbstractDao code,
 * which is given the table name and the id column. readEntity and toValues must name the same four
 * columns that CREATE_TABLE declares.
 */
package com.ixtazo.twpublishing.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public class PublicationPageDao extends AbstractDao<PublicationPage> {

    /**
     * DaoSession's helper runs this when the database is first created; declaring
     * PUBLICATION_PAGE_ID as INTEGER PRIMARY KEY makes it the row id.
     */
    static final String CREATE_TABLE = "CREATE TABLE PUBLICATION_PAGE (PUBLICATION_PAGE_ID INTEGER PRIMARY KEY,"
            + " PUBLICATION_ID INTEGER, PAGE_NUMBER INTEGER, PAGE_CATEGORY TEXT)";

    PublicationPageDao(SQLiteOpenHelper helper) {
        super(helper, "PUBLICATION_PAGE", "PUBLICATION_PAGE_ID");
    }

    @Override
    protected PublicationPage readEntity(Cursor cursor) {
        PublicationPage page = new PublicationPage();
        page.setPublicationPageID(getLong(cursor, "PUBLICATION_PAGE_ID"));
        page.setPublicationID(getLong(cursor, "PUBLICATION_ID"));
        page.setPageNumber(getInt(cursor, "PAGE_NUMBER"));
        page.setPageCategory(getString(cursor, "PAGE_CATEGORY"));
        return page;
    }

    @Override
    protected ContentValues toValues(PublicationPage page) {
        ContentValues values = new ContentValues();
        // The id is put in the values like any other column, so the stored row carries the id the
        // page object already has, such as the one fromJson read.
        values.put("PUBLICATION_PAGE_ID", page.getPublicationPageID());
        values.put("PUBLICATION_ID", page.getPublicationID());
        values.put("PAGE_NUMBER", page.getPageNumber());
        values.put("PAGE_CATEGORY", page.getPageCategory());
        return values;
    }
}
