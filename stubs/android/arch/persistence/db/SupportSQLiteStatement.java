// Stand-in for android.arch.persistence.db.SupportSQLiteStatement.
package android.arch.persistence.db;

public interface SupportSQLiteStatement {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    int executeUpdateDelete();

    long executeInsert();
}
