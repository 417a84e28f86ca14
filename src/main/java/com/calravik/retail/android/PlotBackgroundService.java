/*
 * Runs as a sticky Android service that takes plugin commands as intent actions, turns most of
 * them into callbacks registered on the components' executor, and stops itself once that executor
 * has nothing registered. onStartCommand routes each action. Settings changes, push payloads, list
 * requests and notification updates all go through the PlotComponents object built in onCreate.
 * The enabled setting drives the location-request pending intent, location updates and the
 * lifecycle schedule, while stopCallback and scheduleStop end the service about half a second
 * after work is done. A bound client can also push shown and hidden notification lists through the
 * binder.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.util.ChangeListener;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.b.b.PushEvent;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.push.TokenRefreshListener;
import com.calravik.retail.android.internal.service.data.json.push.PayloadDecoder;
import com.calravik.retail.android.internal.service2.Callback2;
import com.calravik.retail.android.internal.service2.TriggerStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlotBackgroundService extends Service {
  /**
   * The service itself, used wherever a Context is needed, including to qualify every action name.
   */
  private Context context = this;
  /**
   * Set once in onCreate; every other method assumes it is already non-null.
   */
  private PlotComponents components;

  /**
   * Passed to location-update and watchdog requests so that, when they report a change, the
   * service schedules its own stop.
   */
  private final ChangeListener stopCallback = new ChangeListener() {
    @Override public void onChange() {
      scheduleStop();
    }
  };

  /**
   * stopTimer is created lazily and dropped by the last task it runs; stopTask is the single
   * pending stop, cancelled whenever a command arrives or another stop is scheduled.
   */
  private Timer stopTimer = null;
  private TimerTask stopTask = null;
  /**
   * Guards stopTimer and stopTask across onStartCommand, scheduleStop and the timer thread's task.
   */
  private final Object lock = new Object();

  /**
   * Returned by onBind for the show-notifications action; each call hands the lists to
   * updateNotifications, which queues the update instead of applying it directly.
   */
  private final IShowNotificationsService.Stub binder = new IShowNotificationsService.Stub() {
    @Override
    public void showNotifications(final List<FilterableNotification> shown,
                                  final List<FilterableNotification> hidden) {
      updateNotifications(shown, hidden);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    try {
      if (components == null) {
        // The components are built on the application context, not on the service context.
        final Context applicationContext = context.getApplicationContext();
        components = new ComponentsImpl(applicationContext);
      }

      // Lifecycle scheduling is queued on the executor rather than run during creation.
      components.getExecutor().register(new Callback2() {
        @Override public void run() {
          components.getLifecycle().schedule();
        }
      });
    } catch (Exception e) {
      // Any exception is logged and swallowed so creation itself does not throw.
      Logger2.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onCreate", e);
    }
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    try {
      // A new command cancels any pending self-stop so the service stays up while its work is
      // queued; the timer object itself is kept for reuse.
      synchronized (lock) { if (stopTask != null) stopTask.cancel(); }

      // A null intent, as on a sticky restart, gives a null action, which equals none of the
      // qualified names below.
      final String action = intent != null ? intent.getAction() : null;

      // Init only applies settings and returns before the location check.
      if (IntentNames.qualify(context, "plot.internal.init_service").equals(action)) {
        applyInitSettings(intent);
        return START_STICKY;
      }

      // Start enables the service and then falls through to the watchdog or location check; stop
      // returns at once.
      if (IntentNames.qualify(context, "plot.internal.start_service").equals(action)) {
        enableService();
      } else if (IntentNames.qualify(context, "plot.internal.stop_service").equals(action)) {
        disableService();
        return START_STICKY;
      }

      // A watchdog tick only checks location updates. Otherwise the state is refreshed when no
      // location-request pending intent exists or when that request itself arrived. Example: a
      // list_notifications intent with no pending intent refreshes the state and then sends the
      // list.
      if (IntentNames.qualify(context, "plot.internal.watchdog").equals(action)) {
        onWatchdog();
      }
      else if (!isLocationAlarmScheduled() ||
          IntentNames.qualify(context, "plot.internal.location_request").equals(action)) {
        refreshServiceState();
      }

      if (IntentNames.qualify(context, "plot.internal.list_notifications").equals(action)) {
        replyNotifications();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.list_geotriggers").equals(action)) {
        replyGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.list_sent_notifications").equals(action)) {
        replySentNotifications();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.list_sent_geotriggers").equals(action)) {
        replySentGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.clear_sent_notifications").equals(action)) {
        clearSentNotifications();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.clear_sent_geotriggers").equals(action)) {
        clearSentGeotriggers();
        return START_STICKY;
      }

      if (IntentNames.qualify(context, "plot.internal.get_status").equals(action)) {
        replyStatus(intent.getStringExtra("replyToClass"));
        return START_STICKY;
      }

      // If the notification extra is missing, handleNotificationClick throws, the catch below logs
      // it, and no stop is scheduled.
      if (IntentNames.qualify(context, "plot.internal.clicked_notification").equals(action)) {
        handleNotificationClick(
            (FilterableNotification) intent.getParcelableExtra("notification"),
            (PendingIntent) intent.getParcelableExtra("pendingIntent"),
            intent.getBooleanExtra("landingPage", false),
            intent.getBooleanExtra("applink", false));
        scheduleStop();
      }

      // This action is compared unqualified. The extras class loader is set so the Geotrigger
      // parcelables can be unmarshalled, and each list item is cast to Geotrigger.
      if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action)) {
        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
        final List<Geotrigger> handled = new ArrayList<>();
        for (Parcelable parcelable : intent.getParcelableArrayListExtra("handled_geotriggers")) {
          handled.add((Geotrigger) parcelable);
        }
        final List<Geotrigger> all = new ArrayList<>();
        for (Parcelable parcelable : intent.getParcelableArrayListExtra("all_geotriggers")) {
          all.add((Geotrigger) parcelable);
        }
        markGeotriggersHandled(handled, all);
        scheduleStop();
      }

      if (IntentNames.qualify(context, "plot.internal.gcm_refresh").equals(action)) {
        refreshGcm();
      }

      // The payload arrives as Base64 gzip JSON under the plot extra. A parsed event is stored,
      // while an unparsable one falls through to the same sticky return.
      if (IntentNames.qualify(context, "plot.internal.gcm_service").equals(action)) {
        final String payloadString = decompressPayload(intent.getExtras().getString("plot"));
        final Optional<PushEvent> maybePayload = parseGcmPayload(payloadString);
        if (!maybePayload.isAbsent()) {
          storeIncomingPayload(maybePayload.get());
          return START_STICKY;
        }
      }
    } catch (Exception e) {
      Logger2.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onStartCommand", e);
    }

    // Every path, including a failure, returns START_STICKY so the system restarts the service.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    try {
      // Queued behind pending work. Unless the enabled setting equals a present true, which covers
      // both absent and false, the location-request pending intent is cancelled.
      components.getExecutor().register(new Callback2() {
        @Override public void run() {
          if (!components.getSettings().observeServiceEnabled().equals(new Present<>(true))) requestLocation();
        }
      });

      super.onDestroy();
    } catch (Exception e) {
      Logger2.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onDestroy", e);
    }
  }

  /**
   * Applies the settings carried by the init intent.
   * @param intent the service start intent
   */
  private void applyInitSettings(final Intent intent) {
    // All settings are read and written inside one executor callback. reset records whether the
    // service state must be refreshed at the end.
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        boolean reset = false;

        final Settings2 settings = components.getSettings();

        // Enable-on-first-run applies only when the enabled setting has never been stored, so a
        // later explicit disable is kept.
        if (settings.observeServiceEnabled().isAbsent() && intent.getBooleanExtra("enable_on_first_run", false)) settings.setServiceEnabled(true);
        if (intent.hasExtra("small_icon")) settings.setSmallIcon(intent.getIntExtra("small_icon", 0));
        if (intent.hasExtra("accent_color")) settings.setAccentColor(intent.getIntExtra("accent_color", 0));

        if (intent.hasExtra("cooldown_period")) {
          // Shortening the cooldown forces a refresh: stored 600 with new 300 sets reset, while
          // stored 300 with new 600 does not.
          if (!settings.observeCooldownPeriod().isAbsent() && settings.observeCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0)) reset = true;
          settings.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
        }

        if (intent.hasExtra("public_token")) {
          final Optional<String> oldtoken = settings.observePublicKey();
          final String token = intent.getStringExtra("public_token");
          // A changed token on an install that already had one wipes the stores through
          // resetAndReload, which refreshes by itself, so reset is cleared even if the cooldown
          // had set it. A first token only sets reset.
          if (oldtoken.isAbsent() || !oldtoken.get().equals(token)) {
            if (!oldtoken.isAbsent()) {
              resetAndReload();
              reset = false;
            } else {
              reset = true;
            }
            settings.setPublicKey(token);

            Optional<TokenRefreshListener> maybeRegistrar = components.getTokenRegistrar();
            // The push registration is renewed with the new token when a registrar is available.
            if (!maybeRegistrar.isAbsent()) maybeRegistrar.get().refreshToken(token);
          }
        }

        if (intent.hasExtra("advertiser_id")) {
          final Optional<String> oldAdvertiserId = settings.observeAdvertiserId();
          final String advertiserId = intent.getStringExtra("advertiser_id");
          if (oldAdvertiserId.isAbsent() || !oldAdvertiserId.get().equals(advertiserId)) {
            settings.setAdvertiserId(advertiserId);
          }
        }

        if (intent.hasExtra("advertiser_opt_out")) {
          final Optional<Boolean> oldAdvertiserOptOut = settings.observeAdvertiserOptOut();
          final boolean advertiserOptOut = intent.getBooleanExtra("advertiser_opt_out", false);
          if (oldAdvertiserOptOut.isAbsent() || !oldAdvertiserOptOut.get().equals(advertiserOptOut)) {
            settings.setAdvertiserOptOut(advertiserOptOut);
          }
        }

        if (intent.hasExtra("property")) {
          final Map<String, String> props = settings.getCustomProperties();
          // The extra is read as a pair, with the key at index 0 and the value at index 1.
          final String[] property = intent.getStringArrayExtra("property");
          final String key = property[0];
          final String value = property[1];
          // A new or changed property invalidates what was loaded: the beacon notification version
          // is reset, the trigger store is reloaded and a forced notification update is flagged.
          if (!props.containsKey(key) || !value.equals(props.get(key))) {
            settings.setProperty(key, value);
            settings.resetBeaconNotificationVersion();
            clearLoadedNotifications();
            settings.setNotificationsForceUpdate(true);
            reset = true;
          }
        }

        // refreshServiceState registers another callback rather than refreshing inline.
        if (reset) {
          refreshServiceState();
        }
      }
    });
  }

  private void handleNotificationClick(final FilterableNotification notification, final PendingIntent pendingIntent, final boolean landingPage, final boolean applink) {
    // Fails early when the intent carries no notification
    notification.getId();
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getNotificationManager().showNotification(notification, pendingIntent, landingPage, applink);
      }
    });
  }

  private void storeIncomingPayload(final PushEvent payload) {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        // An update is requested only when handleEvent reports that the payload changed the
        // trigger store.
        if (components.getTriggerStore().handleEvent(payload)) components.getChangeNotifier().requestUpdate();
      }
    });
  }

  private void replyStatus(final String replyToClass) {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        // The reply carries the trigger store's token under the status extra.
        String status = components.getTriggerStore().getToken();
        Intent reply = new Intent(IntentNames.qualify(context, "plot.internal.get_status_response"));
        // The broadcast is explicit, addressed to the class named by the caller within this
        // package.
        reply.setComponent(new ComponentName(context, replyToClass));
        reply.putExtra("status", status);
        context.sendBroadcast(reply);
      }
    });
  }

  private void sendListBroadcast(ArrayList<? extends Parcelable> data, String broadcastAction) {
    final Intent sendIntent = new Intent(IntentNames.qualify(context, broadcastAction));
    // setPackage limits delivery to receivers in this app, and the list goes under the value
    // extra.
    sendIntent.setPackage(context.getPackageName());
    sendIntent.putParcelableArrayListExtra("value", data);
    context.sendBroadcast(sendIntent);
  }

  /*
    Core functionality of service
   */

  private void updateNotifications(final List<FilterableNotification> shown, final List<FilterableNotification> hidden) {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getNotificationManager().updateNotifications(shown, hidden);
      }
    });
  }

  private void clearLoadedNotifications() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        Logger2.log(context, "Plot/PlotBackgroundService", "Removing all loaded notifications because a segmentation property has changed.");
        components.getTriggerStore().reload();
      }
    });
  }

  /**
   * Nothing is reset at once: a trigger-store listener is registered, and only when it fires are
   * the trigger store and notification manager reset and the state refreshed.
   */
  private void resetAndReload() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final TriggerStore triggerStore = components.getTriggerStore();
        triggerStore.addListener(new TriggerStore.BooleanCallback() {
          @Override public void onChanged(boolean value) {
            triggerStore.reset();
            components.getNotificationManager().reset();
            refreshServiceState();
          }
        });
      }
    });
  }

  private void cancelAlarm(final String action) {
    final AlarmScheduler alarmScheduler = components.getAlarmScheduler();
    // The pending intent is rebuilt with the same request code, action and component as the
    // scheduled one so that they match. Both the alarm and the pending intent are then cancelled.
    final PendingIntent pending = alarmScheduler.createPendingIntent(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    if (pending != null) {
      alarmScheduler.cancelAlarm(pending);
      pending.cancel();
    }
  }

  private void replyNotifications() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final ArrayList<FilterableNotification> notifications = components.getTriggerStore().getNotifications();
        sendListBroadcast(notifications, "plot.internal.list_notifications_response");
      }
    });
  }

  private void replyGeotriggers() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final ArrayList<Geotrigger> geotriggers = components.getTriggerStore().getGeotriggers();
        sendListBroadcast(geotriggers, "plot.internal.list_notifications_geotriggers");
      }
    });
  }

  private void markGeotriggersHandled(final List<Geotrigger> handled, final List<Geotrigger> all) {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getNotificationManager().updateGeotriggers(handled, all);
      }
    });
  }

  private void replySentNotifications() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final ArrayList<SentNotification> notifications = components.getSentStore().getSentNotifications();
        sendListBroadcast(notifications, "plot.internal.list_sent_notifications_response");
      }
    });
  }

  private void replySentGeotriggers() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final ArrayList<SentGeotrigger> sentGeotriggers = components.getSentStore().getSentGeotriggers();
        sendListBroadcast(sentGeotriggers, "plot.internal.list_sent_geotriggers_response");
      }
    });
  }

  private void clearSentNotifications() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getSentStore().clearNotifications();
      }
    });
  }

  private void clearSentGeotriggers() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getSentStore().clearGeotriggers();
      }
    });
  }

  /*
    GCM
   */

  private static Optional<PushEvent> parseGcmPayload(String data) {
    // Only JSON syntax errors become absent; an empty string from decompressPayload ends here as
    // absent, while exceptions from PayloadDecoder propagate to onStartCommand.
    try {
      final JSONObject json = new JSONObject(data);
      return new Present<>(PayloadDecoder.decode(json));
    } catch (JSONException e) {
      return Optionals.absent();
    }
  }

  private static String decompressPayload(String packed) throws IOException {
    // Flag 0 is Base64.DEFAULT. Four or fewer decoded bytes count as no payload and yield an empty
    // string, which parseGcmPayload turns into absent.
    byte[] gzip = Base64.decode(packed, 0);

    return gzip.length > 4 ? unzip(gzip) : "";
  }

  private static String unzip(byte[] in) throws IOException {
    final GZIPInputStream inflater = new GZIPInputStream(new ByteArrayInputStream(in));
    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    int c = 0;
    // Reads one byte at a time until the stream returns -1, so the whole inflated payload is
    // buffered before it is decoded as UTF-8.
    while (c != -1) {
      c = inflater.read();
      if (c != -1) output.write(c);
    }

    inflater.close();
    output.close();

    return new String(output.toByteArray(), "UTF-8");
  }

  private void refreshGcm() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final Optional<String> token = components.getSettings().observePublicKey();
        Optional<TokenRefreshListener> maybeRegistrar = components.getTokenRegistrar();
        // Re-registers only when both a stored public key and a registrar exist; otherwise the
        // refresh is dropped.
        if (!token.isAbsent() && !maybeRegistrar.isAbsent()) {
          maybeRegistrar.get().refreshToken(token.get());
        }
      }
    });
  }

  /*
    Service State
   */

  private void requestLocation() {
    // Cancels the location-request alarm together with its pending intent.
    cancelAlarm(IntentNames.qualify(context, "plot.internal.location_request"));
  }

  private void disableService() {
    // Runs before the queued work and replaces any location-request pending intent through
    // FLAG_CANCEL_CURRENT.
    scheduleLocationAlarm();

    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        // The disable event is logged only on a change from enabled; an absent setting counts as
        // disabled.
        if (components.getSettings().observeServiceEnabled().orElse(false)) {
          final Date now = components.getClock().getDate();
          components.getEventLog().addEvent(components.getDeviceIdProvider().getLabel(), "disable_service", now);
        }

        Logger2.log(context, "Plot/PlotBackgroundService", "Disabling Plot plugin.");
        components.getSettings().setServiceEnabled(false);

        final TriggerStore triggerStore = components.getTriggerStore();
        // finishDisable waits for the trigger store's listener to fire.
        triggerStore.addListener(new TriggerStore.BooleanCallback() {
          @Override public void onChanged(boolean value) {
            finishDisable();
          }
        });
      }
    });
  }

  private void enableService() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        // The event is logged only when moving to enabled from not enabled, absent included.
        if (!components.getSettings().observeServiceEnabled().orElse(false)) {
          final Date now = components.getClock().getDate();
          components.getEventLog().addEvent(components.getDeviceIdProvider().getLabel(), "enable_service", now);
        }

        Logger2.log(context, "Plot/PlotBackgroundService", "Enabling Plot plugin.");
        components.getSettings().setServiceEnabled(true);
      }
    });
  }

  private boolean isLocationAlarmScheduled() {
    final AlarmScheduler alarmScheduler = components.getAlarmScheduler();
    final String action = IntentNames.qualify(context, "plot.internal.location_request");
    final Intent serviceIntent = new Intent(action, null, context, PlotBackgroundService.class);

    // FLAG_NO_CREATE looks up the existing pending intent without creating one, and a non-null
    // result is read as the alarm being scheduled.
    PendingIntent pending = alarmScheduler.createPendingIntent(0, serviceIntent, PendingIntent.FLAG_NO_CREATE);

    return pending != null;
  }

  private void scheduleLocationAlarm() {
    final AlarmScheduler alarmScheduler = components.getAlarmScheduler();
    final String intentName = IntentNames.qualify(context, "plot.internal.location_request");
    final Intent locationRequestIntent = new Intent(intentName, null, context, PlotBackgroundService.class);
    alarmScheduler.createPendingIntent(0, locationRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private void refreshServiceState() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        final Settings2 settings = components.getSettings();

        // Region monitoring is refreshed whether or not the service is enabled.
        components.getRegionMonitor().refresh();

        if (settings.observeServiceEnabled().orElse(false)) {
          // When enabled, the location update gets stopCallback, so the stop follows once it
          // reports a change. When disabled, the stop is scheduled at once.
          components.getChangeNotifier().requestLocationUpdate(stopCallback, false);
        } else {
          scheduleStop();
        }
      }
    });
  }

  private void finishDisable() {
    // The alarm is cancelled immediately, before the lifecycle cancel is queued.
    requestLocation();
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        components.getLifecycle().cancel();
        scheduleStop();
      }
    });
  }

  private void onWatchdog() {
    components.getExecutor().register(new Callback2() {
      @Override public void run() {
        if (components.getSettings().observeServiceEnabled().orElse(false)) {
          // The watchdog checks location updates only while the service is enabled, again ending
          // through stopCallback.
          components.getLifecycle().checkLocationUpdates(stopCallback);
        }
      }
    });
  }

  private void scheduleStop() {
    synchronized (lock) {
      // Cancelling the earlier task debounces: calls at 0 ms and 300 ms lead to a single check at
      // about 800 ms.
      if (stopTask != null) stopTask.cancel();

      // Stops the service after 500 ms unless the task is cancelled before then
      stopTask = new TimerTask() {
        @Override public void run() {
          // The service stops only when the executor has nothing registered; if work remains it
          // keeps running until a later scheduleStop.
          if (!components.getExecutor().isRegistered()) {
            stopSelf();
          }

          synchronized (lock) {
            // Only the current task tears down the timer, so a task replaced after it started
            // leaves its successor's timer alone; the next scheduleStop creates a new Timer.
            if (stopTask == this) {
              stopTimer.cancel();
              stopTimer = null;
              stopTask = null;
            }
          }
        }
      };

      if (stopTimer == null) stopTimer = new Timer();
      stopTimer.schedule(stopTask, 500);
    }
  }

  /*
    Binding
   */

  @Override public IBinder onBind(Intent intent) {
    // Only the show-notifications action gets the binder, and any other bind returns null.
    if ("com.calravik.retail.android.plot.ShowNotifications".equals(intent.getAction())) return binder;
    else return null;
  }
}
