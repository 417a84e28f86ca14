/*
 * Callback pair that builds a fresh schema or upgrades from an older schema version.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public interface SchemaCallback {
    void onCreate(final SQLiteDatabase database);

    void onUpgrade(final SQLiteDatabase database, final int oldVersion);
}
