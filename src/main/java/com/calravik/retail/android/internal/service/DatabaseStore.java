/*
 * Persistence operations over several record types, in two groups. The first group works on string
 * sets and SegmentationResponse items without a database handle. The second group takes an open
 * SQLiteDatabase. It loads records by a series string, inserts Geofence, Geofence2 and Beacon
 * records, and deletes by key.
 */
package com.calravik.retail.android.internal.service;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.b.Timespan;

import java.util.List;
import java.util.Set;

public interface DatabaseStore {
    Set<String> getTags();
    Set<String> getNames();
    Set<String> getIds();
    void saveItems(Set<? extends SegmentationResponse> items);
    Set<SegmentationResponse> filterItems(Set<? extends SegmentationResponse> items);

    void clearAll();
    Set<String> getKeys();
    void deleteKeys(Set<String> keys);
    void deleteEntries(List<String> keys);

    /**
     * The SQLiteDatabase comes from the caller, which lets several loads and writes here share one
     * handle.
     */
    List<CooldownGroup> loadLogs(String series, SQLiteDatabase db);
    List<Geofence> loadBeacons(String series, SQLiteDatabase db);
    List<String> loadNames(String series, SQLiteDatabase db);
    List<Timespan> loadEntries(String series, SQLiteDatabase db);

    /**
     * insertBeacons returns a boolean outcome, while the two single-record inserts below return
     * nothing.
     */
    boolean insertBeacons(List<Geofence> beacons, SQLiteDatabase db);
    void insertPlace(Geofence2 place, SQLiteDatabase db);
    void insertBeacon(Beacon beacon, SQLiteDatabase db);

    void deleteEntriesWith(List<String> keys, SQLiteDatabase db);
    void deleteById(String key, SQLiteDatabase db);
    void deleteEntry(String key);

    boolean removeBlocks(List<Timespan> blocks);
}
