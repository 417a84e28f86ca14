/*
 * Record of sent notifications and geotriggers, each stored with a long timestamp. It offers
 * lookup by id, full lists, and clearing for each kind.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;

public interface NotificationStore {
    Optional<SentNotification> getSentNotification(String id);
    ArrayList<SentNotification> getSentNotifications();
    ArrayList<SentGeotrigger> getSentGeotriggers();
    void clearNotifications();

    void recordNotification(FilterableNotification notification, long timestamp);

    void recordGeotrigger(Geotrigger geotrigger, long timestamp);
    /**
     * markSent and updateSentTime take a type string and a timestamp, not a notification or
     * geotrigger object.
     */
    void markSent(String type, long timestamp);
    void clearGeotriggers();
    void updateSentTime(String type, long timestamp);
}
