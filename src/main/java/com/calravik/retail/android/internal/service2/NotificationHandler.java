/*
 * Contract for notification handling: show one notification with its received PendingIntent plus
 * debug and confirmation flags, apply added and removed geotriggers or notifications, reset state,
 * and react to a location with accuracy together with beacon identifiers.
 */
package com.calravik.retail.android.internal.service2;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.service.beacon.BeaconIdentifier;

import java.util.List;

public interface NotificationHandler {
    void showNotification(FilterableNotification notification, PendingIntent receivedIntent, boolean debug, boolean confirmed);

    void reset();

    void updateGeotriggers(List<Geotrigger> added, List<Geotrigger> removed);

    void updateNotifications(List<FilterableNotification> added, List<FilterableNotification> removed);

    void handleTrigger(LocationWithAccuracy location, List<BeaconIdentifier> geofences);
}
