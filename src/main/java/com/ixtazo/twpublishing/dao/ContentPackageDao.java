/*
 * Maps ContentPackage to the CONTENT_PACKAGE table for AbstractDao. readEntity and toValues cover
 * the same ten columns, keyed by CONTENT_PACKAGE_ID. Dates are stored as epoch milliseconds and
 * booleans as integers.
 */
package com.ixtazo.twpublishing.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class ContentPackageDao extends AbstractDao<ContentPackage> {

    /**
     * CONTENT_PACKAGE_ID is the primary key that load looks up and insertOrReplace replaces on.
     */
    static final String CREATE_TABLE = "CREATE TABLE CONTENT_PACKAGE (CONTENT_PACKAGE_ID INTEGER PRIMARY KEY, NAME TEXT,"
            + " FORMAT TEXT, PUBLICATION_DATE INTEGER, EXPIRY_DATE INTEGER, PRICE TEXT, ITUNES_ID TEXT,"
            + " THUMBNAIL_PUBLICATION_PAGE_ID INTEGER, DOWNLOAD_TOKEN TEXT, DOWNLOADED INTEGER)";

    /**
     * Package-private, so only this package creates instances.
     */
    ContentPackageDao(SQLiteOpenHelper helper) {
        super(helper, "CONTENT_PACKAGE", "CONTENT_PACKAGE_ID");
    }

    @Override
    protected ContentPackage readEntity(Cursor cursor) {
        ContentPackage cp = new ContentPackage();
        cp.setContentPackageID(getLong(cursor, "CONTENT_PACKAGE_ID"));
        cp.setContentPackageName(getString(cursor, "NAME"));
        cp.setContentPackageFormat(getString(cursor, "FORMAT"));
        // readDate keeps SQL NULL as a null Date, where getLong would return 0, which is itself a
        // valid date.
        cp.setContentPackagePublicationDate(readDate(cursor, "PUBLICATION_DATE"));
        cp.setContentPackageExpiryDate(readDate(cursor, "EXPIRY_DATE"));
        cp.setContentPackagePrice(getString(cursor, "PRICE"));
        cp.setContentPackageiTunesID(getString(cursor, "ITUNES_ID"));
        cp.setThumbnailPublicationPageID(getLong(cursor, "THUMBNAIL_PUBLICATION_PAGE_ID"));
        cp.setDownloadToken(getString(cursor, "DOWNLOAD_TOKEN"));
        cp.setContentPackageDownloaded(getBoolean(cursor, "DOWNLOADED"));
        return cp;
    }

    @Override
    protected ContentValues toValues(ContentPackage cp) {
        ContentValues values = new ContentValues();
        values.put("CONTENT_PACKAGE_ID", cp.getContentPackageID());
        values.put("NAME", cp.getContentPackageName());
        values.put("FORMAT", cp.getContentPackageFormat());
        // getTime gives milliseconds since the epoch; a null date is written as SQL NULL so that
        // readDate returns null again.
        values.put("PUBLICATION_DATE", cp.getContentPackagePublicationDate() != null ? cp.getContentPackagePublicationDate().getTime() : null);
        values.put("EXPIRY_DATE", cp.getContentPackageExpiryDate() != null ? cp.getContentPackageExpiryDate().getTime() : null);
        values.put("PRICE", cp.getContentPackagePrice());
        values.put("ITUNES_ID", cp.getContentPackageiTunesID());
        values.put("THUMBNAIL_PUBLICATION_PAGE_ID", cp.getThumbnailPublicationPageID());
        values.put("DOWNLOAD_TOKEN", cp.getDownloadToken());
        // A boolean is stored as 1 or 0, which getBoolean reads back as true or false.
        values.put("DOWNLOADED", cp.getContentPackageDownloaded());
        return values;
    }

    private static Date readDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // The null check has to come before getLong, which reads NULL as 0.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
