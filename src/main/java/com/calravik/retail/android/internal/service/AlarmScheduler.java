/*
 * Contract for cancelling a PendingIntent and building one from flags, an Intent and an int type.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Intent;

public interface AlarmScheduler {
    void cancelAlarm(PendingIntent pending);
    PendingIntent createPendingIntent(int flags, Intent intent, int type);
}
