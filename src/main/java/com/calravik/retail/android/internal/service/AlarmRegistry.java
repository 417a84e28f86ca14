/*
 * Contract for scheduling an Android PendingIntent at a long time, cancelling it, and rescheduling
 * it.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

public interface AlarmRegistry {
    void scheduleAlarm(long time, PendingIntent pending);
    void unschedule(PendingIntent pending);
    void rescheduleAlarm(long time, PendingIntent pending);
}
