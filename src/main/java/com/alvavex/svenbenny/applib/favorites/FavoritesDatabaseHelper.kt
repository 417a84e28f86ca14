/*
 * Defines and creates the SQLite schema for one bookmarks table, where each row carries a type
 * value and an issue id. The table is built on first open, and on upgrade it is dropped and
 * rebuilt.
 */
package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FavoritesDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        /**
         * The two masks are separate bits (1 and 2), so a combined value of 3 sets both.
         */
        val FAVORITES_MASK = 1
        val BOOKMARKS_MASK = 2

        /**
         * Raising this value makes onUpgrade run on existing installs, which wipes every stored
         * row.
         */
        private val DB_VERSION = 2
        val DB_NAME = "BookmarksDB"

        // Table
        val TABLE_BOOKMARKS = "bookmarks"
        val COLUMN_ID = "_id"
        val COLUMN_TYPE = "type"
        val COLUMN_ISSUE_ID = "issue_id"
        val COLUMN_ISSUE_AVAILABLE = "issue_available"
        val COLUMN_VERTICAL_ID = "vertical_id"
        val COLUMN_BOOKMARK_NAME = "bookmark_name"
        val COLUMN_ISSUE_TYPE = "issue_type"
        val COLUMN_VERTICAL_NUM = "vertical_num"
        val COLUMN_READ_MIB_BACKWARDS = "read_mib_backwards"

        /**
         * issue_id is text, so rows sort lexically by it, e.g. "10" before "9", then numerically
         * by vertical number.
         */
        var SQL_ALL_ITEMS = "select * from $TABLE_BOOKMARKS order by $COLUMN_ISSUE_ID, $COLUMN_VERTICAL_NUM"
            private set

        /**
         * Expects two bind arguments in order: the type, then the issue id.
         */
        var SQL_VERTICAL_FAVORITES = "select * from $TABLE_BOOKMARKS where $COLUMN_TYPE = ? and $COLUMN_ISSUE_ID= ? order by $COLUMN_VERTICAL_NUM"
            private set
    }

    override fun onCreate(db: SQLiteDatabase) {

        val sql = "create table " + TABLE_BOOKMARKS +
                "(" + COLUMN_ID + " integer primary key autoincrement," +
                COLUMN_TYPE + " text not null," +
                COLUMN_ISSUE_ID + " text not null," +
                COLUMN_ISSUE_AVAILABLE + " byte," +
                COLUMN_VERTICAL_ID + " text," +
                COLUMN_BOOKMARK_NAME + " text," +
                COLUMN_ISSUE_TYPE + " text," +
                COLUMN_VERTICAL_NUM + " integer," +
                COLUMN_READ_MIB_BACKWARDS + " integer" +
                ");"

        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // "if exists" stops the drop from failing when the table is absent.
        db.execSQL("drop table if exists $TABLE_BOOKMARKS")
        onCreate(db)
    }
}
