/*
 * Uploads stored events to a server through an HttpExecutor and turns the replies into caller
 * callbacks. Both upload paths convert event timestamps into ages in seconds from one Clock
 * reading. Each serialises a request object to JSON and sends it as a PUT whose basic credentials
 * come from the hardware id. An anonymous ResponseCallback parses the reply body with
 * ResponseParser. Only a 2xx reply whose parsed result is enabled counts as success; transport
 * errors, non-2xx replies and disabled results all reach the caller's error method as exceptions.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.b.a.Action;
import com.calravik.retail.android.internal.b.a.Event;
import com.calravik.retail.android.internal.b.a.Rule;
import com.calravik.retail.android.internal.b.c.Filter2;
import com.calravik.retail.android.internal.b.c.Payload;
import com.calravik.retail.android.internal.b.c.TypedFilter;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventUploader;
import com.calravik.retail.android.internal.service.Identified;
import com.calravik.retail.android.internal.service.http.json.JsonSerializer;
import com.calravik.retail.android.internal.service.http.json.ParseException2;
import com.calravik.retail.android.internal.service.http.json.ResponseParser;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpEventSyncer implements EventUploader {
    private final HttpExecutor http;
    private final Clock clock;
    private final Identified endpoints;
    private final String baseUrl;
    /**
     * Set to the empty map in the constructor and never changed, so these requests add no headers
     * of their own.
     */
    private final Map<String, String> headers;

    public HttpEventSyncer(
        final HttpExecutor http,
        final Clock clock,
        final Identified identifierProvider,
        final String baseUrl
    ) {
        this.http = http;
        this.clock = clock;
        this.endpoints = identifierProvider;
        this.baseUrl = baseUrl;
        this.headers = Collections.emptyMap();

    }

    /**
     * The username is empty and the hardware id is the password, so with HttpClient the encoded
     * credential is a colon followed by the id.
     */
    private static HttpRequest.Credentials credentialsFor(final String hardwareId) {
        return new HttpRequest.Credentials("", hardwareId);
    }

    /**
     * Keeps the set's iteration order. Each age is whole seconds since the event, truncated, so an
     * event 2500 ms old gets age 2 and an event stamped in the future gets a negative age.
     */
    private List<Event> toStoredEvents(final Set<StoredEvent> storedEvents) {
        final List<Event> events = new ArrayList<>(storedEvents.size());
        // The clock is read once, so every event in a batch is aged against the same instant.
        final long now = clock.getDate().getTime();

        for (final StoredEvent event : storedEvents) {
            final int age = (int) ((now - event.getTime().getTime()) / 1000);

            events.add(new Event(event.getEventId(), event.getType(), age, event.getExtra()));
        }

        return events;
    }

    /**
     * Sends events with location and request context to the events-and-notifications endpoint. The
     * parsed payload, including geofences, beacons, version, expiry, name, priority, limit and
     * enabled, goes to onUploadSuccess together with the original events and the hardware id.
     */
    @Override public void upload(
        final Set<StoredEvent> events,
        final LatLng location,
        final float accuracy,
        final Optional<Long> time,
        final Optional<String> language,
        final Optional<Boolean> userInitiated,
        final Map<String, String> properties,
        final UploadCallback callback,
        final Optional<String> hardwareId,
        final boolean hasBeaconsInApp
    ) {
        // Without a hardware id nothing is sent; the events are reported back with empty results
        if(hardwareId.isEmpty()){
            // Reports success with an empty geofence list and every payload field empty, and
            // passes the empty hardware id back to the caller.
            callback.onUploadSuccess(
                    events,
                    new ArrayList<>(),
                    Optionals.empty(),
                    Optionals.empty(),
                    Optionals.empty(),
                    Optionals.empty(),
                    Optionals.empty(),
                    Optionals.empty(),
                    Optionals.empty(),
                    hardwareId);
            return;
        }

        try {
            // A malformed baseUrl raises URISyntaxException, the only exception this try catches;
            // it reaches onUploadError before any request exists.
            URI uri = new URI(baseUrl + "/storeEventsAndLoadNotifications");
            List<Event> apiEvents = toStoredEvents(events);
            List<String> keys;
            // Copies RESPONSE_KEYS before appending "beacon" so the shared static list is left
            // unchanged; without beacons the shared list is passed as is.
            if (hasBeaconsInApp) {
                keys = new ArrayList<>(Rule.RESPONSE_KEYS);
                keys.add("beacon");
            } else {
                keys = Rule.RESPONSE_KEYS;
            }
            Rule rule = new Rule(
                    endpoints.getIdentifier(),
                    apiEvents,
                    location,
                    accuracy,
                    time,
                    language,
                    userInitiated,
                    properties,
                    keys
            );
            String data = JsonSerializer.toJson(rule);
            final HttpRequest request =
                new HttpRequest(
                    uri,
                    HttpRequest.HttpMethod2.PUT,
                    new Present<>(credentialsFor(hardwareId.get())),
                    this.headers,
                    new Present<>(data)
                );

            // The executor calls onResponse only for a 2xx reply, but the body must still parse to
            // an enabled result to count as success.
            final ResponseCallback callbackWrapper = new ResponseCallback() {
                @Override public void onResponse(final HttpResponse response) {
                    try {
                        final TypedFilter<Payload> result =
                                ResponseParser.parseTyped(response.getBody(), ResponseParser.payloadType);

                        // A disabled result is thrown as a SyncException built from its key and
                        // value; the catch below sends it to onUploadError, along with any parse
                        // failure.
                        if (result.isEnabled()) {
                            Payload payload = result.getTypedValue().get();
                            callback.onUploadSuccess(
                                    events,
                                    payload.getGeofences(),
                                    payload.getVersion(),
                                    payload.getBeacons(),
                                    payload.getExpiry(),
                                    payload.getName(),
                                    payload.getPriority(),
                                    payload.getLimit(),
                                    payload.getEnabled(),
                                    hardwareId);
                        } else {
                            throw new SyncException(result.getKey(), result.getValue());
                        }

                    } catch (final Exception e) {
                        callback.onUploadError(e);
                    }
                }

                @Override
                public void onFailure(final Optional<HttpResponse> response, final Optional<Exception> error) {
                    try {
                        // An empty response means the request never got a reply, so the stored
                        // exception is rethrown and reported unchanged.
                        if (response.isEmpty()) {
                            throw error.get();
                        } else {
                            final String body = response.get().getBody();
                            try {
                                // An error body that parses becomes a SyncException from its key
                                // and value. One that does not parse becomes a SyncException of
                                // the raw body and the status code, so body "oops" with status 500
                                // gives the message "oops<500>".
                                final Filter2 result = ResponseParser.parse(body);
                                throw new SyncException(result.getKey(), result.getValue());
                            } catch (ParseException2 parseError) {
                                throw new SyncException(
                                        new Present<>(body),
                                        new Present<>(Integer.toString(response.get().getStatusCode())));
                            }
                        }
                    } catch (final Exception e) {
                        callback.onUploadError(e);
                    }
                }
            };

            // Only starts the request. The callback methods run later, on the main thread when
            // HttpClient is the executor.
            http.execute(request, callbackWrapper);
        } catch (URISyntaxException e) {
            callback.onUploadError(e);
        }
    }

    /**
     * Uploads only the events with region, saving flag and extras; success gives back just the
     * events and no payload.
     */
    @Override public void uploadWithListener(
        final Set<StoredEvent> events,
        final Optional<String> quickSyncRegion,
        final Optional<Boolean> isSaving,
        final Map<String, String> extras,
        final UploadListener listener,
        final Optional<String> hardwareId
    ) {
        // Without a hardware id, the events are reported as uploaded even though no request is
        // sent.
        if(hardwareId.isEmpty()){
            listener.onUploaded(events);
            return;

        }
        try {
            URI uri = new URI(baseUrl + "/storeEvents");
            List<Event> apiEvents = toStoredEvents(events);
            Action action = new Action(
                    endpoints.getIdentifier(),
                    apiEvents,
                    quickSyncRegion,
                    isSaving,
                    extras
            );
            String data = JsonSerializer.toJson(action);
            final HttpRequest request =
                new HttpRequest(
                    uri,
                    HttpRequest.HttpMethod2.PUT,
                    new Present<>(credentialsFor(hardwareId.get())),
                    this.headers,
                    new Present<>(data)
                );

            final ResponseCallback callbackWrapper = new ResponseCallback() {
                @Override public void onResponse(final HttpResponse response) {
                    try {
                        final Filter2 result = ResponseParser.parse(response.getBody());

                        // An enabled parse result is the only success; a disabled one is thrown as
                        // a SyncException and reported through onUploadFailed.
                        if (result.isEnabled()) {
                            listener.onUploaded(events);
                        } else {
                            throw new SyncException(result.getKey(), result.getValue());
                        }
                    } catch (final Exception e) {
                        listener.onUploadFailed(e);
                    }
                }

                @Override
                public void onFailure(final Optional<HttpResponse> response, final Optional<Exception> error) {
                    try {
                        if (response.isEmpty()) {
                            throw error.get();
                        } else {

                            // Unlike upload, an error body that fails to parse is not wrapped, so
                            // the parse exception itself reaches onUploadFailed.
                            final Filter2 result = ResponseParser.parse(response.get().getBody());
                            throw new SyncException(result.getKey(), result.getValue());
                        }
                    } catch (final Exception e) {
                        listener.onUploadFailed(e);
                    }
                }
            };

            http.execute(request, callbackWrapper);
        } catch (URISyntaxException e) {
            // The URI error is reported before any request is built or sent.
            listener.onUploadFailed(e);
        }
    }
}
