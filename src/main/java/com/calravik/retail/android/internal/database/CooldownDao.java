/*
 * Stores one last-match timestamp per cooldown group name in a "cooldown" table keyed by the
 * group. setTimestamp writes a value, getTimestamp reads it back and clearTimestamps empties the
 * table, each opening and closing its own connection from DatabaseHelper. The constructor
 * registers the table's schema callback with the helper.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.service.TimestampStore;

public class CooldownDao implements TimestampStore {
	private final DatabaseHelper dbHelper;

	public CooldownDao(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;

		dbHelper.addMigration(new SchemaCallback() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS {0};".replace("{0}", "cooldown"));

				db.execSQL(("CREATE TABLE {0} ( "
								+ "cooldown_group TEXT PRIMARY KEY, "
								+ "last_match_timestamp INTEGER"
								+ ");").replace("{0}", "cooldown"));
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int from) {
				// Databases from before version 8 get the table dropped and recreated, which
				// discards stored timestamps; later versions keep it.
				if(from < 8) {
					onCreate(db);
				}
			}
		});
	}

	@Override
	public final Optional<Long> getTimestamp(String cooldownGroup) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		Cursor cursor = null;
		try {
			cursor = dbConn.query("cooldown", new String[]{"last_match_timestamp"}, "cooldown_group = ?",
					new String[]{cooldownGroup}, null, null, null);
			if (cursor.moveToFirst()) {
				long timestamp = cursor.getLong(0);
				return new Present<Long>(timestamp);
			} else {
				return Optionals.absent();
			}
		} finally {
			// The nested finally closes the database even if closing the cursor throws.
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				dbConn.close();
			}
		}
	}

	@Override
	public final void clearTimestamps() {
		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			db.delete("cooldown", null, null);
		} finally {
			db.close();
		}
	}

	@Override
	public final void setTimestamp(String cooldownGroup, long timestamp) {
		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("cooldown_group", cooldownGroup);
			values.put("last_match_timestamp", timestamp);
			// replace inserts a new row or replaces the one with the same cooldown_group primary
			// key, so setting a group twice keeps only the latest timestamp.
			db.replace("cooldown", null, values);
		} finally {
			db.close();
		}
	}
}
