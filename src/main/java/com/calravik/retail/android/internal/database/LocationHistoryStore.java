/*
 * Keeps a rolling SQLite history of recent locations, capped at ten rows, and derives tracking
 * state from it. updateLocation trims the oldest rows before each insert, while the read paths
 * fetch the newest rows and hand them back oldest first. isTracking needs at least five stored
 * rows, getAccuracy averages speed over the latest five, and hasFix needs ten rows that all lie
 * within their combined accuracies of one another. Each public method opens its own handle from
 * the helper and closes it in a finally block before returning.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.service.LocationTracker;
import com.calravik.retail.android.internal.util.GeoUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LocationHistoryStore implements LocationTracker {
    /**
     * Upper bound on stored rows and the window hasFix examines; fixed at 10 by the constructor.
     */
    private final int maxEntries;
    /**
     * Row count isTracking requires and the window getAccuracy averages over; fixed at 5 by the
     * constructor.
     */
    private final int minEntries;
    private final DatabaseHelper database;

    public LocationHistoryStore(final DatabaseHelper database) {
        this.database = database;
        maxEntries = 10;
        minEntries = 5;
        // The callback's onCreate drops and recreates the table, so any rebuild discards all
        // stored history.
        database.addMigration(new SchemaCallback() {
            @Override
            public void onCreate(final SQLiteDatabase database) {
                final Object[] tableNames = {"locationhistory"};
                database.execSQL("DROP TABLE IF EXISTS locationhistory;");
                database.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase database, final int oldVersion) {
                // Schemas older than version 2 are rebuilt from scratch, losing existing rows;
                // newer versions leave the table untouched.
                if (oldVersion < 2) {
                    this.onCreate(database);
                }
            }
        });
    }

    /**
     * Works on a handle the caller already holds, so the caller stays responsible for opening and
     * closing it.
     */
    private static long countEntries(final SQLiteDatabase sqLiteDatabase) {
        return DatabaseUtils.queryNumEntries(sqLiteDatabase, "locationhistory");
    }

    /**
     * Opens a handle just for this read and closes it afterwards; queryLocations closes its cursor
     * before that happens.
     */
    private List<Location> getLastLocations(final int count) {
        final SQLiteDatabase database = this.database.getDatabase();
        try {
            return queryLocations(count, database);
        } finally {
            database.close();
        }
    }

    private static List<Location> queryLocations(final int count, final SQLiteDatabase sqLiteDatabase) {
        final LinkedList<Location> list = new LinkedList<Location>();
        // Ordering by rowid descending with a limit keeps the newest rows by insertion order; with
        // 8 rows and count 5 it reads rows 8 down to 4.
        final Cursor query = sqLiteDatabase.query(
                "locationhistory",
                new String[]{"timestamp", "latitude", "longitude", "accuracy"}, null,
                null, null, null, "rowid DESC", String.valueOf(count));
        try {
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    final Location location = new Location("SQLite");
                    location.setTime(query.getLong(0));
                    location.setLatitude(query.getDouble(1));
                    location.setLongitude(query.getDouble(2));
                    location.setAccuracy(query.getFloat(3));
                    list.add(location);
                    query.moveToNext();
                }
            }
            // Rows were read newest first; return them oldest first
            Collections.reverse(list);
            return list;
        } finally {
            query.close();
        }
    }

    private long count() {
        final SQLiteDatabase database = this.database.getDatabase();
        try {
            return countEntries(database);
        } finally {
            database.close();
        }
    }

    @Override
    public void updateLocation(final Location location) {
        final SQLiteDatabase database = this.database.getDatabase();
        try {
            final long countEntries = countEntries(database);
            // The cap is the larger of the two limits, so it stays at least minEntries even if the
            // limits were swapped.
            final long max = Math.max(this.minEntries, this.maxEntries);
            // Remove the oldest rows so the table stays within its size limit after the insert
            if (countEntries >= max) {
                // Deletes just enough of the lowest rowids to leave max minus one rows; with 10
                // rows and max 10 it deletes 1, with 12 rows it deletes 3, and the insert below
                // brings the table back to 10.
                database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
                        + (countEntries - max + 1L) + ")");
            }
            final ContentValues contentValues = new ContentValues();
            contentValues.put("timestamp", location.getTime());
            contentValues.put("latitude", location.getLatitude());
            contentValues.put("longitude", location.getLongitude());
            contentValues.put("accuracy", location.getAccuracy());
            database.insert("locationhistory", null, contentValues);
        } finally {
            database.close();
        }
    }

    @Override
    public boolean isTracking() {
        // count opens and closes its own handle, so this needs no open database from the caller.
        return this.count() >= this.minEntries;
    }

    /**
     * Average distance travelled per second between the most recent stored locations.
     */
    @Override
    public double getAccuracy() {
        // With fewer than five stored rows the average uses whatever exists; zero or one row
        // leaves totalTime at 0 and yields 0.0.
        final List<Location> lastLocations = this.getLastLocations(this.minEntries);
        Location previous = null;
        double totalDistance = 0.0;
        long totalTime = 0L;
        for (final Location current : lastLocations) {
            if (previous != null) {
                final double distance = GeoUtils.distance(previous.getLatitude(),
                        previous.getLongitude(), current.getLatitude(), current.getLongitude());
                // Times are in milliseconds; the absolute value keeps an out-of-order timestamp
                // from reducing the total.
                final long elapsed = Math.abs(current.getTime() - previous.getTime());
                totalDistance += distance;
                totalTime += elapsed;
            }
            previous = current;
        }
        if (totalTime > 0L) {
            // Converts milliseconds to seconds before dividing; four gaps summing 40 distance
            // units over 20000 ms give 40 / 20.0 = 2.0.
            return totalDistance / (totalTime / 1000.0);
        }
        return 0.0;
    }

    /**
     * True when each of the most recent locations lies within the combined accuracy of every newer one.
     */
    @Override
    public boolean hasFix() {
        // Without a full window of ten rows there is not enough history to judge, so no fix is
        // reported.
        if (this.count() < this.maxEntries) {
            return false;
        }
        final List<Location> lastLocations = this.getLastLocations(this.maxEntries);
        // Starting at size and stepping backwards walks the oldest-first list from newest to
        // oldest.
        final ListIterator<Location> listIterator = lastLocations.listIterator(lastLocations.size());
        int i = 0;
        boolean allClose = true;
        // Pass i takes the (i+1)th newest location and compares it against the i newer ones, so
        // ten rows give 45 pairs; the loop stops at the first pair that is too far apart.
        while (i < this.maxEntries && listIterator.hasPrevious() && allClose) {
            final Location location = listIterator.previous();
            final ListIterator<Location> newerIterator = lastLocations
                    .listIterator(lastLocations.size());
            int j = 0;
            boolean close = allClose;
            while (j < i && newerIterator.hasPrevious() && close) {
                final Location newer = newerIterator.previous();
                final double distance = GeoUtils.distance(location.getLatitude(),
                        location.getLongitude(), newer.getLatitude(), newer.getLongitude());
                // The bound is inclusive: two points 30 apart with accuracies 10 and 20 still
                // count as close.
                final boolean withinAccuracy = distance
                        <= location.getAccuracy() + newer.getAccuracy();
                ++j;
                close = withinAccuracy;
            }
            allClose = close;
            ++i;
        }
        return allClose;
    }
}
