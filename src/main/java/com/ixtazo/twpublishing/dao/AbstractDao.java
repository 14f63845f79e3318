/*
 * Gives each table's DAO shared query, load and insert-or-replace code over a SQLiteOpenHelper.
 * Subclasses only map a row to an entity through readEntity and an entity to a row through
 * toValues. The static getters read a column by name and throw when it is missing.
 */
package com.ixtazo.twpublishing.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the entities of one table.
 */
public abstract class AbstractDao<T> {

    private final SQLiteOpenHelper helper;
    private final String table;
    private final String idColumn;

    /**
     * Package-private: only DAOs in this package create one.
     */
    AbstractDao(SQLiteOpenHelper helper, String table, String idColumn) {
        this.helper = helper;
        this.table = table;
        this.idColumn = idColumn;
    }

    protected abstract T readEntity(Cursor cursor);

    protected abstract ContentValues toValues(T entity);

    /**
     * The rows that match the SQL where clause (with ? for each of args), as entities.
     */
    public List<T> query(String where, String[] args, String groupBy, String having, String orderBy) {
        List<T> entities = new ArrayList<>();
        // A null column list reads every column; try-with-resources closes the cursor even when
        // readEntity throws.
        try (Cursor cursor = helper.getReadableDatabase().query(table, null, where, args, groupBy, having, orderBy)) {
            while (cursor.moveToNext()) {
                entities.add(readEntity(cursor));
            }
        }
        return entities;
    }

    /**
     * The entity with that id, or null.
     */
    public T load(long id) {
        // The id is passed as a bound argument; on a primary key at most one row matches, and the
        // first is taken.
        List<T> entities = query(idColumn + "=?", new String[]{String.valueOf(id)}, null, null, null);
        return entities.isEmpty() ? null : entities.get(0);
    }

    public void insertOrReplace(T entity) {
        // CONFLICT_REPLACE removes any row with the same key before writing, so one call both
        // inserts and updates.
        helper.getWritableDatabase().insertWithOnConflict(table, null, toValues(entity), SQLiteDatabase.CONFLICT_REPLACE);
    }

    static boolean getBoolean(Cursor cursor, String column) {
        // Any nonzero value reads as true; a boolean stored through ContentValues is kept as 1 or
        // 0.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }

    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
