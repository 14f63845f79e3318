/*
 * Builds one SQLiteOpenHelper for the app database and hands that same helper to the three table
 * DAOs, so all of them work on one database file. The helper creates the three tables the first
 * time the file is made, in the order their DAOs are listed. The getters only return the DAOs
 * built here, so one DaoSession serves the whole app.
 */
package com.ixtazo.twpublishing.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database and the DAOs of its tables.
 */
public class DaoSession {

    private static final String DATABASE_NAME = "twpublishing.db";
    /**
     * This version goes to SQLiteOpenHelper; raising it makes the helper call onUpgrade on a
     * database file that already exists.
     */
    private static final int DATABASE_VERSION = 1;

    private final ContentPackageDao contentPackageDao;
    private final ContentPackagePublicationDao contentPackagePublicationDao;
    private final PublicationPageDao publicationPageDao;

    public DaoSession(Context context) {
        // SQLiteOpenHelper runs onCreate only when no database of this name exists yet, so a table
        // added there reaches installed copies only through a version change and onUpgrade.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(ContentPackageDao.CREATE_TABLE);
                db.execSQL(ContentPackagePublicationDao.CREATE_TABLE);
                db.execSQL(PublicationPageDao.CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // All three DAOs get the same helper, so they share one database.
        contentPackageDao = new ContentPackageDao(helper);
        contentPackagePublicationDao = new ContentPackagePublicationDao(helper);
        publicationPageDao = new PublicationPageDao(helper);
    }

    public ContentPackageDao getContentPackageDao() {
        return contentPackageDao;
    }

    public ContentPackagePublicationDao getContentPackagePublicationDao() {
        return contentPackagePublicationDao;
    }

    public PublicationPageDao getPublicationPageDao() {
        return publicationPageDao;
    }
}
