/*
 * Public control surface of the service, covering start, stop and configuration, token,
 * segmentation, advertising id, icon and accent color, cooldown and location interval. It also
 * queries loaded and sent notifications and geotriggers, clears the sent ones, and exposes the
 * last location time, the enabled state and a forced location update. PlotServiceController
 * implements it by sending intents to PlotBackgroundService.
 */
package com.calravik.retail.android.internal.service2;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

public interface PlotService {
    void stop();

    void setCooldownPeriod(int seconds);

    void setLocationInterval(long time);

    void configure(PlotConfiguration conf);

    void setPublicToken(String publicToken);

    void setSegmentationProperty(String property, String value);

    void setAdvertisingId(String id, boolean disableAdvertisingId);

    void start();

    void setSmallIcon(String name);

    void setAccentColor(String colorName);

    boolean isEnabled();

    void sendDebugLog();

    Collection<NotificationTrigger> getLoadedNotifications();

    Collection<Geotrigger> getLoadedGeotriggers();

    Collection<SentGeotrigger> getSentGeotriggers();

    Collection<SentNotification> getSentNotifications();

    void clearSentGeotriggers();

    void clearSentNotifications();

    Optional<Long> getLastLocationTime();

    void forceLocationUpdate();
}
