/*
 * Keeps beacon records in a SQLite "beacons" table and rebuilds Beacon objects from its rows. The
 * lists tied to each beacon (timespans, cooldown groups, names, geofences) are loaded and written
 * through the DatabaseStore held as syncer, keyed by remote_id and run on the same open
 * connection. Each public method gets a connection from DatabaseHelper and closes it in a finally
 * block, while queryBeacons and saveBeacon only use a connection handed to them. The constructor
 * registers the table's schema callback, which must happen before the helper first opens the
 * database, because migrations only run on open.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Timespan;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.service.BeaconStore;
import com.calravik.retail.android.internal.service.DatabaseStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BeaconDao implements BeaconStore {
	/**
	 * Folds three flags into one handler_type value, checked in order so the first true flag wins:
	 * immediate gives 1, repeatable 2, persistent 3, none 0. For example a beacon that is both
	 * repeatable and persistent is stored as 2, and reading it back yields only the repeatable
	 * flag, since the readers compare column 8 against 1, 2 and 3 separately.
	 */
	private static int handlerType(SegmentationResponse beacon) {
		if (beacon.isImmediate()) {
			return 1;
		}
		else if (beacon.isRepeatable()) {
			return 2;
		}
		else if (beacon.isPersistent()) {
			return 3;
		}
		
		return 0;
	}

	/**
	 * Owns each beacon's child lists; every call to it here passes the connection already open in
	 * the calling method.
	 */
	private final DatabaseStore syncer;
	private final DatabaseHelper dbHelper;
	
	public BeaconDao(DatabaseStore syncer,
					 DatabaseHelper dbHelper)
	{
		this.syncer = syncer;
		this.dbHelper = dbHelper;

		// onCreate drops the table first, so any stored beacons are lost; the unique index on
		// remote_id is what lets saveBeacon treat remote_id as the key.
		dbHelper.addMigration(new SchemaCallback() {
			@Override
			public final void onCreate(SQLiteDatabase db)
			{
				db.execSQL("DROP TABLE IF EXISTS {0};".replace("{0}", "beacons"));

				db.execSQL(("CREATE TABLE {0} ( " +
						   "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						 + " remote_id TEXT, major_id INTEGER, minor_id INTEGER, message TEXT, shown INTEGER, data TEXT, match_range INTEGER, trigger_on_exit INTEGER, dwelling_minutes INTEGER, handler_type INTEGER, offered INTEGER"
						 + ");").replace("{0}", "beacons"));

				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS beacons_remote_id_idx ON beacons(remote_id)");
			}
			
			@Override
			public final void onUpgrade(SQLiteDatabase db, final int prevVersion) {
				// A database at version 9 only gains the handler_type column, anything older is
				// rebuilt from scratch, and versions 10 and up keep the table unchanged.
				if (prevVersion == 9) {
					db.execSQL("ALTER TABLE {0} ADD COLUMN handler_type INTEGER NOT NULL DEFAULT 0;".replace("{0}", "beacons"));
				}
				else if (prevVersion < 9) {
					onCreate(db);
				}
			}
		});
	}

	/**
	 * Reads every row and loads its four child lists by remote_id. A row is left out of the result
	 * when syncer.removeBlocks returns false, or when it returns true and insertBeacons then
	 * returns false.
	 */
	private Set<Beacon> queryBeacons(SQLiteDatabase dbConn) {
		// The getInt and getString indexes 0 to 8 used below follow this projection order, so
		// columns must be changed in both places together.
		Cursor cursor = dbConn.query("beacons", new String[] {"remote_id", "major_id", "minor_id", "message", "data", "match_range", "trigger_on_exit", "dwelling_minutes", "handler_type"},
										   null, null, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				// An empty table yields Collections.emptySet, which callers cannot add to.
				return Collections.emptySet();
			}

			Set<Beacon> beacons = new HashSet<Beacon>();
			while(!cursor.isAfterLast()) {
				List<Timespan> timespans = syncer.loadEntries(cursor.getString(0), dbConn);
				List<CooldownGroup> cooldownGroups = syncer.loadLogs(cursor.getString(0), dbConn);
				List<String> names = syncer.loadNames(cursor.getString(0), dbConn);
				List<Geofence> beaconList = syncer.loadBeacons(cursor.getString(0), dbConn);

				if (!syncer.removeBlocks(timespans) || !syncer.insertBeacons(beaconList, dbConn)) {
					// A skipped row must still advance the cursor, or the loop would read the same
					// row forever.
					cursor.moveToNext();
					continue;
				}

				// A NULL minor_id becomes an absent Optional, and trigger_on_exit is true only
				// when stored as 1.
				Beacon beacon = new Beacon(
						cursor.getString(0),
						cursor.getInt(1),
						cursor.isNull(2) ? Optionals.<Integer>absent() : new Present<Integer>(cursor.getInt(2)),
						cursor.getString(3),
						timespans,
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6) == 1,
						cursor.getInt(7),
						cooldownGroups,
						cursor.getInt(8) == 1,
						cursor.getInt(8) == 2,
						cursor.getInt(8) == 3,
						names,
						beaconList
				);
				beacons.add(beacon);
				cursor.moveToNext();
			}

			return beacons;
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Upserts one beacon by remote_id, then hands the beacon to syncer.insertBeacon for its child
	 * data. Every save writes offered as 0, so a beacon that was marked offered is reset when it
	 * is saved again.
	 */
	private void saveBeacon(Beacon beacon, SQLiteDatabase dbConn) {
		ContentValues values;
		values = new ContentValues();
		values.put("major_id", beacon.getMajorId());
		values.put("minor_id", beacon.getMinorId().isAbsent() ? null : beacon.getMinorId().get());
		values.put("message", beacon.getMessage());
		values.put("data", beacon.getToken());
		values.put("match_range", beacon.getPriority());
		values.put("offered", 0);
		values.put("trigger_on_exit", beacon.isSilent() ? 1 : 0);
		values.put("dwelling_minutes", beacon.getCooldown());
		values.put("handler_type", handlerType(beacon));
		
		// The unique index limits the update to at most one row, so a result of 0 means the
		// remote_id is new and the row is inserted with remote_id added.
		if(dbConn.update("beacons", values, "remote_id = ?", new String[] {beacon.getName()}) != 1) {
			values.put("remote_id", beacon.getName());
			dbConn.insert("beacons", null, values);
		}

		syncer.insertBeacon(beacon, dbConn);
	}
	
	@Override
	public final Optional<Beacon> getBeacons(String id) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			Cursor cursor = null;
			try {
				cursor = dbConn.query("beacons", new String[] {"remote_id", "major_id", "minor_id", "message", "data", "match_range", "trigger_on_exit", "dwelling_minutes", "handler_type"},
						"remote_id = ?", new String[] {id}, null, null, null);
				
				if(!cursor.moveToFirst()) {
					return Optionals.absent();
				}

				String remoteId = cursor.getString(0);
				List<Timespan> timespans = syncer.loadEntries(remoteId, dbConn);
				List<CooldownGroup> cooldownGroups = syncer.loadLogs(remoteId, dbConn);
				List<String> names = syncer.loadNames(remoteId, dbConn);
				List<Geofence> beaconList = syncer.loadBeacons(remoteId, dbConn);

				Beacon beacon = new Beacon(
						remoteId,
						cursor.getInt(1),
						cursor.isNull(2) ? Optionals.<Integer>absent() : new Present<Integer>(cursor.getInt(2)),
						cursor.getString(3),
						timespans,
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6) == 1,
						cursor.getInt(7),
						cooldownGroups,
						cursor.getInt(8) == 1,
						cursor.getInt(8) == 2,
						cursor.getInt(8) == 3,
						names,
						beaconList
				);
				return new Present<Beacon>(beacon);
			}
			finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		finally {
			dbConn.close();
		}
	}

	@Override
	public final void setBeaconActive(String id, boolean offered) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("offered", offered ? 1 : 0);
			dbConn.update("beacons", values, "remote_id = ?", new String[] {id});
		} finally {
			dbConn.close();
		}
	}
	
	@Override
	public final void saveBeacons(List<Beacon> beacons) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			for (Beacon beacon : beacons) {
				saveBeacon(beacon, dbConn);
			}
		}
		finally {
			dbConn.close();
		}
	}
	
	@Override
	public final void flush() {
		clearBeacons();
		syncer.clearAll();
	}
	
	@Override
	public final void removeBeacon(String id) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			dbConn.delete("beacons", "remote_id = ?", new String[] {id});
			syncer.deleteById(id, dbConn);

		}
		finally {
			dbConn.close();
		}
	}
	
	@Override
	public final void clearBeacons() {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			List<String> remoteIdsToDelete = new ArrayList<String>();
			Cursor cursor = null;
			try {
				cursor = dbConn.query("beacons", new String[] {"remote_id"}, null, null, null, null, null);
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						remoteIdsToDelete.add(cursor.getString(0));
						cursor.moveToNext();
					}
				}

			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}

			dbConn.delete("beacons", null, null);
			syncer.deleteEntriesWith(remoteIdsToDelete, dbConn);
		}
		finally {
			dbConn.close();
		}
	}

	@Override
	public final Set<Beacon> getAllBeacons() {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			return queryBeacons(dbConn);
		}
		finally {
			dbConn.close();
		}
	}

}
