/*
 * Maps ContentPackagePublication to the CONTENT_PACKAGE_PUBLICATION table for AbstractDao, keyed
 * by PUBLICATION_ID. Booleans are stored as 1 and 0 and read back as true when nonzero.
 */
package com.ixtazo.twpublishing.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentPackagePublicationDao extends AbstractDao<ContentPackagePublication> {

    /**
     * PUBLICATION_ID is the primary key, so saving a publication again replaces its row;
     * CONTENT_PACKAGE_ID is a plain column with no foreign key.
     */
    static final String CREATE_TABLE = "CREATE TABLE CONTENT_PACKAGE_PUBLICATION (PUBLICATION_ID INTEGER PRIMARY KEY,"
            + " CONTENT_PACKAGE_ID INTEGER, NAME TEXT, TYPE TEXT, TITLE_FORMAT TEXT, POSITION INTEGER, OPTIONAL INTEGER,"
            + " THUMBNAIL_PUBLICATION_PAGE_ID INTEGER, DOWNLOADED INTEGER, READ INTEGER)";

    /**
     * Package-private, so only this package creates instances.
     */
    ContentPackagePublicationDao(SQLiteOpenHelper helper) {
        super(helper, "CONTENT_PACKAGE_PUBLICATION", "PUBLICATION_ID");
    }

    @Override
    protected ContentPackagePublication readEntity(Cursor cursor) {
        ContentPackagePublication publication = new ContentPackagePublication();
        // Each column name must match CREATE_TABLE, because getColumnIndexOrThrow throws for an
        // unknown name.
        publication.setPublicationID(getLong(cursor, "PUBLICATION_ID"));
        publication.setContentPackageID(getLong(cursor, "CONTENT_PACKAGE_ID"));
        publication.setPublicationName(getString(cursor, "NAME"));
        publication.setPublicationType(getString(cursor, "TYPE"));
        publication.setPublicationTitleFormat(getString(cursor, "TITLE_FORMAT"));
        // A NULL position reads as 0.
        publication.setPublicationPosition(getInt(cursor, "POSITION"));
        publication.setOptional(getBoolean(cursor, "OPTIONAL"));
        publication.setThumbnailPublicationPageID(getLong(cursor, "THUMBNAIL_PUBLICATION_PAGE_ID"));
        // DOWNLOADED and READ read as true for any nonzero value.
        publication.setDownloaded(getBoolean(cursor, "DOWNLOADED"));
        publication.setRead(getBoolean(cursor, "READ"));
        return publication;
    }

    @Override
    protected ContentValues toValues(ContentPackagePublication publication) {
        ContentValues values = new ContentValues();
        values.put("PUBLICATION_ID", publication.getPublicationID());
        values.put("CONTENT_PACKAGE_ID", publication.getContentPackageID());
        values.put("NAME", publication.getPublicationName());
        values.put("TYPE", publication.getPublicationType());
        values.put("TITLE_FORMAT", publication.getPublicationTitleFormat());
        values.put("POSITION", publication.getPublicationPosition());
        // OPTIONAL, DOWNLOADED and READ are stored as 1 or 0.
        values.put("OPTIONAL", publication.isOptional());
        values.put("THUMBNAIL_PUBLICATION_PAGE_ID", publication.getThumbnailPublicationPageID());
        values.put("DOWNLOADED", publication.getDownloaded());
        values.put("READ", publication.getRead());
        return values;
    }
}
