/*
 * Builds and opens the SQLite database behind AppDatabase, which holds three event tables:
 * issue_events, app_events and vertical_events. Each table has an autoincrement integer ID plus
 * text columns. createOpenHelper wraps a RoomOpenHelper delegate that creates or drops the tables,
 * checks their layout against an expected schema and records the opened database. The invalidation
 * tracker watches the same three tables. clearAllTables empties them in one transaction and then
 * compacts the file, and userDao hands out one lazily built DaoAccess_Impl shared by all callers.
 */
package com.alvavex.svenbenny.mibkit.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Written only under the lock in userDao; volatile so that a thread reading it outside the lock
   * sees a fully built instance once it is non-null.
   */
  private volatile DaoAccess _daoAccess;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version. The two hash strings after the delegate
    // are what RoomOpenHelper compares with the hash stored in room_master_table when the file is
    // opened.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column spellings differ between tables: issue_events and vertical_events use occured_at
        // while app_events uses occurred_at. Queries against each table must use that table's
        // spelling.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `issue_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `price` TEXT, `currency` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `analytics_type` TEXT, `product_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `occurred_at` TEXT, `analytics_event_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vertical_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `duration` TEXT, `percentage_read` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `issue_id` TEXT, `vertical_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row even if
        // table creation runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f79a796717e76d57bfdcb554706e1488\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three event tables; room_master_table stays and is overwritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `issue_events`");
        _db.execSQL("DROP TABLE IF EXISTS `app_events`");
        _db.execSQL("DROP TABLE IF EXISTS `vertical_events`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened handle in the base class and sets up the invalidation tracker on it,
        // so that writes to the three tables can be reported to observers.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // TableInfo.Column takes name, type, not-null flag and primary-key position. So ID is NOT
        // NULL at key position 1, and every other column is nullable with position 0, meaning
        // outside the key. No foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsIssueEvents = new HashMap<String, TableInfo.Column>(7);
        _columnsIssueEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
        _columnsIssueEvents.put("price", new TableInfo.Column("price", "TEXT", false, 0));
        _columnsIssueEvents.put("currency", new TableInfo.Column("currency", "TEXT", false, 0));
        _columnsIssueEvents.put("occured_at", new TableInfo.Column("occured_at", "TEXT", false, 0));
        _columnsIssueEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
        _columnsIssueEvents.put("analytics_type", new TableInfo.Column("analytics_type", "TEXT", false, 0));
        _columnsIssueEvents.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIssueEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIssueEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIssueEvents = new TableInfo("issue_events", _columnsIssueEvents, _foreignKeysIssueEvents, _indicesIssueEvents);
        // Reads the real layout from the file. A different type, nullability or key position, or a
        // missing table, fails the equals check and aborts the open with both layouts in the
        // message.
        final TableInfo _existingIssueEvents = TableInfo.read(_db, "issue_events");
        if (! _infoIssueEvents.equals(_existingIssueEvents)) {
          throw new IllegalStateException("Migration didn't properly handle issue_events(com.alvavex.svenbenny.mibkit.db.tables.IssueEvents).\n"
                  + " Expected:\n" + _infoIssueEvents + "\n"
                  + " Found:\n" + _existingIssueEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsAppEvents = new HashMap<String, TableInfo.Column>(4);
        _columnsAppEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
        _columnsAppEvents.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsAppEvents.put("occurred_at", new TableInfo.Column("occurred_at", "TEXT", false, 0));
        _columnsAppEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppEvents = new TableInfo("app_events", _columnsAppEvents, _foreignKeysAppEvents, _indicesAppEvents);
        final TableInfo _existingAppEvents = TableInfo.read(_db, "app_events");
        if (! _infoAppEvents.equals(_existingAppEvents)) {
          throw new IllegalStateException("Migration didn't properly handle app_events(com.alvavex.svenbenny.mibkit.db.tables.AppEvents).\n"
                  + " Expected:\n" + _infoAppEvents + "\n"
                  + " Found:\n" + _existingAppEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsVerticalEvents = new HashMap<String, TableInfo.Column>(8);
        _columnsVerticalEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
        _columnsVerticalEvents.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsVerticalEvents.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
        _columnsVerticalEvents.put("percentage_read", new TableInfo.Column("percentage_read", "TEXT", false, 0));
        _columnsVerticalEvents.put("occured_at", new TableInfo.Column("occured_at", "TEXT", false, 0));
        _columnsVerticalEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
        _columnsVerticalEvents.put("issue_id", new TableInfo.Column("issue_id", "TEXT", false, 0));
        _columnsVerticalEvents.put("vertical_id", new TableInfo.Column("vertical_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVerticalEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVerticalEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVerticalEvents = new TableInfo("vertical_events", _columnsVerticalEvents, _foreignKeysVerticalEvents, _indicesVerticalEvents);
        final TableInfo _existingVerticalEvents = TableInfo.read(_db, "vertical_events");
        if (! _infoVerticalEvents.equals(_existingVerticalEvents)) {
          throw new IllegalStateException("Migration didn't properly handle vertical_events(com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents).\n"
                  + " Expected:\n" + _infoVerticalEvents + "\n"
                  + " Found:\n" + _existingVerticalEvents);
        }
      }
    }, "f79a796717e76d57bfdcb554706e1488", "f8a40a0e809eb8316ec91a8e3eaec378");
    // The RoomOpenHelper is installed as the callback, so the SQLite helper routes create, upgrade
    // and open events into the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openHelper)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "issue_events","app_events","vertical_events");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes, checkpoint and VACUUM below all do
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit or roll back together. If any DELETE throws,
      // setTransactionSuccessful is skipped and endTransaction undoes the earlier ones.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `issue_events`");
      _db.execSQL("DELETE FROM `app_events`");
      _db.execSQL("DELETE FROM `vertical_events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when an enclosing transaction
      // on this connection is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DaoAccess userDao() {
    // Lock-free fast path once the DAO exists. The second null check inside the lock stops two
    // threads that both saw null from building two instances.
    if (_daoAccess != null) {
      return _daoAccess;
    } else {
      synchronized(this) {
        if(_daoAccess == null) {
          _daoAccess = new DaoAccess_Impl(this);
        }
        return _daoAccess;
      }
    }
  }
}
