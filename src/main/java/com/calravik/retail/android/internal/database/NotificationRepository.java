/*
 * Persists location-based notification records in a SQLite "notifications" table and rebuilds them
 * as Geofence2 objects. The related timespans, cooldown groups, tags and beacons are kept through
 * DatabaseStore, keyed by remote_id. The constructor registers a schema callback with
 * DatabaseHelper so the table exists before any query. Each public method gets a database from
 * DatabaseHelper and closes it in a finally block, passing that same handle to DatabaseStore for
 * related rows. The "offered" column is written by setPlaceActive and reset by saves, and
 * getPlaces(false) and getDistance use it to filter rows.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.b.Timespan;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.service.DatabaseStore;
import com.calravik.retail.android.internal.service.PlaceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationRepository implements PlaceStore {
    /**
     * Loads and writes the lists attached to each notification, and supplies the set of keys that
     * getDistance treats as currently active.
     */
    private final DatabaseStore dataHelper;
    /**
     * Supplies a database handle per operation and runs the schema callback registered in the
     * constructor.
     */
    private final DatabaseHelper databaseProvider;

    public NotificationRepository(DatabaseStore dataHelper, DatabaseHelper databaseProvider) {
        this.dataHelper = dataHelper;
        this.databaseProvider = databaseProvider;
        // onCreate drops any existing table before creating it, so running it again leaves an
        // empty table. The unique index on remote_id lets saveNotification match rows by remote_id
        // when it updates before inserting.
        databaseProvider.addMigration(new SchemaCallback() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String tableName = "notifications";
                db.execSQL(String.format("DROP TABLE IF EXISTS %s;", tableName));
                db.execSQL(
                        "CREATE TABLE " + tableName + " ( " +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                                "remote_id TEXT, " +
                                "latitude REAL, " +
                                "longitude REAL, " +
                                "message TEXT, " +
                                "shown INTEGER, " +
                                "data TEXT, " +
                                "match_range INTEGER, " +
                                "trigger_on_exit INTEGER, " +
                                "dwelling_minutes INTEGER, " +
                                "handler_type INTEGER, " +
                                "offered INTEGER);"
                );
                db.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS " +
                                tableName +
                                "_remote_id_idx ON " +
                                tableName +
                                "(remote_id)"
                );
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion) {
                // For example, oldVersion 8 only gains handler_type, with existing rows reading as
                // 0 (no handler flag), while oldVersion 5 recreates the table and loses its rows.
                // Version 10 and above changes nothing.
                if ((oldVersion >= 7) && (oldVersion < 10)) {
                    String tableName = "notifications";
                    db.execSQL(
                            "ALTER TABLE " +
                                    tableName +
                                    " ADD COLUMN " +
                                    "handler_type INTEGER NOT NULL DEFAULT 0;"
                    );
                }
                else if (oldVersion < 7) {
                    this.onCreate(db);
                }
            }
        });
    }

    // Maps the handler flags to the value stored in the handler_type column
    private static int handlerTypeOf(SegmentationResponse notification) {
        // The checks run in a fixed order, so a notification that is both immediate and repeatable
        // is stored as 1 and reads back as immediate only.
        if (notification.isImmediate()) {
            return 1;
        }
        else if (notification.isRepeatable()) {
            return 2;
        }
        else if (notification.isPersistent()) {
            return 3;
        }
        else {
            return 0;
        }
    }

    /**
     * Column order here fixes the cursor indexes 0 to 8 read below. With includeShown false, only
     * rows whose offered is 0 are returned. An empty result is the immutable Collections.emptySet
     * rather than a new HashSet.
     */
    private Set<Geofence2> queryNotifications(boolean includeShown, SQLiteDatabase db) {
        String[] columns = new String[]{
                "remote_id",
                "latitude",
                "longitude",
                "message",
                "data",
                "match_range",
                "trigger_on_exit",
                "dwelling_minutes",
                "handler_type"
        };
        String whereClause = null;
        if (!includeShown) {
            whereClause = "offered = 0";
        }
        Cursor query = db.query("notifications", columns, whereClause, null, null, null, null);
        try {
            if (!query.moveToFirst()) {
                return Collections.emptySet();
            } else {
                Set<Geofence2> result = new HashSet<>();
                while (!query.isAfterLast()) {
                    String remoteId = query.getString(0);
                    // The related lists are loaded with the same db handle while the cursor is
                    // still on this row.
                    List<Timespan> timespans = this.dataHelper.loadEntries(remoteId, db);
                    List<CooldownGroup> cooldownGroups = this.dataHelper.loadLogs(remoteId, db);
                    List<String> tags = this.dataHelper.loadNames(remoteId, db);

                    List<Geofence> beacons =
                            this.dataHelper.loadBeacons(remoteId, db);

                    // A row is added only when both DatabaseStore checks return true. Otherwise it
                    // is skipped without an error and the loop moves to the next row.
                    if (this.dataHelper.removeBlocks(timespans) && this.dataHelper.insertBeacons(beacons, db)) {
                        // handler_type (index 8) is decoded into three flags, and at most one of
                        // them is true. Stored 0 or any other value gives all three false.
                        Geofence2 notification = new Geofence2(
                                remoteId,
                                new LatLng(query.getDouble(1), query.getDouble(2)),
                                query.getString(3),
                                timespans,
                                query.getString(4),
                                query.getInt(5),
                                query.getInt(6) == 1,
                                query.getInt(7),
                                cooldownGroups,
                                query.getInt(8) == 1,
                                query.getInt(8) == 2,
                                query.getInt(8) == 3,
                                tags,
                                beacons);
                        result.add(notification);
                    }

                    query.moveToNext();
                }
                return result;
            }
        } finally {
            // Closing in finally releases the cursor even when a DatabaseStore call throws partway
            // through the rows.
            query.close();
        }
    }

    /**
     * Each save resets offered to 0, so a re-saved notification is again returned by
     * getPlaces(false).
     */
    private void saveNotification(Geofence2 notification, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("latitude", notification.getLocation().getLatitude());
        values.put("longitude", notification.getLocation().getLongitude());
        values.put("message", notification.getMessage());
        values.put("data", notification.getToken());
        values.put("match_range", notification.getPriority());
        values.put("offered", 0);
        values.put("trigger_on_exit", notification.isSilent() ? 1 : 0);
        values.put("dwelling_minutes", notification.getCooldown());
        values.put(
                "handler_type",
                handlerTypeOf(notification)
        );
        // Works as an upsert: it updates the row matching remote_id and inserts a new row with
        // remote_id only when the update did not change exactly one row. Related data is then
        // written through insertPlace either way.
        int rowsAffected = db.update("notifications", values, "remote_id = ?", new String[]{notification.getName()});
        if (rowsAffected != 1) {
            values.put("remote_id", notification.getName());
            db.insert("notifications", null, values);
        }

        this.dataHelper.insertPlace(notification, db);
    }

    @Override
    public Optional<Double> getDistance(Location point) {
        // closestDistance stays absent when no notifications are found
        Optional<Double> closestDistance = Optionals.absent();

        // getPlaces opens and closes its own handle. This one is closed after both reads finish,
        // even if either read throws.
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        Set<Geofence2> notifications;
        Set<String> activeNotificationIds;
        try {
            notifications = getPlaces(false);
            activeNotificationIds = this.dataHelper.getKeys();
        } finally {
            db.close();
        }

        // The first notification is always accepted because closestDistance starts absent. After
        // that, a notification is taken only when its distance is strictly smaller than the
        // current closest.
        double closest = Double.MAX_VALUE;
        for (Geofence2 notification : notifications) {

            double distanceToCenter = GeoUtils.distanceBetween(
                    notification.getLocation().getLatitude(),
                    notification.getLocation().getLongitude(),
                    point.getLatitude(),
                    point.getLongitude());

            final double distance;

            // An exit-triggered notification whose name is among the active keys measures the
            // distance left to leave its circle. Any other notification measures the distance left
            // to enter it. For example, match_range 100 at 250 from the center gives 150, and an
            // active exit one 40 from the center gives 60. Both cases are clamped to 0.
            if (notification.isSilent() && activeNotificationIds.contains(notification.getName())) {
                distance = Math.max(0, notification.getPriority() - distanceToCenter);
            } else {
                distance = Math.max(0, distanceToCenter - notification.getPriority());
            }

            if (!(closestDistance.isPresent()) || distance < closest) {
                closestDistance = new Present<>(distance);
                closest = distance;
            }
        }

        // The result is absent only when getPlaces(false) returned no notifications.
        return closestDistance;
    }

    @Override
    public Optional<Geofence2> getPlace(String remoteId) {
        Optional<Geofence2> result;
        // Unlike queryNotifications, this lookup ignores offered and skips the two DatabaseStore
        // checks, so it returns the stored row as it is.
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            Cursor query = db.query(
                    "notifications",
                    new String[]{
                            "remote_id",
                            "latitude",
                            "longitude",
                            "message",
                            "data",
                            "match_range",
                            "trigger_on_exit",
                            "dwelling_minutes",
                            "handler_type"
                    },
                    "remote_id = ?",
                    new String[]{remoteId},
                    null,
                    null,
                    null);
            try {
                if (!query.moveToFirst()) {
                    // No row with this remote_id gives an absent result rather than null.
                    result = Optionals.absent();
                } else {
                    // All four related lists are loaded by the remote_id at cursor index 0.
                    List<Timespan> timespans = this.dataHelper.loadEntries(query.getString(0), db);
                    List<CooldownGroup> cooldownGroups = this.dataHelper.loadLogs(query.getString(0), db);
                    List<String> tags = this.dataHelper.loadNames(query.getString(0), db);
                    List<Geofence> beacons = this.dataHelper.loadBeacons(query.getString(0), db);
                    Geofence2 notification = new Geofence2(
                            query.getString(0),
                            new LatLng(query.getDouble(1), query.getDouble(2)),
                            query.getString(3),
                            timespans,
                            query.getString(4),
                            query.getInt(5),
                            query.getInt(6) == 1,
                            query.getInt(7),
                            cooldownGroups,
                            query.getInt(8) == 1,
                            query.getInt(8) == 2,
                            query.getInt(8) == 3,
                            tags,
                            beacons);
                    result = new Present<>(notification);
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
        } finally {
            db.close();
        }
        return result;
    }

    @Override
    public Set<Geofence2> getPlaces(boolean includeOffered) {
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            // When includeOffered is true every row is read. When it is false only rows whose
            // offered is 0 are read.
            return this.queryNotifications(includeOffered, db);
        } finally {
            db.close();
        }
    }

    @Override
    public void clearPlaces() {
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            // The ids are collected before the delete, because after it no rows are left to read
            // them from.
            List<String> idList = new ArrayList<>();
            Cursor query = db.query("notifications", new String[]{"remote_id"}, null, null, null, null, null);
            try {
                if (query.moveToFirst()) {
                    while (!query.isAfterLast()) {
                        idList.add(query.getString(0));
                        query.moveToNext();
                    }
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            db.delete("notifications", null, null);
            // The related rows for every collected id are removed with the same db handle after
            // the table is emptied.
            this.dataHelper.deleteEntriesWith(idList, db);
        } finally {
            db.close();
        }
    }

    @Override
    public void setPlaceActive(String remoteId, boolean active) {
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            // Active maps to offered 1, which hides the row from getPlaces(false) and getDistance.
            // An unknown remoteId updates nothing.
            values.put("offered", active ? 1 : 0);
            db.update("notifications", values, "remote_id = ?", new String[]{remoteId});
        } finally {
            db.close();
        }
    }

    @Override
    public void savePlaces(List<Geofence2> notifications) {
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            // One database handle is shared by every save, and the notifications are written in
            // list order.
            for (Geofence2 notification : notifications) {
                this.saveNotification(notification, db);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void refreshPlaces() {
        // Empties the notifications table and its linked rows first, then has DatabaseStore clear
        // all of its own data.
        this.clearPlaces();
        dataHelper.clearAll();
    }

    @Override
    public void removePlace(String remoteId) {
        SQLiteDatabase db = this.databaseProvider.getDatabase();
        try {
            // Deletes the row and then the related data for the same id. An unknown id changes
            // nothing in this table.
            db.delete("notifications", "remote_id = ?", new String[]{remoteId});
            this.dataHelper.deleteById(remoteId, db);
        } finally {
            db.close();
        }
    }
}
