/*
 * Implements PlotService by turning each call into an intent, with a qualified action and extras,
 * that starts PlotBackgroundService. Configuration changes reuse one init_service intent and
 * differ only in their extras. List queries go through ResultCaptureReceiver and block until the
 * service broadcasts a response or a timeout expires. The controller also keeps a local running
 * flag, set by start, stop and configure, so isEnabled() can answer without waiting for the
 * service. Debug logs are offered through an email intent with a content URI.
 */
package com.calravik.retail.android.internal.service2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.service.CacheDirectory;
import com.calravik.retail.android.internal.service.ConsentStore;
import com.calravik.retail.android.internal.service.resources.ResourceLookup;
import com.calravik.retail.android.internal.util.DebugLogSupport;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PlotServiceController implements PlotService {
    private final Context context;
    /**
     * Holds the stored consent flag and a timestamp. setLocationInterval writes that timestamp and
     * getLastLocationTime reads it back.
     */
    private final ConsentStore locationSettings;
    /**
     * Supplies the file that sendDebugLog attaches.
     */
    private final CacheDirectory logProvider;

    // Running state last set by this controller; when empty the stored consent is used instead.
    private Optional<Boolean> running = Optionals.empty();

    public PlotServiceController(
        ConsentStore locationSettings, CacheDirectory logProvider, Context context
    ) {
        // All three dependencies are required; any null fails construction with
        // IllegalArgumentException.
        if (locationSettings == null || logProvider == null || context == null) {
            throw new IllegalArgumentException();
        }

        this.locationSettings = locationSettings;
        this.logProvider = logProvider;
        this.context = context;
    }

    /**
     * Sends the request action to the service and blocks until a list arrives on the response
     * action or the capture times out. Any exception is logged and becomes an empty list,
     * including the IllegalStateException thrown when this runs on the main thread. The cast is
     * unchecked, so the element type is whatever the service put in the "value" extra.
     */
    @SuppressWarnings("unchecked")
    private <T> Collection<T> loadList(
        final String name, final String request, final String response
    ) {
        try {

            final String requestAction = IntentNames.qualify(context, request);

            Intent requestIntent = createServiceIntent();
            // Replaces the init_service action set by createServiceIntent and keeps the component
            // target.
            requestIntent.setAction(requestAction);

            String responseAction = IntentNames.qualify(context, response);

            ResultCaptureReceiver resultReceiver = new ResultCaptureReceiver(context, responseAction, requestIntent);
            return Collections.unmodifiableList((List<T>) resultReceiver.capture());

        } catch (Exception e) {
            Logger2.error(context, "Plot/BasicPlotService", "Failed to retrieve " + name, e);
            return Collections.emptyList();
        }
    }

    private void sendLogByEmail(File file) {
        try {
            String authority = DebugLogSupport.getProviderAuthority(context);
            // The content URI is the provider authority followed by a gzip path segment and the
            // name of the given file.
            Uri uri = Uri.parse("content://" + authority + "/gzip/" + file.getName());

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", ""));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug log PlotPlugin");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nExample Labs");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Needed because the context is not required to be an Activity.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Found no application to send mail with.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Default intent for configuration calls, whose extras carry the actual change. Callers that
     * need another request replace the action.
     */
    private Intent createServiceIntent() {
        String serviceAction = IntentNames.qualify(context, "plot.internal.init_service");
        return new Intent(serviceAction, null, context, PlotBackgroundService.class);
    }

    @Override
    public final void stop() {
        String serviceAction = IntentNames.qualify(context, "plot.internal.stop_service");

        Intent intent = new Intent(serviceAction, null, context, PlotBackgroundService.class);
        context.startService(intent);
        // Recorded right after sending, so isEnabled() reports false without waiting for the
        // service.
        running = new Present<Boolean>(false);
    }

    @Override
    public final void setCooldownPeriod(int seconds) {
        Intent initIntent = createServiceIntent();
        initIntent.putExtra("cooldown_period", seconds);

        context.startService(initIntent);
    }

    @Override
    public final void setLocationInterval(long time) {
        // Written straight to the store; no intent is sent to the service.
        locationSettings.setConsentTime(time);
    }

    @Override
    public final void configure(PlotConfiguration conf) {
        Intent initIntent = createServiceIntent();

        // A null configuration still sends the bare init intent.
        if (conf != null) {
            if (conf.getPublicToken() != null) {
                initIntent.putExtra("public_token", conf.getPublicToken());
            }
            initIntent.putExtra("enable_on_first_run", conf.getEnableOnFirstRun());
            initIntent.putExtra("cooldown_period", conf.getCooldownPeriod());

            // enableOnFirstRun sets the running flag only when no consent is stored; otherwise the
            // flag is left as it was.
            if (locationSettings.observeConsent().isEmpty()) {
                running = new Present<Boolean>(conf.getEnableOnFirstRun());
            }
        }

        context.startService(initIntent);
    }

    @Override
    public final void setPublicToken(String publicToken) {
        // A null token sends nothing.
        if (publicToken == null) {
            return;
        }

        Intent initIntent = createServiceIntent();
        initIntent.putExtra("public_token", publicToken);

        context.startService(initIntent);
    }

    @Override
    public final void setSegmentationProperty(String property, String value) {
        if (property == null || value == null) {
            Logger2.info(context, "Plot", "Segmentation property and/or value is set to null");
        } else {
            // Property and value travel together as a two-element array under a single "property"
            // extra.
            final String[] params = new String[]{property, value};

            Intent initIntent = createServiceIntent();
            initIntent.putExtra("property", params);

            context.startService(initIntent);
        }
    }

    @Override
    public final void setAdvertisingId(String advertisingId, boolean disableAdvertisingId) {
        // A null id is logged and nothing is sent, so the opt-out flag is dropped as well.
        if (advertisingId == null) {
            Logger2.info(context, "Plot", "Advertising id cannot be null");
            return;
        }

        Intent initIntent = createServiceIntent();
        initIntent.putExtra("advertiser_id", advertisingId);
        initIntent.putExtra("advertiser_opt_out", disableAdvertisingId);

        context.startService(initIntent);
    }

    @Override
    public final void start() {
        String serviceAction = IntentNames.qualify(context, "plot.internal.start_service");

        Intent initIntent = new Intent(serviceAction, null, context, PlotBackgroundService.class);
        context.startService(initIntent);
        running = new Present<Boolean>(true);
    }

    @Override
    public final void setSmallIcon(String name) {
        int icon = 0; // 0 when no name is given
        if (name != null) {
            icon = ResourceLookup.resolveIcon(context, name);
        }

        Intent initIntent = createServiceIntent();
        initIntent.putExtra("small_icon", icon);

        context.startService(initIntent);
    }

    @Override
    public final void setAccentColor(String colorName) {
        int color = 0; // 0 when no name is given
        if (colorName != null) {
            color = ResourceLookup.resolveColor(context, colorName);
        }

        Intent initIntent = createServiceIntent();
        initIntent.putExtra("accent_color", color);

        context.startService(initIntent);
    }

    @Override
    public final boolean isEnabled() {
        // Precedence: first the last value set by this controller, then the stored consent, then
        // false. For example, after stop() this returns false even if the stored consent is true.
        return running.getOrElse(
            locationSettings.observeConsent().getOrElse(false)
        );
    }

    @Override
    public final void sendDebugLog() {
        // The checks run in order, and the first one that fails shows its toast and ends the call.
        if (!DebugLogSupport.isDebugEnabled(context)) {
            Toast.makeText(context, "This feature is only available when debug set on the PlotBackgroundService.", Toast.LENGTH_LONG).show();
        } else if (!DebugLogSupport.hasProvider(context)) {
            String authority = DebugLogSupport.getProviderAuthority(context);
            Toast.makeText(context, "Missing provider:" + authority, Toast.LENGTH_LONG).show();
        } else {
            File cacheDir = logProvider.getCacheDir();

            // A null cache directory shows a toast instead of starting the email intent.
            if (cacheDir != null) {
                sendLogByEmail(cacheDir);
            } else {
                Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The four list getters all block through loadList and return an unmodifiable list, or an
     * empty one on failure or timeout, so they only return data when called off the main thread.
     */
    @Override
    public final Collection<NotificationTrigger> getLoadedNotifications() {
        return loadList(
            "loaded notifications",
            "plot.internal.list_notifications",
            "plot.internal.list_notifications_response"
        );
    }

    @Override
    public final Collection<Geotrigger> getLoadedGeotriggers() {

        return loadList(
            "loaded geotriggers",
            "plot.internal.list_geotriggers",
            "plot.internal.list_notifications_geotriggers"
        );
    }

    @Override
    public final Collection<SentGeotrigger> getSentGeotriggers() {
        return loadList(
            "sent geotriggers",
            "plot.internal.list_sent_geotriggers",
            "plot.internal.list_sent_geotriggers_response"
        );
    }

    @Override
    public final Collection<SentNotification> getSentNotifications() {
        return loadList(
            "sent notifications",
            "plot.internal.list_sent_notifications",
            "plot.internal.list_sent_notifications_response"
        );
    }

    @Override
    public final void clearSentGeotriggers() {
        // Clear requests reuse the service intent with a replaced action, and no response is
        // awaited.
        Intent serviceIntent = createServiceIntent();
        serviceIntent.setAction(IntentNames.qualify(context, "plot.internal.clear_sent_geotriggers"));
        context.startService(serviceIntent);
    }

    @Override
    public final void clearSentNotifications() {
        Intent serviceIntent = createServiceIntent();
        serviceIntent.setAction(IntentNames.qualify(context, "plot.internal.clear_sent_notifications"));
        context.startService(serviceIntent);
    }

    @Override
    public final Optional<Long> getLastLocationTime() {
        return locationSettings.observeConsentTime();
    }

    @Override
    public final void forceLocationUpdate() {
        // Failures while building or sending the request are logged, not thrown.
        try {
            final String request = IntentNames.qualify(context, "plot.internal.location_request");

            Intent serviceIntent = createServiceIntent();
            serviceIntent.setAction(request);
            context.startService(serviceIntent);
        } catch (Exception e) {
            Logger2.error(context, "Plot/BasicPlotService", "Failed to force location update", e);
        }
    }
}
