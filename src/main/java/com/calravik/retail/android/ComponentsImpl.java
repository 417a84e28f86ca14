package com.calravik.retail.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.b.b.PushEvent;
import com.calravik.retail.android.internal.database.BeaconDao;
import com.calravik.retail.android.internal.database.CooldownDao;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.DbEventLogger;
import com.calravik.retail.android.internal.database.EventDao;
import com.calravik.retail.android.internal.database.NotificationRepository;
import com.calravik.retail.android.internal.database.SqliteSettings;
import com.calravik.retail.android.internal.service.AlarmRegistry;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.CompositeReporter;
import com.calravik.retail.android.internal.service.ConsentStore;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.EventUploader;
import com.calravik.retail.android.internal.service.Labeled;
import com.calravik.retail.android.internal.service.LocationProvider;
import com.calravik.retail.android.internal.service.NotificationDisplayer;
import com.calravik.retail.android.internal.service.NotificationStore;
import com.calravik.retail.android.internal.service.RegionMonitor;
import com.calravik.retail.android.internal.service.Reporter;
import com.calravik.retail.android.internal.service.SendLog;
import com.calravik.retail.android.internal.service.beacon.BeaconRangingProvider;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.service.http.HttpClient;
import com.calravik.retail.android.internal.service.http.HttpEventSyncer;
import com.calravik.retail.android.internal.service.launcher.ActionLauncher;
import com.calravik.retail.android.internal.service.launcher.UriLauncher;
import com.calravik.retail.android.internal.service.log.PublicFileLogDao;
import com.calravik.retail.android.internal.service.push.GcmTokenUpdater;
import com.calravik.retail.android.internal.service.push.TokenRefreshListener;
import com.calravik.retail.android.internal.service2.AlarmWatchdog;
import com.calravik.retail.android.internal.service2.BasicMatchingService;
import com.calravik.retail.android.internal.service2.Callback2;
import com.calravik.retail.android.internal.service2.CallbackRegistry;
import com.calravik.retail.android.internal.service2.LocationUpdater;
import com.calravik.retail.android.internal.service2.NotificationHandler;
import com.calravik.retail.android.internal.service2.Refreshable;
import com.calravik.retail.android.internal.service2.TriggerStore;
import com.calravik.retail.android.internal.service2.Watchdog;
import com.calravik.retail.android.internal.util.ChangeListener;
import com.calravik.retail.android.internal.util.DebugLogSupport;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ComponentsImpl implements PlotComponents {
    private final Context context;
    private final Executor executor = new Executor();
    private final Clock clock = new SystemTimeClock();
    private final Alarms alarms;
    private final Settings2 settings;
    private final EventStore events;
    private final NotificationRepository places;
    private final BeaconDao beacons;
    private final Loader triggerStore;
    private final SentStore sentStore = new SentStore();
    private final BasicMatchingService matcher;
    private final LocationRefresher refresher;
    private final AlarmWatchdog watchdog;
    private final Labeled deviceId;

    ComponentsImpl(Context context) {
        this.context = context;
        refresher = new LocationRefresher();
        DatabaseHelper db = new DatabaseHelper(context, "plot.db");
        com.calravik.retail.android.internal.database.NotificationStore history =
                new com.calravik.retail.android.internal.database.NotificationStore(clock, db);
        alarms = new Alarms();
        settings = new SqliteSettings(db, new PreferencesConsent(context), context, "plot");
        events = new EventDao(db, settings);
        places = new NotificationRepository(history, db);
        beacons = new BeaconDao(history, db);
        deviceId = this::deviceId;
        String baseUrl = context.getSharedPreferences("PlotServer", Context.MODE_PRIVATE).getString("BASE_URL",
                context.getString(context.getResources().getIdentifier("plot_base_url", "string", context.getPackageName())));
        EventUploader uploader = new HttpEventSyncer(new HttpClient(Plot.getVersion(), context.getPackageName()), clock, context::getPackageName, baseUrl);
        triggerStore = new Loader(uploader);
        matcher = new BasicMatchingService(deviceId, places, beacons, history, new MemorySendLog(), sentStore,
                new UriLauncher(context), new ActionLauncher(context), new Displayer(), clock, settings, events,
                new AppInfo2(context), new CooldownDao(db), new NotificationFactory(), new GeotriggerFactory(), context);
        watchdog = new AlarmWatchdog(clock, settings, alarms, alarms, refresher, context);
        List<Reporter> reporters = new ArrayList<>();
        reporters.add(new DbEventLogger(events, deviceId, executor, clock));
        if (DebugLogSupport.isDebugEnabled(context)) {
            reporters.add(fileLog(context));
        }
        Logger2.setReporter(new CompositeReporter(reporters));
    }

    /** The daily debug log, which sendDebugLog mails gzipped. */
    static PublicFileLogDao fileLog(Context context) {
        return new PublicFileLogDao(new SystemTimeClock(), new AppInfo2(context), new DeviceLocation(context), context, "plotlog", ".txt");
    }

    private String deviceId() {
        Optional<String> id = settings.observeDeviceId();
        if (id.isPresent()) return id.get();
        String created = UUID.randomUUID().toString();
        settings.setDeviceId(created);
        return created;
    }

    @Override public CallbackRegistry getExecutor() { return executor; }
    @Override public Watchdog getLifecycle() { return watchdog; }
    @Override public Settings2 getSettings() { return settings; }
    @Override public TriggerStore getTriggerStore() { return triggerStore; }
    @Override public LocationUpdater getChangeNotifier() { return refresher; }
    @Override public NotificationHandler getNotificationManager() { return matcher; }
    @Override public NotificationStore getSentStore() { return sentStore; }
    @Override public Refreshable getRegionMonitor() { return refresher; }
    @Override public AlarmScheduler getAlarmScheduler() { return alarms; }
    @Override public Clock getClock() { return clock; }
    @Override public EventStore getEventLog() { return events; }
    @Override public Labeled getDeviceIdProvider() { return deviceId; }

    @Override public Optional<TokenRefreshListener> getTokenRegistrar() {
        return new Present<>(new GcmTokenUpdater(context, settings));
    }

    /** Runs callbacks one at a time off the main thread; registered while queued or running. */
    private static final class Executor implements CallbackRegistry {
        private final ExecutorService thread = Executors.newSingleThreadExecutor();
        private final AtomicInteger pending = new AtomicInteger();

        @Override public boolean isRegistered() { return pending.get() > 0; }

        @Override public void register(final Callback2 callback) {
            pending.incrementAndGet();
            thread.execute(() -> {
                try {
                    callback.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        }

        @Override public void unregister(Callback2 callback) {
        }
    }

    private static final class SystemTimeClock implements Clock {
        @Override public long getTimeMillis() { return System.currentTimeMillis(); }
        @Override public Date getDate() { return new Date(); }
        @Override public Calendar getCalendar() { return Calendar.getInstance(); }
    }

    private final class Alarms implements AlarmScheduler, AlarmRegistry {
        private final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        @Override public void cancelAlarm(PendingIntent pending) { manager.cancel(pending); }

        @Override public PendingIntent createPendingIntent(int requestCode, Intent intent, int flags) {
            return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override public void scheduleAlarm(long time, PendingIntent pending) {
            manager.set(AlarmManager.RTC_WAKEUP, time, pending);
        }

        @Override public void unschedule(PendingIntent pending) { manager.cancel(pending); }

        @Override public void rescheduleAlarm(long intervalSeconds, PendingIntent pending) {
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + intervalSeconds * 1000, intervalSeconds * 1000, pending);
        }
    }

    static final class PreferencesConsent implements ConsentStore {
        private final SharedPreferences prefs;

        PreferencesConsent(Context context) {
            prefs = context.getSharedPreferences("plot_consent", Context.MODE_PRIVATE);
        }

        @Override public boolean hasConsent() { return prefs.getBoolean("consent", false); }
        @Override public void setConsent(boolean consent) { prefs.edit().putBoolean("consent", consent).apply(); }
        @Override public void setConsentTime(long time) { prefs.edit().putLong("consent_time", time).apply(); }

        @Override public Optional<Boolean> observeConsent() {
            return prefs.contains("consent") ? new Present<>(hasConsent()) : Optionals.<Boolean>empty();
        }

        @Override public Optional<Long> observeConsentTime() {
            return prefs.contains("consent_time") ? new Present<>(prefs.getLong("consent_time", 0)) : Optionals.<Long>empty();
        }
    }

    private static final class MemorySendLog implements SendLog {
        private final Map<String, Date> sent = new HashMap<>();

        @Override public synchronized boolean hasSentSince(String key, Date date) {
            return sent.containsKey(key) && !sent.get(key).before(date);
        }

        @Override public synchronized void recordSend(String key, Date date) { sent.put(key, date); }
        @Override public synchronized void clear() { sent.clear(); }
    }

    private static final class SentStore implements NotificationStore {
        private final Map<String, FilterableNotification> notifications = new LinkedHashMap<>();
        private final Map<String, Geotrigger> geotriggers = new LinkedHashMap<>();
        private final Map<String, Long> sentTimes = new HashMap<>();

        @Override public synchronized Optional<SentNotification> getSentNotification(String matchId) {
            FilterableNotification n = notifications.get(matchId);
            return n == null ? Optionals.<SentNotification>empty() : new Present<>(new SentNotification(n, sentTimes.get(matchId)));
        }

        @Override public synchronized ArrayList<SentNotification> getSentNotifications() {
            ArrayList<SentNotification> list = new ArrayList<>();
            for (FilterableNotification n : notifications.values()) list.add(new SentNotification(n, sentTimes.get(n.getMatchId())));
            return list;
        }

        @Override public synchronized ArrayList<SentGeotrigger> getSentGeotriggers() {
            ArrayList<SentGeotrigger> list = new ArrayList<>();
            for (Geotrigger g : geotriggers.values()) list.add(new SentGeotrigger(g, sentTimes.get(g.getMatchId())));
            return list;
        }

        @Override public synchronized void clearNotifications() { notifications.clear(); }
        @Override public synchronized void clearGeotriggers() { geotriggers.clear(); }

        @Override public synchronized void recordNotification(FilterableNotification n, long timestamp) {
            notifications.put(n.getMatchId(), n);
            sentTimes.put(n.getMatchId(), timestamp);
        }

        @Override public synchronized void recordGeotrigger(Geotrigger g, long timestamp) {
            geotriggers.put(g.getMatchId(), g);
            sentTimes.put(g.getMatchId(), timestamp);
        }

        @Override public synchronized void markSent(String matchId, long timestamp) { sentTimes.put(matchId, timestamp); }
        @Override public synchronized void updateSentTime(String matchId, long timestamp) { sentTimes.put(matchId, timestamp); }
    }

    /** Shows a matched notification; a click goes back to the service. */
    private final class Displayer implements NotificationDisplayer {
        private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        @Override public void handleNotification(FilterableNotification n, boolean landingPage, boolean applink) {
            manager.createNotificationChannel(new NotificationChannel("plot", "Plot", NotificationManager.IMPORTANCE_DEFAULT));
            Intent click = new Intent(IntentNames.qualify(context, "plot.internal.clicked_notification"), null, context, PlotBackgroundService.class)
                    .putExtra("notification", n).putExtra("landingPage", landingPage).putExtra("applink", applink);
            int icon = settings.observeSmallIcon().getOrElse(0);
            Notification notification = new Notification.Builder(context, "plot")
                    .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                    .setColor(settings.observeAccentColor().getOrElse(0))
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(n.getMessage())
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getService(context, n.getMatchId().hashCode(), click,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            manager.notify(n.getId(), 0, notification);
        }

        @Override public void clear() { manager.cancelAll(); }
    }

    /** Syncs events and campaigns with the backend and applies pushed changes. */
    private final class Loader implements TriggerStore {
        private final EventUploader uploader;
        private final List<BooleanCallback> listeners = new ArrayList<>();
        private boolean loading;

        Loader(EventUploader uploader) {
            this.uploader = uploader;
        }

        @Override public boolean handleEvent(PushEvent push) {
            if (push.getGeofenceNotifications().isPresent()) places.savePlaces(push.getGeofenceNotifications().get());
            if (push.getBeaconNotifications().isPresent()) beacons.saveBeacons(push.getBeaconNotifications().get());
            for (String id : push.getDeletedGeofenceNotifications().orElse(Collections.<String>emptyList())) places.removePlace(id);
            for (String id : push.getDeletedBeaconNotifications().orElse(Collections.<String>emptyList())) beacons.removeBeacon(id);
            return push.getGeofenceNotifications().isPresent() || push.getBeaconNotifications().isPresent()
                    || push.getDeletedGeofenceNotifications().isPresent() || push.getDeletedBeaconNotifications().isPresent();
        }

        @Override public void load(LocationWithAccuracy location, final BooleanCallback onLoaded) {
            synchronized (this) {
                loading = true;
            }
            uploader.upload(events.getEvents(), location, location.getAccuracy(), Optionals.<Long>empty(),
                    new Present<>(Locale.getDefault().getLanguage()), Optionals.<Boolean>empty(), settings.getCustomProperties(),
                    new EventUploader.UploadCallback() {
                        @Override public void onUploadSuccess(Set<StoredEvent> sent, List<Geofence2> geofences, Optional<Integer> distanceTrigger,
                                                              Optional<List<Beacon>> beaconList, Optional<Long> beaconNotificationVersion, Optional<String> beaconUuid,
                                                              Optional<Integer> cooldownOverride, Optional<Integer> suspendInterval,
                                                              Optional<Boolean> storeEvents, Optional<String> token) {
                            executor.register(() -> {
                                events.saveEvents(sent);
                                places.savePlaces(geofences);
                                if (beaconList.isPresent()) beacons.saveBeacons(beaconList.get());
                                if (distanceTrigger.isPresent()) settings.setNotificationsDistanceTrigger(distanceTrigger.get());
                                settings.bindBeaconNotificationVersion(beaconNotificationVersion);
                                settings.bindBeaconUuid(beaconUuid);
                                settings.bindCooldownPeriodOverride(cooldownOverride);
                                settings.bindSuspendInterval(suspendInterval);
                                settings.bindStoreEvents(storeEvents);
                                finish(onLoaded, true);
                            });
                        }

                        @Override public void onUploadError(Exception error) {
                            finish(onLoaded, false);
                        }
                    }, settings.observePublicKey(), !beacons.getAllBeacons().isEmpty());
        }

        private void finish(BooleanCallback onLoaded, boolean loaded) {
            List<BooleanCallback> waiting;
            synchronized (this) {
                loading = false;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            onLoaded.onChanged(loaded);
            for (BooleanCallback listener : waiting) listener.onChanged(loaded);
        }

        @Override public ArrayList<FilterableNotification> getNotifications() {
            ArrayList<FilterableNotification> list = new ArrayList<>();
            for (SegmentationResponse r : loaded()) {
                if (!r.isRepeatable()) list.add(new FilterableNotification(r.getName(), r.getName(), r.getMessage(), r.getToken(), r.isSilent() ? "exit" : "enter"));
            }
            return list;
        }

        @Override public ArrayList<Geotrigger> getGeotriggers() {
            ArrayList<Geotrigger> list = new ArrayList<>();
            for (SegmentationResponse r : loaded()) {
                if (r.isRepeatable()) list.add(new Geotrigger(r.getName(), r.getName(), r.getMessage(), r.getToken(), r.isSilent() ? "exit" : "enter"));
            }
            return list;
        }

        private List<SegmentationResponse> loaded() {
            List<SegmentationResponse> all = new ArrayList<>(places.getPlaces(false));
            all.addAll(beacons.getAllBeacons());
            return all;
        }

        @Override public void reset() {
            places.clearPlaces();
            beacons.clearBeacons();
        }

        @Override public void addListener(BooleanCallback listener) {
            synchronized (this) {
                if (loading) {
                    listeners.add(listener);
                    return;
                }
            }
            listener.onChanged(true);
        }

        @Override public synchronized void removeListener(BooleanCallback listener) { listeners.remove(listener); }
        @Override public synchronized String getToken() { return loading ? "loading" : "ready"; }
        @Override public void reload() { reset(); }
    }

    /** The device's last known location, from the most recent fix of any enabled provider. */
    private static final class DeviceLocation implements LocationProvider {
        private final LocationManager manager;

        DeviceLocation(Context context) {
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override public void requestLocationUpdate(LocationCallback callback) {
            Location last = lastKnown();
            callback.onLocationResult(last == null ? Optionals.<Location>empty() : new Present<>(last));
        }

        @Override public boolean isLocating() { return !manager.getProviders(true).isEmpty(); }

        Location lastKnown() {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                try {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {
                }
            }
            return best;
        }
    }

    /** While tracking is enabled: takes the last known location, syncs with it, ranges the beacons and matches the loaded campaigns. */
    private final class LocationRefresher implements LocationUpdater, Refreshable {
        private final RegionMonitor beaconMonitor = new BeaconRangingProvider(context);
        private final DeviceLocation device = new DeviceLocation(context);

        @Override public void requestLocationUpdate(ChangeListener listener, boolean ensureDelivery) { update(listener); }
        @Override public void requestUpdate() { update(null); }

        /** Matches the last known location against the campaigns already loaded, without syncing. */
        @Override public void refresh() {
            Location last = device.lastKnown();
            if (last != null && settings.observeServiceEnabled().orElse(false)) {
                matcher.handleTrigger(new LocationWithAccuracy(last.getLatitude(), last.getLongitude(), last.getAccuracy()),
                        Collections.emptyList());
            }
        }

        private void update(final ChangeListener done) {
            Location last = device.lastKnown();
            if (last == null || !settings.observeServiceEnabled().orElse(false)) {
                if (done != null) done.onChange();
                return;
            }
            final LocationWithAccuracy location = new LocationWithAccuracy(last.getLatitude(), last.getLongitude(), last.getAccuracy());
            settings.setLocationTimestamp(clock.getTimeMillis());
            final RegionMonitor.RegionListener match = sighted -> executor.register(() -> {
                matcher.handleTrigger(location, sighted);
                if (done != null) done.onChange();
            });
            triggerStore.load(location, loaded -> {
                Optional<String> beaconUuid = settings.observeBeaconUuid();
                if (beaconUuid.isPresent()) beaconMonitor.register(beaconUuid.get(), match);
                else match.onRegionsChanged(Collections.emptyList());
            });
        }
    }
}
