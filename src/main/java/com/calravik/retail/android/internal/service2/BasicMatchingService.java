/*
 * Turns a location fix plus beacon sightings into notifications and geotriggers. handleTrigger
 * finds geofences in range and sighted beacons, sorts them by silent flag and cooldown, merges
 * them with entries recalled from the match history, drops filtered matches and app-cooldown
 * cases, then dispatches notifications before geotriggers. Each match is either shown or handled
 * at once, or queued to an app-supplied filter or handler service whose verdict comes back through
 * updateNotifications or updateGeotriggers. State lives in the injected stores: match history,
 * per-group cooldown timestamps, the last match timestamp and sent records. showNotification
 * handles a user opening a notification.
 */
package com.calravik.retail.android.internal.service2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.BeaconStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.DatabaseStore;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.Labeled;
import com.calravik.retail.android.internal.service.NotificationDisplayer;
import com.calravik.retail.android.internal.service.NotificationStore;
import com.calravik.retail.android.internal.service.PlaceStore;
import com.calravik.retail.android.internal.service.SendLog;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.service.TimestampStore;
import com.calravik.retail.android.internal.service.launcher.ActionLauncher;
import com.calravik.retail.android.internal.service.launcher.UriLauncher;
import com.calravik.retail.android.internal.service.beacon.BeaconIdentifier;
import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.b.SegmentationResponse;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.NotificationOpener;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * All mutable state is kept in the injected stores; the class itself holds only final references.
 */
public final class BasicMatchingService implements NotificationHandler {
    private final PlaceStore sessionProvider;
    private final BeaconStore beaconStore;
    /**
     * Match history, queried by keys, tags, names and ids and pruned as matches are sent or
     * handled.
     */
    private final DatabaseStore matchHistory;
    private final SendLog viewTracker;
    private final NotificationStore sentNotificationStore;
    private final UriLauncher uriLauncher;
    private final ActionLauncher actionLauncher;
    private final EventStore analytics;
    private final Labeled sessionStore;
    private final Clock clock;
    private final Context context;
    private final NotificationDisplayer notificationDisplayer;
    private final Settings2 preferences;
    private final AppInfo2 classResolver;
    /**
     * Last-sent timestamps keyed by cooldown group name, written on every send or handle and read
     * by geofenceStore.
     */
    private final TimestampStore cooldownStore;
    private final NotificationFactory notificationFactory;
    private final GeotriggerFactory geotriggerFactory;
    /**
     * Accuracy above which, if the accuracy is also more than twice a geofence's range, no
     * distance is computed; see isWithinRange.
     */
    private final float maxLocationAccuracy = 200;

    /**
     * Only stores the collaborators; the context is used for logging as well as for starting
     * services and sending broadcasts.
     */
    public BasicMatchingService(Labeled sessionStore,
                                PlaceStore sessionProvider,
                                BeaconStore beaconStore,
                                DatabaseStore matchHistory,
                                SendLog viewTracker,
                                NotificationStore sentNotificationStore,
                                UriLauncher uriLauncher,
                                ActionLauncher actionLauncher,
                                NotificationDisplayer notificationDisplayer,
                                Clock clock,
                                Settings2 preferences,
                                EventStore analytics,
                                AppInfo2 classResolver,
                                TimestampStore cooldownStore,
                                NotificationFactory notificationFactory,
                                GeotriggerFactory geotriggerFactory,
                                Context context) {
        this.sessionProvider = sessionProvider;
        this.beaconStore = beaconStore;
        this.matchHistory = matchHistory;
        this.viewTracker = viewTracker;
        this.sentNotificationStore = sentNotificationStore;
        this.uriLauncher = uriLauncher;
        this.actionLauncher = actionLauncher;
        this.analytics = analytics;
        this.sessionStore = sessionStore;
        this.clock = clock;
        this.context = context;
        this.notificationDisplayer = notificationDisplayer;
        this.preferences = preferences;
        this.classResolver = classResolver;
        this.cooldownStore = cooldownStore;
        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;
    }

    /**
     * Works on silent responses only: current silent matches are struck from the history keys, and
     * leftover keys naming silent geofences or beacons decide what is returned.
     */
    private List<SegmentationResponse> collectMatches(Set<Geofence2> geofences, Set<Beacon> beacons, Set<? extends SegmentationResponse> matchResponses, LocationWithAccuracy location) {
        // Starts from every history key; keys whose silent response matches right now are removed
        // from the leftovers below.
        Set<String> remainingMatches = new HashSet<String>(matchHistory.getKeys());
        Set<String> toSend = new HashSet<String>();

        for (SegmentationResponse m : matchResponses) {
            remainingMatches.remove(m.getName());
            toSend.add(m.getName());
        }

        List<SegmentationResponse> matches = new ArrayList<SegmentationResponse>();
        for (String match : remainingMatches) {
            for (Geofence2 g : geofences) {
                // Only silent geofences are considered, and the exit-widened range decides between
                // deleting the key and returning the geofence.
                if (g.getName().equals(match) && g.isSilent()) {
                    if (isWithinRange(g, location, true))
                        toSend.add(match);
                    else
                        matches.add(g);
                }
            }

            // A silent beacon named by a leftover key is returned without any sighting check,
            // because sighted silent beacons were already removed from the leftovers.
            for (Beacon b : beacons) {
                if (b.getName().equals(match) && b.isSilent())
                    matches.add(b);
            }
        }

        // Deletes the keys of current silent matches and of silent geofences still inside the
        // widened range.
        matchHistory.deleteKeys(toSend);

        return matches;
    }

    /**
     * Persists the cooldown-bearing responses first, then returns only those whose name appears
     * among the history's tags; with no tags the result is empty.
     */
    private Set<SegmentationResponse> filterPending(Set<SegmentationResponse> matches) {
        matchHistory.saveItems(matches);

        Set<String> tags = matchHistory.getTags();
        Set<SegmentationResponse> toSend = new HashSet<SegmentationResponse>();

        for (String tag : tags) {
            for (SegmentationResponse match : matches) {
                if (match.getName().equals(tag)) {
                    toSend.add(match);
                    // break keeps one response per tag; the set also removes duplicates across
                    // tags.
                    break;
                }
            }
        }

        return toSend;
    }

    /**
     * Each match is either skipped for its group cooldown, sent or handled directly, or queued for
     * the app's filter or handler service, depending on which implementations classResolver finds.
     */
    private void dispatchMatches(int appCooldown, List<SegmentationResponse> matches) {
        Optional<Class<?>> filter = classResolver.findImplementation(NotificationFilter.class);
        Optional<Class<?>> geotriggerHandler = classResolver.findImplementation(GeotriggerHandler.class);
        ArrayList<FilterableNotification> sentNotifications = new ArrayList<FilterableNotification>();
        ArrayList<Geotrigger> sentGeotriggers = new ArrayList<Geotrigger>();

        // Missing icon or color settings fall back to 0 and are passed to every notification
        // created.
        int smallIcon = preferences.observeSmallIcon().getOrElse(0);
        int accentColor = preferences.observeAccentColor().getOrElse(0);
        boolean sentAnyNotificationOrGeotrigger = false;

        for (SegmentationResponse match : matches) {
            // With an app cooldown, only the first directly shown or handled item goes out; queued
            // items do not set the flag, so several can be queued before the loop stops.
            if (appCooldown > 0 && sentAnyNotificationOrGeotrigger) {
                Logger2.log(context, "Plot/BasicMatchingService", "Not sending other notifications or geotriggers, because of app level cooldown.");
                break;
            }

            // geofenceStore returns true when any of the match's cooldown groups is still cooling
            // down.
            if (!geofenceStore(match)) {
                String session = sessionStore.getLabel();

                if (match.isRepeatable()) {
                    Geotrigger item = geotriggerFactory.create(match, session);
                    // Sent is recorded even when the handler service takes the geotrigger;
                    // history, cooldowns and the handled event wait until updateGeotriggers.
                    recordGeotriggerSent(item);
                    if (!geotriggerHandler.isEmpty()) {
                        // handed to the app's geotrigger handler service below
                        sentGeotriggers.add(item);
                        continue;
                    } else {
                        recordGeotriggerHandled(item, match.getConditions(), match.getTags());
                    }
                } else {
                    FilterableNotification notification = notificationFactory.create(match, session, smallIcon, accentColor);
                    // Immediate or persistent notifications bypass the filter and are shown here.
                    if (!filter.isEmpty() && !match.isImmediateOrPersistent()) {
                        // handed to the app's notification filter service below
                        sentNotifications.add(notification);
                        continue;
                    } else {
                        recordNotificationSent(notification, match.getConditions(), match.getTags(), match.isImmediate(), match.isPersistent());
                    }
                }

                // Set only for items sent or handled directly, never for queued ones.
                sentAnyNotificationOrGeotrigger = true;
            } else {
                String type = match.isRepeatable() ? "geotrigger" : "notification";
                Logger2.log(context, "Plot/BasicMatchingService", "Not sending %s %s, because of cooldown period.", type, match.getName());
            }
        }

        // Queued lists are dropped entirely when an app cooldown is set and something was already
        // sent directly: with cooldown 60 and an immediate notification shown first, the filter
        // service never starts.
        if (!sentNotifications.isEmpty() && !(appCooldown > 0 && sentAnyNotificationOrGeotrigger)) {
            startFilterService(sentNotifications, filter.get());
        }

        if (!sentGeotriggers.isEmpty() && !(appCooldown > 0 && sentAnyNotificationOrGeotrigger)) {
            startGeotriggerService(sentGeotriggers, geotriggerHandler.get());
        }
    }

    private void launchUriAction(FilterableNotification notification) {
        uriLauncher.launch(Uri.parse(notification.getData()));
    }

    /**
     * One send time serves the analytics event, the last match timestamp, the sent record and
     * every cooldown group, so they agree. The two boolean flags receive isImmediate and
     * isPersistent from callers and only go to the displayer.
     */
    private void recordNotificationSent(FilterableNotification notification, List<CooldownGroup> cooldownNames, List<String> placeNames, boolean silentNotification, boolean filterResponseSilentNotification) {
        Date sendTime = clock.getDate();

        Map<String, String> values = new HashMap<String, String>(2);
        values.put("notification_id", notification.getId());
        values.put("match_id", notification.getMatchId());
        analytics.addEventWithParams(sessionStore.getLabel(), "notification_sent", sendTime, values);

        // History entries for exit-triggered notifications are kept; others are removed by id.
        if (!"exit".equals(notification.getTrigger()))
            matchHistory.deleteEntry(notification.getId());

        displayNotification(notification, silentNotification, filterResponseSilentNotification);

        // Removes the history entries named in the list that callers fill from getTags.
        matchHistory.deleteEntries(placeNames);

        long unixTime = sendTime.getTime();
        preferences.setLastMatchTimestamp(unixTime);
        sentNotificationStore.recordNotification(notification, unixTime);

        for (CooldownGroup cooldownName : cooldownNames) {
            cooldownStore.setTimestamp(cooldownName.getGroupName(), unixTime);
        }

        // Broadcast happens only if the store yields a record for the match id just recorded.
        Optional<SentNotification> sentNotification = sentNotificationStore.getSentNotification(notification.getMatchId());
        if (!sentNotification.isEmpty())
            broadcastSentNotification(sentNotification.get(), false);
    }

    private void displayNotification(FilterableNotification notification, boolean silentNotification, boolean filterResponseSilentNotification) {
        Logger2.log(context, "Plot/BasicMatchingService", "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());
        notificationDisplayer.handleNotification(notification, silentNotification, filterResponseSilentNotification);
    }

    /**
     * Logs the analytics event and stores the geotrigger with its send time; it changes no
     * history, cooldown or last match timestamp.
     */
    private void recordGeotriggerSent(Geotrigger geotrigger) {
        Logger2.log(context, "Plot/BasicMatchingService", "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Date sendTime = clock.getDate();

        Map<String, String> values = new HashMap<String, String>(2);
        values.put("geotrigger_id", geotrigger.getId());
        values.put("match_id", geotrigger.getMatchId());
        analytics.addEventWithParams(sessionStore.getLabel(), "geotrigger_sent", sendTime, values);

        long unixTime = sendTime.getTime();

        sentNotificationStore.recordGeotrigger(geotrigger, unixTime);
    }

    /**
     * Same history and cooldown bookkeeping as a sent notification, but the existing sent record's
     * time is updated rather than a new record created.
     */
    private void recordGeotriggerHandled(Geotrigger geotrigger, List<CooldownGroup> cooldownNames, List<String> placeNames) {
        Logger2.log(context, "Plot/BasicMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Map<String, String> values = new HashMap<String, String>(2);
        values.put("geotrigger_id", geotrigger.getId());
        values.put("match_id", geotrigger.getMatchId());
        analytics.addEventWithParams(sessionStore.getLabel(), "geotrigger_handled", clock.getDate(), values);

        if (!"exit".equals(geotrigger.getTrigger()))
            matchHistory.deleteEntry(geotrigger.getId());

        matchHistory.deleteEntries(placeNames);

        // Reads the clock again, so this time can differ slightly from the analytics event's.
        long unixTime = clock.getDate().getTime();
        preferences.setLastMatchTimestamp(unixTime);
        sentNotificationStore.updateSentTime(geotrigger.getMatchId(), unixTime);

        for (CooldownGroup cooldownName : cooldownNames) {
            cooldownStore.setTimestamp(cooldownName.getGroupName(), unixTime);
        }
    }

    /**
     * The Boolean is unboxed when choosing the intent name, so null cannot be passed; the
     * broadcast is limited to the app's own package.
     */
    private void broadcastSentNotification(SentNotification notification, Boolean opened) {
        String intentName = opened ? "plot.OpenedNotification" : "plot.SentNotification";
        String action = IntentNames.getAction(context, intentName);
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", notification);

        context.sendBroadcast(intent);
    }

    /**
     * Silent is tested first, so a silent match with a cooldown goes to the silent set; a cooldown
     * of zero or below counts as normal. In handleTrigger the three sets are currentMatches, the
     * silent set and the cooldown set, in that order.
     */
    private static void categorizeMatch(SegmentationResponse match, Set<SegmentationResponse> normalMatches, Set<SegmentationResponse> macrotriggers, Set<SegmentationResponse> geotriggers1) {
        if(match.isSilent())
            macrotriggers.add(match);
        else if(match.getCooldown() > 0)
            geotriggers1.add(match);
        else
            normalMatches.add(match);
    }

    /**
     * Marks each queued id active in both place and beacon stores, since the id may refer to
     * either, before the filter service gets the list; updateNotifications later deactivates
     * rejected ones.
     */
    private void startFilterService(ArrayList<FilterableNotification> sentNotifications, Class<?> filterServiceClass) {
        Intent intent = new Intent(context, filterServiceClass);
        intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

        for (FilterableNotification notification : sentNotifications) {
            sessionProvider.setPlaceActive(notification.getId(), true);
            beaconStore.setBeaconActive(notification.getId(), true);
        }

        intent.putParcelableArrayListExtra("notifications", sentNotifications);
        context.startService(intent);
    }

    /**
     * Matches when the beacon's major equals a sighting's major and its minor is absent or equal:
     * major 5 with no minor matches sightings 5/1 and 5/9, while major 5 minor 2 matches only 5/2.
     * An empty sighting list never matches.
     */
    private static boolean matchesBeaconSighting(Beacon b, List<BeaconIdentifier> sightings) {
        for (BeaconIdentifier sighting : sightings) {
            int id0 = sighting.getMajor();
            int id1 = sighting.getMinor();

            if (b.getMajorId() == id0 && (
                    b.getMinorId().isEmpty() ||
                            b.getMinorId().get() == id1)
                    ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: accuracy 300 and range 100 gives 300>200 and 300>200, so the flag is returned
     * unchanged; accuracy 300 and range 200 fails 300>400, so the distance is computed.
     */
    private boolean isWithinRange(Geofence2 geofence, LocationWithAccuracy currentLocation, boolean exitNotitication) {
        if (currentLocation.getAccuracy() > maxLocationAccuracy && currentLocation.getAccuracy() > geofence.getPriority() * 2) {
            Logger2.log(context, "Plot/BasicMatchingService", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
                    geofence.getName(), currentLocation.getAccuracy(), geofence.getPriority());
            // For an exit check a too-coarse fix counts as still in range, for an entry check as
            // out of range.
            return exitNotitication;
        }

        double distance = GeoUtils.distance(geofence.getLocation().getLatitude(), geofence.getLocation().getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());

        int matchRange = geofence.getPriority();
        // Exit checks widen the range by the accuracy, truncated: range 100 and accuracy 35.7 give
        // 135.
        if (exitNotitication)
            matchRange += (int) currentLocation.getAccuracy();

        if (exitNotitication)
            Logger2.log(context, "Plot/BasicMatchingService", "Distance to %s: %d (exit match range: %d)", geofence.getName(), (int) distance, matchRange);
        else
            Logger2.log(context, "Plot/BasicMatchingService", "Distance to %s: %d (match range: %d)", geofence.getName(), (int) distance, matchRange);

        // Inclusive: a distance equal to the range is in range.
        return distance <= matchRange;
    }

    /**
     * Groups with no stored timestamp are skipped, so a match with no conditions or no recorded
     * sends is never in cooldown.
     */
    private boolean geofenceStore(SegmentationResponse geofence) {
        for (CooldownGroup cooldownEntry : geofence.getConditions()) {
            Optional<Long> lastTimestamp = cooldownStore.getTimestamp(cooldownEntry.getGroupName());
            if (lastTimestamp.isEmpty())
                continue;

            Calendar cooldownUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cooldownUntil.setTimeInMillis(lastTimestamp.get());
            // Example: last send at 10:00:00 with 3600 seconds gives 11:00:00; at 10:30 this
            // returns true, at exactly 11:00 after() is false.
            cooldownUntil.add(Calendar.SECOND, cooldownEntry.getCooldownSeconds());

            Calendar now = clock.getCalendar();

            if (cooldownUntil.after(now))
                return true;
        }

        return false;
    }

    private void launchCustomAction(FilterableNotification notification) {
        actionLauncher.launch(notification.getData());
    }

    /**
     * Same active-marking as startFilterService; updateGeotriggers later deactivates rejected
     * ones.
     */
    private void startGeotriggerService(ArrayList<Geotrigger> sentGeotriggers, Class<?> geotriggerHandlerClass) {
        Intent intent = new Intent(context, geotriggerHandlerClass);
        intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

        for (Geotrigger notification : sentGeotriggers) {
            sessionProvider.setPlaceActive(notification.getId(), true);
            beaconStore.setBeaconActive(notification.getId(), true);
        }

        intent.putParcelableArrayListExtra("geotriggers", sentGeotriggers);
        context.startService(intent);
    }

    private void openNotification(FilterableNotification notification) {
        // When IntentNames reports any receiver, opening is left to the app through an in-package
        // broadcast; otherwise NotificationOpener opens it.
        if (IntentNames.countReceivers(context) > 0) {
            String action = IntentNames.getAction(context, "plot.OpenNotification");
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra("notification", notification);

            context.sendBroadcast(intent);
        } else {
            NotificationOpener.open(context, notification);
        }
    }

    @Override
    public final void reset() {
        viewTracker.clear();
        notificationDisplayer.clear();
        cooldownStore.clearTimestamps();
        preferences.resetLastMatchTimestamp();
    }

    @Override
    public final void showNotification(FilterableNotification notification, PendingIntent pendingIntent, boolean uriAction, boolean customAction) {
        // A null notification is ignored without any action.
        if (notification == null)
            return;

        Date sendTime = clock.getDate();
        // The view event, sent mark and opened broadcast follow hasSentSince's rule and may be
        // skipped, while the action below runs on every call.
        if (!viewTracker.hasSentSince(notification.getId(), sendTime)) {
            viewTracker.recordSend(notification.getId(), sendTime);

            Map<String, String> values = new HashMap<String, String>(2);
            values.put("notification_id", notification.getId());
            values.put("match_id", notification.getMatchId());
            analytics.addEventWithParams(sessionStore.getLabel(), "notification_viewed", sendTime, values);

            sentNotificationStore.markSent(notification.getMatchId(), sendTime.getTime());

            Optional<SentNotification> sentNotification = sentNotificationStore.getSentNotification(notification.getMatchId());
            if (!sentNotification.isEmpty())
                broadcastSentNotification(sentNotification.get(), true);
        }

        // Precedence: URI action, then custom action, then the default opener when no
        // PendingIntent is given, else the PendingIntent.
        if (uriAction) {
            launchUriAction(notification);
        } else if (customAction) {
            launchCustomAction(notification);
        } else if (pendingIntent == null) {
            openNotification(notification);
        } else {
            // A failed send, such as a cancelled PendingIntent, is logged rather than thrown.
            try {
                pendingIntent.send();
            } catch (Exception ex) {
                Logger2.log(context, "Plot/BasicMatchingService", "Failed to send PendingIntent.", ex);
            }
        }
    }

    @Override
    public final void handleTrigger(LocationWithAccuracy currentLocation, List<BeaconIdentifier> beaconIdentifiers) {
        // App-level cooldown, 0 when unset.
        int appCooldown = preferences.observeEffectiveCooldown().getOrElse(0);
        Logger2.log(context, "Plot/BasicMatchingService", "Found " + beaconIdentifiers.size() + " beacons");
        Logger2.log(context, "Plot/BasicMatchingService", "Checking for matches.");

        Set<Geofence2> geofences = sessionProvider.getPlaces(true);
        Set<Beacon> beacons = beaconStore.getAllBeacons();

        // Geofences whose name is among the history's names or ids are tested with the exit flag,
        // which widens their range.
        Set<String> entryNotifications = new HashSet<String>();
        entryNotifications.addAll(matchHistory.getNames());
        entryNotifications.addAll(matchHistory.getIds());

        Set<SegmentationResponse> currentMatches = new HashSet<SegmentationResponse>();
        Set<SegmentationResponse> nonDelayedResponses = new HashSet<SegmentationResponse>();
        Set<SegmentationResponse> delayedResponses = new HashSet<SegmentationResponse>();

        for (Geofence2 g : geofences) {
            if (isWithinRange(g, currentLocation, entryNotifications.contains(g.getName())))
                categorizeMatch(g, currentMatches, nonDelayedResponses, delayedResponses);
        }

        for (Beacon b : beacons) {
            if (matchesBeaconSighting(b, beaconIdentifiers))
                categorizeMatch(b, currentMatches, nonDelayedResponses, delayedResponses);
        }

        // Silent matches go through collectMatches, which returns history-based silent items
        // rather than the current ones; cooldown matches go through filterPending.
        currentMatches.addAll(collectMatches(geofences, beacons, nonDelayedResponses, currentLocation));
        currentMatches.addAll(filterPending(delayedResponses));

        // Removes whatever the history's filterItems returns for the combined set.
        currentMatches.removeAll(matchHistory.filterItems(currentMatches));

        boolean inCooldown = CooldownCheck.isCooldownActive(preferences, clock, appCooldown);

        // With matches pending and the app cooldown active, nothing is dispatched and no history
        // or cooldown is updated.
        if (!currentMatches.isEmpty() && inCooldown) {
            Logger2.log(context, "Plot/BasicMatchingService", "Not showing notifications, because of app level cooldown.");
            return;
        }

        if(!currentMatches.isEmpty()) {
            // notifications first, then geotriggers
            List<SegmentationResponse> prioritizedMatches = new ArrayList<SegmentationResponse>();
            // Non-repeatable matches go first, so under an app cooldown a notification is tried
            // before any geotrigger; order within each group follows HashSet iteration and is
            // unspecified.
            for(SegmentationResponse match : currentMatches) {
                if(!match.isRepeatable())
                    prioritizedMatches.add(match);
            }
            for(SegmentationResponse match : currentMatches) {
                if(match.isRepeatable())
                    prioritizedMatches.add(match);
            }

            dispatchMatches(appCooldown, prioritizedMatches);
        }
    }

    @Override
    public final void updateNotifications(List<FilterableNotification> acceptedNotifications, List<FilterableNotification> badLuckNotifications) {
        // Receives the filter service's verdict on queued notifications.
        int appCooldown = preferences.observeEffectiveCooldown().getOrElse(0);

        for (FilterableNotification accepted : acceptedNotifications) {
            if (notificationFactory.shouldSkip(accepted))
                continue;

            // Rechecked for every accepted notification, since each one shown updates the last
            // match timestamp.
            if (CooldownCheck.isCooldownActive(preferences, clock, appCooldown)) {
                Logger2.log(context, "Plot/BasicMatchingService", "Not showing other notifications, because of app level cooldown.");
                break;
            }

            // The id is looked up as a place first, then as a beacon; if neither exists the
            // notification is dropped silently.
            Optional<? extends SegmentationResponse> geofence = sessionProvider.getPlace(accepted.getId());
            if (geofence.isEmpty())
                geofence = beaconStore.getBeacons(accepted.getId());

            if (!geofence.isEmpty()) {
                if (!geofenceStore(geofence.get())) {
                    recordNotificationSent(accepted, geofence.get().getConditions(), geofence.get().getTags(), geofence.get().isImmediate(), geofence.get().isPersistent());
                } else {
                    Logger2.log(context, "Plot/BasicMatchingService", "Not showing notification %s, because of cooldown period.", accepted.getId());
                }
            }
        }


        // Example: app cooldown 30, accepted [A], bad luck [B] deactivates B. App cooldown 0,
        // accepted [], bad luck [B]: cooldown is true, so B stays active; only bad-luck items also
        // in the accepted list are deactivated. A negative app cooldown with nothing accepted
        // skips the loop.
        if (!acceptedNotifications.isEmpty() || appCooldown == 0) {
            for (FilterableNotification notification : badLuckNotifications) {
                boolean cooldown = appCooldown <= 0 && !acceptedNotifications.contains(notification);
                if ((!cooldown) && !notificationFactory.shouldSkip(notification)) {
                    sessionProvider.setPlaceActive(notification.getId(), false);
                    beaconStore.setBeaconActive(notification.getId(), false);
                }
            }
        }
    }

    @Override
    public final void updateGeotriggers(List<Geotrigger> acceptedGeotriggers, List<Geotrigger> badLuckGeotriggers) {
        // Unlike updateNotifications, accepted geotriggers are handled with no app-level or
        // per-group cooldown check.
        int appCooldown = preferences.observeEffectiveCooldown().getOrElse(0);

        for (Geotrigger accepted : acceptedGeotriggers) {
            if (geotriggerFactory.shouldSkip(accepted))
                continue;

            Optional<? extends SegmentationResponse> geofence = sessionProvider.getPlace(accepted.getId());
            if (geofence.isEmpty())
                geofence = beaconStore.getBeacons(accepted.getId());

            if (!geofence.isEmpty()) {
                recordGeotriggerHandled(accepted, geofence.get().getConditions(), geofence.get().getTags());
            }
        }


        // Same deactivation rules as for bad-luck notifications, with geotriggerFactory deciding
        // skips.
        if (!acceptedGeotriggers.isEmpty() || appCooldown == 0) {
            for (Geotrigger geotrigger : badLuckGeotriggers) {
                boolean cooldown = appCooldown <= 0 && !acceptedGeotriggers.contains(geotrigger);
                if ((!cooldown) && !geotriggerFactory.shouldSkip(geotrigger)) {
                    sessionProvider.setPlaceActive(geotrigger.getId(), false);
                    beaconStore.setBeaconActive(geotrigger.getId(), false);
                }
            }
        }
    }
}
