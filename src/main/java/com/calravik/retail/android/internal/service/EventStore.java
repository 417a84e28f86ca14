/*
 * Store of StoredEvent records: read all, add one from a context, type and Date with or without a
 * string metadata map, save a batch, and clear.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.b.StoredEvent;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventStore {
    Set<StoredEvent> getEvents();
    void addEvent(String context, String eventType, Date date);
    void addEventWithParams(String context, String tag, Date date, Map<String, String> metadata);
    void saveEvents(Collection<StoredEvent> events);
    void clearEvents();
}
