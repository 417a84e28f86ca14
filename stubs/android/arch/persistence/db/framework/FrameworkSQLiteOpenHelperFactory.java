// Stand-in for android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory: the platform's SQLite behind the Support* interfaces.
package android.arch.persistence.db.framework;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public final class FrameworkSQLiteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    @Override
    public SupportSQLiteOpenHelper create(final SupportSQLiteOpenHelper.Configuration configuration) {
        final SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        final SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(new Db(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(new Db(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(new Db(db));
            }
        };
        return () -> new Db(helper.getWritableDatabase());
    }

    static final class Db implements SupportSQLiteDatabase {
        private final SQLiteDatabase mDb;

        Db(SQLiteDatabase db) {
            mDb = db;
        }

        @Override
        public void execSQL(String sql) {
            mDb.execSQL(sql);
        }

        @Override
        public Cursor query(String query) {
            return mDb.rawQuery(query, null);
        }

        @Override
        public Cursor query(SupportSQLiteQuery query) {
            return mDb.rawQuery(query.getSql(), null);
        }

        @Override
        public SupportSQLiteStatement compileStatement(String sql) {
            final SQLiteStatement s = mDb.compileStatement(sql);
            return new SupportSQLiteStatement() {
                public void bindNull(int index) { s.bindNull(index); }
                public void bindLong(int index, long value) { s.bindLong(index, value); }
                public void bindString(int index, String value) { s.bindString(index, value); }
                public int executeUpdateDelete() { return s.executeUpdateDelete(); }
                public long executeInsert() { return s.executeInsert(); }
            };
        }

        @Override
        public boolean inTransaction() {
            return mDb.inTransaction();
        }

        @Override
        public void beginTransaction() {
            mDb.beginTransaction();
        }

        @Override
        public void setTransactionSuccessful() {
            mDb.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            mDb.endTransaction();
        }
    }
}
