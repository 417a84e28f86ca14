// Stand-in for Room's android.arch.persistence.room.RoomSQLiteQuery (queries without arguments).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteQuery;

public class RoomSQLiteQuery implements SupportSQLiteQuery {
    private final String mQuery;

    private RoomSQLiteQuery(String query) {
        mQuery = query;
    }

    public static RoomSQLiteQuery acquire(String query, int argumentCount) {
        return new RoomSQLiteQuery(query);
    }

    @Override
    public String getSql() {
        return mQuery;
    }

    public void release() {
    }
}
