// Stand-in for android.arch.persistence.db.SupportSQLiteQuery.
package android.arch.persistence.db;

public interface SupportSQLiteQuery {
    String getSql();
}
