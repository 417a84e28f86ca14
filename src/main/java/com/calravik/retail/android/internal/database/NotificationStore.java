/*
 * Persists notification rules and runtime state in SQLite: per-notification timespans, cooldown
 * groups, segmentation ids and segmentation rules, plus sets of entered ids, ids the user has to
 * leave, dwelling ids with an expiry, and a timestamped segmentation history. Methods that receive
 * an SQLiteDatabase work on the caller's handle and leave it open, while methods without one fetch
 * a handle from the helper and close it in a finally block. insertBeacon and insertPlace replace
 * the rule rows stored under one name, the load methods read them back by notification id, and
 * insertBeacons checks stored rules against the history that deleteEntries appends. Dates are
 * written with Date.toGMTString and parsed back through the Date(String) constructor, with the
 * injected clock supplying the current time.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.SegmentationOperator;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.b.Timespan;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.DatabaseStore;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NotificationStore implements DatabaseStore {
    /**
     * Source of the current date for history timestamps, dwelling expiries and timespan checks,
     * and of the calendar used to compute expiries.
     */
    private final Clock clock;
    private final DatabaseHelper databaseProvider;

    public NotificationStore(final Clock clock, final DatabaseHelper databaseProvider) {
        this.clock = clock;
        this.databaseProvider = databaseProvider;
        // onCreate wipes and rebuilds every table, while onUpgrade adds only the tables an older
        // schema lacks.
        databaseProvider.addMigration(new SchemaCallback() {
            @Override
            public void onCreate(final SQLiteDatabase database) {
                final Object[] tableNames = {"notifications_timespans", "notification_entered", "user_has_to_leave",
                        "notification_dwelling", "notification_cooldown_groups", "notification_segmentation_ids",
                        "notification_segmentation_properties", "notification_segmentation_history"};
                database.execSQL("DROP INDEX IF EXISTS notification_segmentation_properties_index");
                // Each table is dropped first so a rebuild starts empty whatever state the
                // previous schema left behind.
                database.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
                database.execSQL("DROP TABLE IF EXISTS notification_entered;");
                database.execSQL("DROP TABLE IF EXISTS user_has_to_leave;");
                database.execSQL("DROP TABLE IF EXISTS notification_dwelling;");
                database.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
                database.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
                database.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");
                database.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
                // A notification can own several timespan rows; a NULL start or end stands for an
                // open bound.
                database.execSQL("CREATE TABLE notifications_timespans ( id INTEGER PRIMARY KEY AUTOINCREMENT,  notification_id TEXT NOT NULL,  start TEXT,  end TEXT);");
                database.execSQL("CREATE TABLE notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL);");
                database.execSQL("CREATE TABLE user_has_to_leave ( notification_id TEXT PRIMARY KEY NOT NULL);");
                // expires holds a GMT date string that getDwellingIdsBefore parses back into a
                // Date.
                database.execSQL("CREATE TABLE notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT);");
                database.execSQL("CREATE TABLE notification_cooldown_groups ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));");
                database.execSQL("CREATE TABLE notification_segmentation_ids ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, PRIMARY KEY(notification_id, segmentation_id));");
                // operator holds the enum ordinal; the table has no primary key, so uniqueness
                // relies on callers deleting a notification's rows before inserting new ones.
                database.execSQL("CREATE TABLE notification_segmentation_properties ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, occurrences INTEGER, operator INTEGER, interval_seconds INTEGER);");
                // The composite key rejects a second record for the same segmentation id at the
                // same millisecond.
                database.execSQL("CREATE TABLE notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp));");
                // Indexes the column that every per-notification lookup and delete filters on.
                database.execSQL("CREATE INDEX IF NOT EXISTS notification_segmentation_properties_index  ON notification_segmentation_properties (notification_id);");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase database, final int oldVersion) {
                // Schemas older than version 7 are rebuilt entirely, which discards all stored
                // notification state.
                if (oldVersion < 7) {
                    this.onCreate(database);
                    return;
                }
                // Versions 7 through 12 gain the segmentation tables; 7 through 10 also gain
                // user_has_to_leave, and exactly 7 also gains the cooldown table. Upgrading from
                // 11 therefore adds only the three segmentation tables and their index.
                if (oldVersion < 13) {
                    database.execSQL("CREATE TABLE notification_segmentation_ids ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, PRIMARY KEY(notification_id, segmentation_id));");
                    database.execSQL("CREATE TABLE notification_segmentation_properties ( notification_id TEXT NOT NULL, segmentation_id TEXT NOT NULL, occurrences INTEGER, operator INTEGER, interval_seconds INTEGER);");
                    database.execSQL("CREATE TABLE notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp));");
                    database.execSQL("CREATE INDEX IF NOT EXISTS notification_segmentation_properties_index  ON notification_segmentation_properties (notification_id);");
                    if (oldVersion < 11) {
                        database.execSQL("CREATE TABLE user_has_to_leave ( notification_id TEXT PRIMARY KEY NOT NULL);");
                    }
                    if (oldVersion == 7) {
                        database.execSQL("CREATE TABLE notification_cooldown_groups ( notification_id TEXT NOT NULL, cooldown_group TEXT NOT NULL, cooldown_seconds INTEGER, PRIMARY KEY(notification_id, cooldown_group));");
                    }
                }
            }
        });
    }

    /**
     * Reads every entered id into a fresh mutable set; an empty table yields an empty set.
     */
    private static Set<String> getEnteredIds(final SQLiteDatabase sqLiteDatabase) {
        final Cursor query = sqLiteDatabase
                .query("notification_entered",
                        new String[]{"notification_id"},
                        null, null, null, null, null);
        final HashSet<String> set = new HashSet<String>();
        try {
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    set.add(query.getString(0));
                    query.moveToNext();
                }
            }
        } finally {
            query.close();
        }
        return set;
    }

    /**
     * Ids of dwelling notifications whose expiry lies before the given date, or all of them when the date is null.
     */
    private static Set<String> getDwellingIdsBefore(final SQLiteDatabase sqLiteDatabase,
            final Date date) {
        // Every row is read and filtered in Java because the expiry is a text date that SQL cannot
        // compare chronologically.
        final Cursor query = sqLiteDatabase.query(
                "notification_dwelling", new String[]{"notification_id", "expires"}, null,
                null, null, null, null);
        try {
            if (query.moveToFirst()) {
                final HashSet<String> set = new HashSet<String>();
                while (!query.isAfterLast()) {
                    // before is strict, so an expiry exactly equal to the given date is not
                    // included.
                    if (date == null
                            || new Date(
                                    query.getString(1)).before(date)) {
                        set.add(query.getString(0));
                    }
                    query.moveToNext();
                }
                // The returned set is unmodifiable, so callers that need to change it must copy it
                // first, as saveItems does.
                return Collections.<String>unmodifiableSet(set);
            }
            return Collections.<String>emptySet();
        } finally {
            query.close();
        }
    }

    /**
     * The operator is stored by ordinal and loadBeacons maps it back by indexing
     * SegmentationOperator.VALUES, so stored rows depend on the enum's constant order.
     */
    private static void insertSegmentationProperty(final SQLiteDatabase sqLiteDatabase,
            final String notificationId, final Geofence geofence) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("notification_id", notificationId);
        contentValues.put("segmentation_id", geofence.getSegmentationId());
        contentValues.put("occurrences", geofence.getOccurrences());
        contentValues.put("operator", geofence.getOperator().ordinal());
        contentValues.put("interval_seconds", geofence.getIntervalSeconds());
        sqLiteDatabase.insert("notification_segmentation_properties", null, contentValues);
    }

    private static void insertCooldownGroup(final SQLiteDatabase sqLiteDatabase, final String notificationId,
            final CooldownGroup cooldownGroup) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("notification_id", notificationId);
        contentValues.put("cooldown_group", cooldownGroup.getGroupName());
        contentValues.put("cooldown_seconds", cooldownGroup.getCooldownSeconds());
        sqLiteDatabase.insert("notification_cooldown_groups", null, contentValues);
    }

    /**
     * toGMTString keeps only whole seconds, so a date loses its milliseconds on the round trip
     * through loadEntries.
     */
    private static void insertTimespan(final SQLiteDatabase sqLiteDatabase, final String notificationId,
            final Timespan timespan) {
        final ContentValues contentValues = new ContentValues();
        // An empty bound is written as SQL NULL, which loadEntries turns back into an empty
        // Optional.
        if (timespan.getStartDate().isEmpty()) {
            contentValues.putNull("start");
        } else {
            contentValues.put("start", timespan.getStartDate().get().toGMTString());
        }
        if (timespan.getEndDate().isEmpty()) {
            contentValues.putNull("end");
        } else {
            contentValues.put("end", timespan.getEndDate().get().toGMTString());
        }
        contentValues.put("notification_id", notificationId);
        sqLiteDatabase.insert("notifications_timespans", null, contentValues);
    }

    private static void insertSegmentationId(final SQLiteDatabase sqLiteDatabase, final String notificationId,
            final String segmentationId) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("notification_id", notificationId);
        contentValues.put("segmentation_id", segmentationId);
        sqLiteDatabase.insert("notification_segmentation_ids", null, contentValues);
    }

    /**
     * Same read pattern as getEnteredIds, for the ids recorded by deleteEntry.
     */
    private static Set<String> getUserHasToLeaveIds(final SQLiteDatabase sqLiteDatabase) {
        final HashSet<String> set = new HashSet<String>();
        final Cursor query = sqLiteDatabase
                .query("user_has_to_leave",
                        new String[]{"notification_id"},
                        null, null, null, null, null);
        try {
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    set.add(query.getString(0));
                    query.moveToNext();
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return set;
    }

    @Override
    public List<Timespan> loadEntries(final String notificationId, final SQLiteDatabase sqLiteDatabase) {
        final Cursor query = sqLiteDatabase.query(
                "notifications_timespans", new String[]{"start", "end"},
                "notification_id = ?",
                new String[]{notificationId}, null, null, null);
        try {
            final ArrayList<Timespan> list = new ArrayList<Timespan>();
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    list.add(new Timespan(
                            query.isNull(0) ? Optionals.<Date>empty()
                                    : new Present<Date>(new Date(query.getString(0))),
                            query.isNull(1) ? Optionals.<Date>empty()
                                    : new Present<Date>(new Date(query.getString(1)))));
                    query.moveToNext();
                }
            }
            return list;
        } finally {
            query.close();
        }
    }

    @Override
    public void clearAll() {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            database.delete("notifications_timespans", null, null);
            database.delete("user_has_to_leave", null, null);
            database.delete("notification_entered", null, null);
            database.delete("notification_dwelling", null, null);
            database.delete("notification_cooldown_groups", null, null);
            database.delete("notification_segmentation_ids", null, null);
            database.delete("notification_segmentation_properties", null, null);
            database.delete("notification_segmentation_history", null, null);
        } finally {
            database.close();
        }
    }

    @Override
    public void insertBeacon(final Beacon beacon, final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.delete("notifications_timespans", "notification_id = ?",
                new String[]{beacon.getName()});
        sqLiteDatabase.delete("notification_cooldown_groups", "notification_id = ?",
                new String[]{beacon.getName()});
        sqLiteDatabase.delete("notification_segmentation_ids", "notification_id = ?",
                new String[]{beacon.getName()});
        sqLiteDatabase.delete("notification_segmentation_properties", "notification_id = ?",
                new String[]{beacon.getName()});
        for (final Timespan timespan : beacon.getTimespans()) {
            insertTimespan(sqLiteDatabase, beacon.getName(), timespan);
        }
        for (final CooldownGroup cooldownGroup : beacon.getConditions()) {
            insertCooldownGroup(sqLiteDatabase, beacon.getName(), cooldownGroup);
        }
        for (final String segmentationId : beacon.getTags()) {
            insertSegmentationId(sqLiteDatabase, beacon.getName(), segmentationId);
        }
        for (final Geofence geofence : beacon.getTriggers()) {
            insertSegmentationProperty(sqLiteDatabase, beacon.getName(), geofence);
        }
    }

    @Override
    public void insertPlace(final Geofence2 geofence2, final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.delete("notifications_timespans", "notification_id = ?",
                new String[]{geofence2.getName()});
        sqLiteDatabase.delete("notification_cooldown_groups", "notification_id = ?",
                new String[]{geofence2.getName()});
        sqLiteDatabase.delete("notification_segmentation_ids", "notification_id = ?",
                new String[]{geofence2.getName()});
        sqLiteDatabase.delete("notification_segmentation_properties", "notification_id = ?",
                new String[]{geofence2.getName()});
        for (final Timespan timespan : geofence2.getTimespans()) {
            insertTimespan(sqLiteDatabase, geofence2.getName(), timespan);
        }
        for (final CooldownGroup cooldownGroup : geofence2.getConditions()) {
            insertCooldownGroup(sqLiteDatabase, geofence2.getName(), cooldownGroup);
        }
        for (final String segmentationId : geofence2.getTags()) {
            insertSegmentationId(sqLiteDatabase, geofence2.getName(), segmentationId);
        }
        for (final Geofence geofence : geofence2.getTriggers()) {
            insertSegmentationProperty(sqLiteDatabase, geofence2.getName(), geofence);
        }
    }

    @Override
    public void deleteEntry(final String notificationId) {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("notification_id", notificationId);
            // Conflict mode 4 is SQLiteDatabase.CONFLICT_IGNORE, so an id that is already recorded
            // is left unchanged rather than causing an error.
            database.insertWithOnConflict("user_has_to_leave", null, contentValues, 4);
        } finally {
            database.close();
        }
    }

    @Override
    public void deleteEntries(final List<String> list) {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // Every id in one call gets the same timestamp; a repeated id in the list collides
            // with the table's key, so only its first row is stored.
            final long time = this.clock.getDate().getTime();
            for (final String segmentationId : list) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("segmentation_id", segmentationId);
                contentValues.put("timestamp", time);
                final Object[] entry = {segmentationId, time};
                database.insert("notification_segmentation_history", null, contentValues);
            }
        } finally {
            database.close();
        }
    }

    @Override
    public void deleteKeys(final Set<String> set) {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // The whole table is cleared first, so afterwards it holds exactly the given ids; an
            // empty set leaves it empty.
            database.delete("notification_entered", null, null);
            final Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("notification_id", iterator.next());
                database.insert("notification_entered", null, contentValues);
            }
        } finally {
            database.close();
        }
    }

    /**
     * Checks every segmentation rule against the history recorded within its interval.
     */
    @Override
    public boolean insertBeacons(final List<Geofence> list, final SQLiteDatabase sqLiteDatabase) {
        // Each rule counts history rows for its segmentation id strictly newer than now minus its
        // interval; at 100000 ms with a 60 second interval, only timestamps above 40000 count. The
        // operator then compares that count with the rule's occurrences. An empty list passes, and
        // the first failing rule returns false with its cursor still closed by the finally block.
        final long time = this.clock.getDate().getTime();
        for (final Geofence geofence : list) {
            final Cursor query = sqLiteDatabase.query("notification_segmentation_history",
                    new String[]{"COUNT(*)"}, "segmentation_id = ? AND timestamp > ?",
                    new String[]{geofence.getSegmentationId(),
                            "" + (time - geofence.getIntervalSeconds() * 1000L)},
                    null, null, null);
            try {
                if (!query.moveToFirst()) {
                    return false;
                }
                final int count = query.getInt(0);
                final Object[] details = {geofence.getSegmentationId(), time,
                        geofence.getIntervalSeconds() * 1000L, count};
                if (!geofence.getOperator().test(count, geofence.getOccurrences())) {
                    return false;
                }
            } finally {
                query.close();
            }
        }
        return true;
    }

    @Override
    public List<CooldownGroup> loadLogs(final String notificationId, final SQLiteDatabase sqLiteDatabase) {
        final Cursor query = sqLiteDatabase.query(
                "notification_cooldown_groups", new String[]{"cooldown_group", "cooldown_seconds"},
                "notification_id = ?",
                new String[]{notificationId}, null, null, null);
        try {
            final ArrayList<CooldownGroup> list = new ArrayList<CooldownGroup>();
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    list.add(new CooldownGroup(query.getString(0), query.getInt(1)));
                    query.moveToNext();
                }
            }
            return list;
        } finally {
            query.close();
        }
    }

    @Override
    public Set<String> getKeys() {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            return getEnteredIds(database);
        } finally {
            database.close();
        }
    }

    @Override
    public void deleteEntriesWith(final List<String> list, final SQLiteDatabase sqLiteDatabase) {
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            deleteById(iterator.next(), sqLiteDatabase);
        }
    }

    /**
     * Stores an expiry time for newly dwelling notifications and drops the ones no longer present.
     */
    @Override
    public void saveItems(final Set<? extends SegmentationResponse> set) {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // A null date selects every dwelling id regardless of expiry.
            final Set<String> dwellingIds = getDwellingIdsBefore(database, null);
            // Copied because the returned set is unmodifiable; ids still present in the input are
            // removed from this copy and whatever remains is deleted below.
            final HashSet<String> staleIds = new HashSet<String>(dwellingIds);
            for (final SegmentationResponse segmentationResponse : set) {
                if (dwellingIds.contains(segmentationResponse.getName())) {
                    // An id that is already dwelling keeps its original expiry, which is not
                    // refreshed here.
                    staleIds.remove(segmentationResponse.getName());
                } else {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_id", segmentationResponse.getName());
                    final Calendar calendar = this.clock.getCalendar();
                    // The expiry is the current time plus the cooldown in minutes; at 12:00 with a
                    // cooldown of 15 it is stored as 12:15 GMT.
                    calendar.add(Calendar.MINUTE, segmentationResponse.getCooldown());
                    contentValues.put("expires", calendar.getTime().toGMTString());
                    // dwellingIds is not updated inside the loop, so a second response with the
                    // same name tries another insert that the primary key rejects.
                    database.insert("notification_dwelling", null, contentValues);
                }
            }
            for (final String staleId : staleIds) {
                database.delete("notification_dwelling", "notification_id = ?",
                        new String[]{staleId});
            }
        } finally {
            database.close();
        }
    }

    /**
     * True when there are no timespans or the current date lies within one of them.
     */
    @Override
    public boolean removeBlocks(final List<Timespan> list) {
        if (list.isEmpty()) {
            return true;
        }
        final Date date = this.clock.getDate();
        final Iterator<Timespan> iterator = list.iterator();
        while (iterator.hasNext()) {
            final Timespan timespan = iterator.next();
            // Both bounds are inclusive and an empty bound is open; with a span from 09:00 to
            // 17:00, a date of exactly 17:00 compares to 0 and is accepted.
            if ((timespan.getStartDate().isEmpty() || date.compareTo((Date) timespan.getStartDate()
                    .get()) >= 0)
                    && (timespan.getEndDate().isEmpty() || date.compareTo((Date) timespan.getEndDate()
                            .get()) <= 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> loadNames(final String notificationId, final SQLiteDatabase sqLiteDatabase) {
        final Cursor query = sqLiteDatabase.query(
                "notification_segmentation_ids",
                new String[]{"segmentation_id"},
                "notification_id = ?",
                new String[]{notificationId}, null, null, null);
        try {
            final ArrayList<String> list = new ArrayList<String>();
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    list.add(query.getString(0));
                    query.moveToNext();
                }
            }
            return list;
        } finally {
            query.close();
        }
    }

    @Override
    public Set<String> getNames() {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // A null date returns every dwelling id, expired or not.
            return getDwellingIdsBefore(database, null);
        } finally {
            database.close();
        }
    }

    /**
     * Forgets leave requirements that no longer match a non-silent item and returns the items
     * the user still has to leave.
     */
    @Override
    public Set<SegmentationResponse> filterItems(
            final Set<? extends SegmentationResponse> set) {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        final HashSet<SegmentationResponse> result;
        try {
            final HashSet<String> activeIds = new HashSet<String>();
            for (final SegmentationResponse segmentationResponse : set) {
                // Silent items are left out, so their leave requirements are forgotten below.
                if (!segmentationResponse.isSilent()) {
                    activeIds.add(segmentationResponse.getName());
                }
            }
            // This snapshot is taken before pruning, so a silent item whose id was stored is still
            // returned this time even though its row is deleted.
            final Set<String> userHasToLeaveIds = getUserHasToLeaveIds(database);
            // The deletes commit together only if setTransactionSuccessful is reached; an
            // exception ends the transaction without it and rolls every delete back.
            database.beginTransaction();
            try {
                for (final String id : userHasToLeaveIds) {
                    if (!activeIds.contains(id)) {
                        database.delete("user_has_to_leave", "notification_id = ?",
                                new String[]{id});
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result = new HashSet<SegmentationResponse>();
            for (final SegmentationResponse segmentationResponse : set) {
                if (userHasToLeaveIds.contains(segmentationResponse.getName())) {
                    result.add(segmentationResponse);
                }
            }
        } finally {
            database.close();
        }
        return result;
    }

    @Override
    public List<Geofence> loadBeacons(final String notificationId, final SQLiteDatabase sqLiteDatabase) {
        final Cursor query = sqLiteDatabase.query(
                "notification_segmentation_properties",
                new String[]{"segmentation_id", "occurrences", "operator", "interval_seconds"},
                "notification_id = ?",
                new String[]{notificationId}, null, null, null);
        try {
            final ArrayList<Geofence> list = new ArrayList<Geofence>();
            if (query.moveToFirst()) {
                while (!query.isAfterLast()) {
                    // The stored ordinal is used as an index into SegmentationOperator.VALUES, the
                    // reverse of insertSegmentationProperty.
                    list.add(new Geofence(query.getString(0), query.getInt(1),
                            SegmentationOperator.VALUES[query.getInt(2)], query.getInt(3)));
                    query.moveToNext();
                }
            }
            return list;
        } finally {
            query.close();
        }
    }

    @Override
    public Set<String> getTags() {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // Passing the current date returns only ids whose expiry is already strictly in the
            // past.
            return getDwellingIdsBefore(database, this.clock.getDate());
        } finally {
            database.close();
        }
    }

    @Override
    public Set<String> getIds() {
        final SQLiteDatabase database = this.databaseProvider.getDatabase();
        try {
            // Opens its own handle and returns every recorded id as a mutable set.
            return getUserHasToLeaveIds(database);
        } finally {
            database.close();
        }
    }

    @Override
    public void deleteById(final String notificationId, final SQLiteDatabase sqLiteDatabase) {
        // Removes the four rule tables' rows for one id; entered, dwelling, leave and history rows
        // are left untouched.
        final String[] whereArgs = {notificationId};
        sqLiteDatabase.delete("notifications_timespans", "notification_id = ?", whereArgs);
        sqLiteDatabase.delete("notification_cooldown_groups", "notification_id = ?", whereArgs);
        sqLiteDatabase.delete("notification_segmentation_ids", "notification_id = ?", whereArgs);
        sqLiteDatabase.delete("notification_segmentation_properties", "notification_id = ?", whereArgs);
    }
}
