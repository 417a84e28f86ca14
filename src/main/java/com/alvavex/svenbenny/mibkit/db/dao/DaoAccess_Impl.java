/*
 * Implements DaoAccess over one RoomDatabase. The constructor prepares three insertion adapters
 * and three shared delete statements, and each method borrows the matching one. Inserts and
 * deletes wrap their work in a transaction on the calling thread and return at once. Each fetch
 * method only builds a Single, whose callable runs the SELECT on subscription and maps every
 * cursor row into a fresh entity through its setters. Column names and order in the SQL strings
 * must match the tables created by AppDatabase_Impl, including the occured_at and occurred_at
 * spellings.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DaoAccess_Impl implements DaoAccess {
  /**
   * Shared by every adapter and statement below; all transactions and queries in this class run
   * through it.
   */
  private final RoomDatabase __db;

  /**
   * Each adapter pairs an INSERT string with a bind method that fills its placeholders from one
   * entity.
   */
  private final EntityInsertionAdapter __insertionAdapterOfIssueEvents;

  private final EntityInsertionAdapter __insertionAdapterOfAppEvents;

  private final EntityInsertionAdapter __insertionAdapterOfVerticalEvents;

  /**
   * Each shared statement hands out its compiled DELETE through acquire and takes it back through
   * release, so the same SQL is not compiled again on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromIssueEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromAppEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDataFromVerticalEvents;

  public DaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIssueEvents = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an ID of 0 into NULL, which makes SQLite assign the next
        // autoincrement ID. Any other ID is used as given, and OR REPLACE then overwrites the row
        // that already has it. For example, ID 0 on a fresh table yields row 1, while ID 7
        // replaces row 7 if it exists.
        return "INSERT OR REPLACE INTO `issue_events`(`ID`,`price`,`currency`,`occured_at`,`analytics_event_id`,`analytics_type`,`product_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        final IssueEvents value = (IssueEvents) entity;
        // Placeholders are 1-based and follow the column list in createQuery. ID always binds as a
        // number, so an unset ID of 0 reaches nullif as 0.
        stmt.bindLong(1, value.getID());
        // bindString does not take null, so each nullable text field is bound with bindNull
        // instead, which stores SQL NULL.
        if (value.getPrice() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPrice());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrency());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAnalytics_event_id());
        }
        if (value.getAnalytics_type() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_type());
        }
        if (value.getProduct_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProduct_id());
        }
      }
    };
    this.__insertionAdapterOfAppEvents = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // Same ID rule as issue_events. The entity's getOccured_at value goes into this table's
        // occurred_at column.
        return "INSERT OR REPLACE INTO `app_events`(`ID`,`url`,`occurred_at`,`analytics_event_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        final AppEvents value = (AppEvents) entity;
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnalytics_event_id());
        }
      }
    };
    this.__insertionAdapterOfVerticalEvents = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // Eight placeholders in this order: ID, url, duration, percentage_read, occured_at,
        // analytics_event_id, issue_id, vertical_id. All but ID are bound as text.
        return "INSERT OR REPLACE INTO `vertical_events`(`ID`,`url`,`duration`,`percentage_read`,`occured_at`,`analytics_event_id`,`issue_id`,`vertical_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        final VerticalEvents value = (VerticalEvents) entity;
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDuration());
        }
        if (value.getPercentage_read() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPercentage_read());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_event_id());
        }
        if (value.getIssue_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIssue_id());
        }
        if (value.getVertical_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVertical_id());
        }
      }
    };
    this.__preparedStmtOfDeleteDataFromIssueEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Plain equality on the stored text: only rows whose occured_at string matches exactly,
        // character for character, are deleted. No date parsing or range is applied.
        final String _query = "DELETE FROM issue_events WHERE occured_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromAppEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This table's column is spelled occurred_at, unlike the other two tables.
        final String _query = "DELETE FROM app_events WHERE occurred_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromVerticalEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vertical_events WHERE occured_at = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insertIssueEvent(IssueEvents issueEvents) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls it back. On success the long result is boxed into the returned Long.
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the row ID SQLite assigned or reused, e.g. 5 for a new row when
      // the highest ID ever used in the table is 4.
      long _result = __insertionAdapterOfIssueEvents.insertAndReturnId(issueEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertAppEvent(AppEvents appEvents) {
    // Same transaction pattern as insertIssueEvent, writing to app_events.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAppEvents.insertAndReturnId(appEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertVerticalEvents(VerticalEvents verticalEvents) {
    // Same transaction pattern, writing to vertical_events.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfVerticalEvents.insertAndReturnId(verticalEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteDataFromIssueEvents(String time) {
    // The statement is acquired before the transaction and released only after endTransaction. It
    // therefore goes back to the shared slot in every outcome, including a failed bind or delete.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromIssueEvents.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null time binds NULL, and occured_at = NULL is never true in SQL, so the call deletes
      // nothing and returns 0.
      if (time == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, time);
      }
      // executeUpdateDelete returns the number of rows removed, e.g. 3 when three rows share that
      // timestamp.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromIssueEvents.release(_stmt);
    }
  }

  @Override
  public int deleteDataFromAppEvents(String time) {
    // Same acquire, transaction and release order as deleteDataFromIssueEvents, matching on
    // occurred_at in app_events.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromAppEvents.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (time == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, time);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromAppEvents.release(_stmt);
    }
  }

  @Override
  public int deleteDataFromVerticalEvents(String time) {
    // Same pattern again, matching on occured_at in vertical_events.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromVerticalEvents.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (time == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, time);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromVerticalEvents.release(_stmt);
    }
  }

  @Override
  public Single<List<IssueEvents>> fetchAllIssueEvents() {
    final String _sql = "SELECT * FROM issue_events ";
    // acquire takes the SQL and the count of bind arguments, here 0. The query object is captured
    // by the callable and reused on every subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing touches the database until the Single is subscribed. Each subscription runs the
    // SELECT again on the subscribing thread and emits a new list.
    return Single.fromCallable(new Callable<List<IssueEvents>>() {
      @Override
      public List<IssueEvents> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up once before the loop. getColumnIndexOrThrow throws
          // IllegalArgumentException if a column is missing, which fails the Single.
          final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
          final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfOccuredAt = _cursor.getColumnIndexOrThrow("occured_at");
          final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
          final int _cursorIndexOfAnalyticsType = _cursor.getColumnIndexOrThrow("analytics_type");
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          // The list is sized to the row count; an empty table gives an empty list, not an error.
          final List<IssueEvents> _result = new ArrayList<IssueEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final IssueEvents _item;
            _item = new IssueEvents();
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpPrice;
            // getString returns null for SQL NULL, so null fields come back into the entity as
            // null.
            _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
            _item.setPrice(_tmpPrice);
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            _item.setCurrency(_tmpCurrency);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpAnalytics_type;
            _tmpAnalytics_type = _cursor.getString(_cursorIndexOfAnalyticsType);
            _item.setAnalytics_type(_tmpAnalytics_type);
            final String _tmpProduct_id;
            _tmpProduct_id = _cursor.getString(_cursorIndexOfProductId);
            _item.setProduct_id(_tmpProduct_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when the callable is garbage collected, not after each
        // run, because later subscriptions reuse it.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<AppEvents>> fetchAllAppEvents() {
    final String _sql = "SELECT * FROM app_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<AppEvents>>() {
      @Override
      public List<AppEvents> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          // The index comes from occurred_at but is stored through setOccured_at, mirroring the
          // bind used for inserts.
          final int _cursorIndexOfOccuredAt = _cursor.getColumnIndexOrThrow("occurred_at");
          final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
          final List<AppEvents> _result = new ArrayList<AppEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEvents _item;
            _item = new AppEvents();
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<VerticalEvents>> fetchAllVerticalEvents() {
    final String _sql = "SELECT * FROM vertical_events";
    // Same deferred pattern as fetchAllIssueEvents, mapping eight columns per row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<VerticalEvents>>() {
      @Override
      public List<VerticalEvents> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfPercentageRead = _cursor.getColumnIndexOrThrow("percentage_read");
          final int _cursorIndexOfOccuredAt = _cursor.getColumnIndexOrThrow("occured_at");
          final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
          final int _cursorIndexOfIssueId = _cursor.getColumnIndexOrThrow("issue_id");
          final int _cursorIndexOfVerticalId = _cursor.getColumnIndexOrThrow("vertical_id");
          final List<VerticalEvents> _result = new ArrayList<VerticalEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VerticalEvents _item;
            _item = new VerticalEvents();
            final int _tmpID;
            // ID is read with getInt into the entity's int ID. The other seven columns are read as
            // strings, null wherever the column holds NULL.
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final String _tmpPercentage_read;
            _tmpPercentage_read = _cursor.getString(_cursorIndexOfPercentageRead);
            _item.setPercentage_read(_tmpPercentage_read);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpIssue_id;
            _tmpIssue_id = _cursor.getString(_cursorIndexOfIssueId);
            _item.setIssue_id(_tmpIssue_id);
            final String _tmpVertical_id;
            _tmpVertical_id = _cursor.getString(_cursorIndexOfVerticalId);
            _item.setVertical_id(_tmpVertical_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on garbage collection, as in the other fetch methods.
        _statement.release();
      }
    });
  }
}
