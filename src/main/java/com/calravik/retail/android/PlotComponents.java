package com.calravik.retail.android;

import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.Labeled;
import com.calravik.retail.android.internal.service.NotificationStore;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.service.push.TokenRefreshListener;
import com.calravik.retail.android.internal.service2.CallbackRegistry;
import com.calravik.retail.android.internal.service2.LocationUpdater;
import com.calravik.retail.android.internal.service2.NotificationHandler;
import com.calravik.retail.android.internal.service2.Refreshable;
import com.calravik.retail.android.internal.service2.TriggerStore;
import com.calravik.retail.android.internal.service2.Watchdog;
import com.calravik.retail.android.internal.util.Optional;

interface PlotComponents {
    CallbackRegistry getExecutor();

    Watchdog getLifecycle();

    Settings2 getSettings();

    TriggerStore getTriggerStore();

    LocationUpdater getChangeNotifier();

    NotificationHandler getNotificationManager();

    NotificationStore getSentStore();

    Refreshable getRegionMonitor();

    AlarmScheduler getAlarmScheduler();

    Clock getClock();

    EventStore getEventLog();

    Labeled getDeviceIdProvider();

    Optional<TokenRefreshListener> getTokenRegistrar();
}
