/*
 * StoredEvent is an immutable record of one event: an id, a type string, a Date and a map of extra
 * string values. All four are used for equality and hashing. The getters return the stored Date
 * and Map objects themselves, so a caller that mutates them changes this event's equality and
 * hash.
 */
package com.calravik.retail.android.internal.b;

import java.util.Date;
import java.util.Map;

public final class StoredEvent {

    private final String eventId;
    private final String type;
    private final Date time;
    private final Map<String, String> extra;

    public StoredEvent(String eventId, String type, Date time, Map<String, String> extra) {
        this.eventId = eventId;
        this.type = type;
        this.time = time;
        this.extra = extra;
    }

    public final Map<String, String> getExtra() {
        return extra;
    }

    public final String getEventId() {
        return eventId;
    }

    public final Date getTime() {
        return time;
    }

    public final String getType() {
        return type;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        final StoredEvent event = (StoredEvent) o;

        // All four fields are dereferenced here and in hashCode without null checks, so each must
        // be non-null for the event to be compared or hashed.
        if (!extra.equals(event.extra)) return false;
        if (!eventId.equals(event.eventId)) return false;
        if (!time.equals(event.time)) return false;
        if (!type.equals(event.type)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = eventId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + time.hashCode();
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // The output is labelled Event, with eventId printed under the name id.
        return "Event{" +
                "id='" + eventId + '\'' +
                ", type='" + type + '\'' +
                ", time=" + time +
                ", extra=" + extra +
                '}';
    }
}
