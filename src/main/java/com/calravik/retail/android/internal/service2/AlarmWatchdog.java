/*
 * Schedules a recurring alarm that starts PlotBackgroundService with the watchdog action, and
 * restarts location updates when the stored location timestamp is older than the check interval.
 * schedule() first looks for an existing watchdog PendingIntent and registers a new alarm only
 * when none is found. cancel() cancels and unregisters that same intent. checkLocationUpdates()
 * reads the enabled flag, the suspend interval and the last location timestamp from Settings2, and
 * hands the actual request to LocationUpdater.
 */
package com.calravik.retail.android.internal.service2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.AlarmRegistry;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.ChangeListener;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger2;

import java.util.Calendar;

public final class AlarmWatchdog implements Watchdog {

    /**
     * Lower bound for the check interval: 15 * 60 = 900 seconds.
     */
    private final int minIntervalSeconds;
    private final Clock clock;
    private final Settings2 settings;
    private final AlarmScheduler alarms;
    private final AlarmRegistry pendingIntents;
    /**
     * Interval that schedule() passes to the registry. It stays at the 900-second minimum, whereas
     * checkLocationUpdates() uses the settings-based value from getIntervalSeconds().
     */
    private final int intervalSeconds;
    private final LocationUpdater locationUpdater;
    private final Context context;

    public AlarmWatchdog(
        Clock clock,
        Settings2 settings,
        AlarmScheduler alarms, AlarmRegistry pendingIntents, LocationUpdater locationUpdater,
        Context context
    ) {
        this.clock = clock;
        this.settings = settings;
        this.alarms = alarms;
        this.pendingIntents = pendingIntents;
        this.locationUpdater = locationUpdater;
        this.context = context;

        this.minIntervalSeconds = 15 * 60;
        this.intervalSeconds = minIntervalSeconds;
    }

    /**
     * Passing true selects FLAG_NO_CREATE, which turns the call into a lookup for an existing
     * intent; false selects FLAG_UPDATE_CURRENT. The action, target class and request code are the
     * same in both cases, so both forms address one PendingIntent.
     */
    private PendingIntent createWatchdogIntent(boolean create) {
        final int flags;
        if (create) {
            flags = PendingIntent.FLAG_NO_CREATE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        String watchdogActionIntent = IntentNames.qualify(context, "plot.internal.watchdog");
        Intent intent = new Intent(watchdogActionIntent, null, context, PlotBackgroundService.class);

        return alarms.createPendingIntent(42, intent, flags);
    }

    /**
     * @return True if a watchdog intent has already been created.
     */
    private boolean hasPendingWatchdog() {
        PendingIntent pendingIntent = createWatchdogIntent(true);
        return pendingIntent != null;
    }

    /**
     * Returns the interval between watchdog runs to check for locations updates. Uses the
     * (schema) interval between location updates as a base.
     *
     * @return Interval between watchdog runs to check for locations updates in seconds.
     */
    private int getIntervalSeconds() {
        // A missing setting counts as 0, so the max yields the 900-second floor. For example, 600
        // gives 900 and 3600 gives 3600.
        int intervalSeconds = settings.observeSuspendInterval().getOrElse(0);
        return Math.max(minIntervalSeconds, intervalSeconds);
    }

    @Override
    public final void schedule() {
        if (!hasPendingWatchdog()) {
            // Reached only when the lookup found nothing, so a new PendingIntent is built here
            // with FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = createWatchdogIntent(false);
            pendingIntents.rescheduleAlarm(this.intervalSeconds, pendingIntent);
        }
    }

    @Override
    public final void checkLocationUpdates(ChangeListener listener) {
        // The check is skipped both when the enabled flag is false and when it is not stored at
        // all.
        if (Boolean.FALSE.equals(this.settings.observeServiceEnabled().getOrElse(false))) {
            return;
        }

        Calendar compareCalendar = clock.getCalendar();
        long currentTime = compareCalendar.getTimeInMillis();

        // Worked example: now = 1,000,000 ms and interval 900 s give a compare time of 100,000 ms.
        // A last update at 50,000 ms is older, so an update is requested; one at exactly 100,000
        // ms is not, because the test is strict.
        int secondsBeforeCurrent = -1 * this.getIntervalSeconds();
        compareCalendar.add(Calendar.SECOND, secondsBeforeCurrent);

        // With no stored timestamp the value reads as 0, which is before any compare time, so an
        // update is always requested.
        long lastUpdateTime = settings.observeLocationTimestamp().getOrElse(0L);
        boolean updateLocation = lastUpdateTime < compareCalendar.getTimeInMillis();

        if (updateLocation) {
            // Truncated to whole seconds for the log; in the example above this gives 950.
            int lastUpdateSeconds = Math.round((currentTime - lastUpdateTime) / 1000);

            Logger2.info(this.context, "Plot/BasicWatchdogService", "Watchdog restarted location updates since last update was %d seconds ago.", lastUpdateSeconds);

            locationUpdater.requestLocationUpdate(listener, true);
        }
    }

    @Override
    public final void cancel() {
        // Uses the UPDATE_CURRENT form, so a PendingIntent is obtained even when no watchdog was
        // scheduled. It is then cancelled and removed from the registry.
        PendingIntent pendingIntent = createWatchdogIntent(false);
        pendingIntent.cancel();
        pendingIntents.unschedule(pendingIntent);
    }
}
