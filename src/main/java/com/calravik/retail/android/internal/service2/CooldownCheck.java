/*
 * Decides whether a cooldown is active, i.e. whether the current time falls after the stored
 * last-match timestamp but before that timestamp plus the cooldown period. A period of zero or
 * less, a missing timestamp, or a timestamp later than the clock's current time all give false.
 */
package com.calravik.retail.android.internal.service2;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.TimeZone;

final class CooldownCheck {
    public static boolean isCooldownActive(Settings2 settings, Clock clock, int cooldownPeriodSeconds) {
        if (cooldownPeriodSeconds <= 0) {
            return false;
        }

        Optional<Long> lastMatchTimestamp = settings.observeLastMatchTimestamp();
        if (lastMatchTimestamp.isEmpty()) {
            return false;
        }

        Calendar compareCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        compareCalendar.setTimeInMillis(lastMatchTimestamp.get());

        Calendar currentCalendar = clock.getCalendar();

        if (compareCalendar.after(currentCalendar)) {
            return false;
        }

        // Example: last match at 10:00:00 with a 300-second period makes the cooldown active until
        // 10:05:00. At exactly 10:05:00 after() is false, so it has ended; the time zones of the
        // two calendars do not affect the comparison.
        compareCalendar.add(Calendar.SECOND, cooldownPeriodSeconds);
        return compareCalendar.after(currentCalendar);
    }
}
