/*
 * Caches RSS feed response strings by URL in a local SQLite table. A caller must call open()
 * before addRssFeedData, updateRssFeedData or containsUrl, because those use the handle that
 * open() stores. getRssFeedData fetches its own readable handle, and close() closes whichever
 * handle was stored last.
 */
package com.alvavex.semblekit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineRSSFeedDB {

    private static final String DATABASE_NAME = "OfflineRSSFeedDB";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FEED = "RSSFeed";
    private static final String KEY_URL = "url";
    /**
     * Shared handle used by every query; replaced both by open() and by getRssFeedData.
     */
    SQLiteDatabase sdb;
    RssFeedDatabaseHelper databaseHelper;

    public OfflineRSSFeedDB(Context context) {
        databaseHelper =
                new RssFeedDatabaseHelper(context, DATABASE_NAME, null,
                        DATABASE_VERSION);
    }

    private static final String KEY_DATA = "stringResponse";

    public void open() {
        sdb = databaseHelper.getWritableDatabase();
    }

    public void close() {
        sdb.close();
    }

    /**
     * Each call inserts a new row, and the table has no unique constraint on url. Adding the same
     * URL twice leaves two rows, and getRssFeedData returns the first one the query finds.
     */
    public void addRssFeedData(String url, String data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_URL, url);
        contentValues.put(KEY_DATA, data);
        sdb.insert(TABLE_FEED, null, contentValues);
    }

    /**
     * Changes every row whose url matches and inserts nothing when no row matches. Callers can use
     * containsUrl to choose between this method and addRssFeedData.
     */
    public void updateRssFeedData(String url, String data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_DATA, data);
        sdb.update(TABLE_FEED, contentValues, KEY_URL + "= ?", new String[]{url});
    }

    public String getRssFeedData(String url) {
        String data = null;
        // Replaces the stored handle with a readable one, so this lookup works even if open() was
        // never called.
        sdb = databaseHelper.getReadableDatabase();
        Cursor c = sdb.query(TABLE_FEED, new String[]{KEY_URL, KEY_DATA},
                KEY_URL + "=?", new String[]{url}, null, null, null, null);
        try {
            // moveToFirst is false when no row matches the URL, so the method returns null for an
            // unknown URL.
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex(KEY_DATA);

                data = c.getString(index);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return data;
    }

    public Boolean containsUrl(String url) {
        Cursor c = sdb.query(TABLE_FEED, new String[]{KEY_URL, KEY_DATA},
                KEY_URL + "=?", new String[]{url}, null, null, null, null);
        if (!c.equals(null)) {
            return c.moveToFirst();
        } else {
            return false;
        }
    }

    /**
     * Passes the class constants to SQLiteOpenHelper and ignores its own name, factory and version
     * arguments. The table gets an integer primary key _id plus text columns for url and
     * stringResponse.
     */
    private final class RssFeedDatabaseHelper extends SQLiteOpenHelper {

        public RssFeedDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            database.execSQL("create table  " + TABLE_FEED + "(_id integer primary key," + KEY_URL + " text," + KEY_DATA + " text" + ");");
        }

        /**
         * Does nothing, so raising DATABASE_VERSION would keep the existing table and rows
         * unchanged.
         */
        @Override
        public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            // Nothing to do at this point
        }
    }
}
