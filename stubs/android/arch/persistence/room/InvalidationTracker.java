// Stand-in for Room's android.arch.persistence.room.InvalidationTracker (no observers are used).
package android.arch.persistence.room;

public class InvalidationTracker {
    public InvalidationTracker(RoomDatabase database, String... tableNames) {
    }
}
