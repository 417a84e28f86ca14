/*
 * Stores events in an "events" table as id, type, formatted date text and optional JSON extras.
 * addEventWithParams writes a row and then trims the error and location_acquired types to fixed
 * counts, getEvents reads all rows back, saveEvents deletes the rows whose ids match the given
 * events, and clearEvents empties the table. Writing is skipped when the settings turn event
 * storage off. Each method opens and closes its own connection from DatabaseHelper.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.Settings2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDao implements EventStore {
	private final DatabaseHelper dbHelper;
	/**
	 * Caps on stored rows for the "error" and "location_acquired" types, applied after each insert
	 * of that type.
	 */
	private final int maxErrorEvents = 30;
	private final int maxLocationEvents = 200;
	private final Settings2 config;

	public EventDao(DatabaseHelper dbHelper, Settings2 config) {
		this.dbHelper = dbHelper;
		this.config = config;
		
		dbHelper.addMigration(new SchemaCallback() {
			// Only new databases get this table; onUpgrade does nothing, so existing events
			// survive version changes.
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS {0};".replace("{0}", "events"));
				
				db.execSQL(("CREATE TABLE {0} ( " +
							   "id TEXT, "
							 + " type TEXT, date TEXT, extra TEXT "
						   + ")").replace("{0}", "events"));
				
				// With a unique id, SQLiteDatabase.insert returns -1 rather than throwing on a
				// duplicate, so a second event with the same id is not stored.
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS events_type_idx ON events(type)");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int from) {
			}
		});
	}
	
	/**
	 * Builds a comma-separated list of "?" for an IN clause; for example, 3 gives "?, ?, ?".
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++) {
			if(i > 0) {
				sb.append(", ");
			}
			
			sb.append('?');
		}
		return sb.toString();
	}
	
	private static String mapToJson(Map<String, String> args) throws JSONException {
		JSONObject obj = new JSONObject();
		for (Map.Entry<String, String> entry : args.entrySet()) {
		    obj.put(entry.getKey(), entry.getValue());
		}
		
		return obj.toString();
	}
	
	/**
	 * getString turns non-string JSON values into their string form, so every value comes back as
	 * text.
	 */
	private static Map<String, String> jsonToMap(String json) throws JSONException {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject obj = new JSONObject(json);
		for(Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
			String k = iter.next();
			String v = obj.getString(k);
			result.put(k, v);
		}
		
		return result;
	}
	
	/**
	 * Keeps only the newest maxEvents rows of one type. Ordering by the date text works because
	 * the fixed-width, zero-padded format sorts in time order. For example, inserting a 201st
	 * location_acquired event deletes the oldest one.
	 */
	private static void trimEvents(String type, int maxEvents, SQLiteDatabase dbConn) {
		dbConn.delete("events", "id NOT IN(SELECT id FROM events WHERE type = ? ORDER BY date DESC LIMIT ?) AND type = ?",
				new String[] {type, Integer.toString(maxEvents), type});
	}
	
	@Override
	public Set<StoredEvent> getEvents() {
		// A new SimpleDateFormat per call, since instances are not thread-safe.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		Cursor cursor = dbConn.query("events", new String[] {"id", "type", "date", "extra"}, null, null, null, null, null);

		try {
			if (!cursor.moveToFirst()) {
				return Collections.emptySet();
			}

			Set<StoredEvent> events = new HashSet<StoredEvent>();
			while (!cursor.isAfterLast()) {
				Map<String, String> extra;
				// A NULL extra reads back as an empty map, matching how addEventWithParams stores
				// empty arguments.
				if(!cursor.isNull(3)) {
					extra = jsonToMap(cursor.getString(3));
				}
				else {
					extra = new HashMap<String, String>();
				}
				
				events.add(new StoredEvent(
						cursor.getString(0),
						cursor.getString(1),
						sdf.parse(cursor.getString(2)),
						extra)
				);
				cursor.moveToNext();
			}

			return events;
		}
		catch(JSONException e) {
			throw new RuntimeException("Marshalling error", e);
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse date", e);
		}
		finally {
			try {
			cursor.close();
			} finally {
				dbConn.close();
			}
		}
	}
	
	@Override
	public void addEvent(String id, String type, Date date) {
		addEventWithParams(id, type, date, Collections.<String, String> emptyMap());
	}
	
	@Override
	public void addEventWithParams(String id, String type, Date date, Map<String, String> args) {
		// With no setting present, the default is true, so events are stored unless storage is
		// explicitly turned off.
		if (!config.observeStoreEvents().getOrElse(true)) {
			return;
		}
		
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("type", type);
			cv.put("date", sdf.format(date));
			// Empty arguments are stored as NULL instead of an empty JSON object.
			if(args.isEmpty()) {
				cv.putNull("extra");
			}
			else {
				try {
					cv.put("extra", mapToJson(args));
				} catch (JSONException e) {
					throw new RuntimeException("Marshalling error", e);
				}
			}
				
			dbConn.insert("events", null, cv);
			
			// Trimming runs after the insert, so the new row counts toward the cap.
			if("location_acquired".equals(type)) {
				trimEvents("location_acquired", maxLocationEvents, dbConn);
			}
			
			if("error".equals(type)) {
				trimEvents("error", maxErrorEvents, dbConn);
			}
		}
		finally {
			dbConn.close();
		}

	}
	
	@Override
	public void saveEvents(Collection<StoredEvent> events) {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			// The ids are copied into an array to bind them as parameters of the IN clause.
			String[] ids = new String[events.size()];
			
			int i = 0;
			for(StoredEvent evt : events) {
				ids[i] = evt.getEventId();
				i++;
			}
			
			dbConn.delete("events", "id IN (" + buildPlaceholders(ids.length) + ")", ids);
		}
		finally {
			dbConn.close();
		}
	}

	@Override
	public void clearEvents() {
		SQLiteDatabase dbConn = dbHelper.getDatabase();
		try {
			// The clause "1" is always true, so every row is deleted.
			dbConn.delete("events", "1", null);
		}
		finally {
			dbConn.close();
		}
	}

}
