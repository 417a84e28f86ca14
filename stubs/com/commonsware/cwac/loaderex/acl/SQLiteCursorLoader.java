// Stands in for CWAC LoaderEx's SQLiteCursorLoader: runs a SQL query on a background thread and delivers the cursor on the main thread.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SQLiteCursorLoader extends Loader<Cursor> {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SQLiteOpenHelper mDb;
    private final String mSql;
    private final String[] mArgs;
    private Cursor mCursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
        super(context);
        mDb = db;
        mSql = rawQuery;
        mArgs = args;
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) deliverResult(mCursor);
        else forceLoad();
    }

    @Override
    protected void onForceLoad() {
        EXECUTOR.execute(() -> {
            Cursor cursor = mDb.getReadableDatabase().rawQuery(mSql, mArgs);
            cursor.getCount();
            mHandler.post(() -> {
                Cursor old = mCursor;
                mCursor = cursor;
                deliverResult(cursor);
                if (old != null && old != cursor) old.close();
            });
        });
    }
}
