/*
 * Immutable description of a rule: a token, its notification events, a location with a radius, an
 * optional title, timestamp and enabled flag, extras and tags. RESPONSE_KEYS is a shared,
 * read-only list of ten extra key names, built once when the class loads. Everything else is
 * stored as given by the constructor and returned unchanged by the getters.
 */
package com.calravik.retail.android.internal.b.a;

import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Rule
{
    public static final List<String> RESPONSE_KEYS;

    static
    {
        List<String> keys = new ArrayList<String>(6);
        keys.add("version2response");
        keys.add("regionExit");
        keys.add("cooldownGroups");
        keys.add("cooldownOverride");
        keys.add("landingPage");
        keys.add("resendability");
        keys.add("geotrigger");
        keys.add("suspend");
        keys.add("applink");
        keys.add("segmentationIds");

        // The wrapper makes RESPONSE_KEYS read-only: adding or removing through it throws
        // UnsupportedOperationException.
        RESPONSE_KEYS = Collections.unmodifiableList(keys);
    }

    private final String token;
    private final Collection<Event> notifications;
    private final LatLng location;
    /**
     * Kept beside location exactly as given; no unit or range is checked here.
     */
    private final float radius;
    private final Optional<String> title;
    private final Optional<Long> timestamp;
    private final Optional<Boolean> enabled;
    private final Map<String, String> extras;
    private final Collection<String> tags;

    /**
     * The argument order puts timestamp before title, unlike the field order; their differing
     * Optional types stop the compiler from accepting the two swapped.
     */
    public Rule(final String token, final Collection<Event> notifications, final LatLng location,
                final float radius, final Optional<Long> timestamp, final Optional<String> title,
                final Optional<Boolean> enabled, final Map<String, String> extras,
                final Collection<String> tags)
    {
        this.token = token;
        this.notifications = notifications;
        this.location = location;
        this.radius = radius;
        this.title = title;
        this.enabled = enabled;
        this.extras = extras;
        this.timestamp = timestamp;
        this.tags = tags;

    }

    public final String getToken()
    {
        return token;
    }

    public final Collection<Event> getNotifications()
    {
        return notifications;
    }

    public final LatLng getLocation()
    {
        return location;
    }

    public final float getRadius()
    {
        return radius;
    }

    public final Optional<Long> getTimestamp()
    {
        return timestamp;
    }

    public final Optional<String> getTitle()
    {
        return title;
    }

    public final Optional<Boolean> getEnabled()
    {
        return enabled;
    }

    public final Map<String, String> getExtras()
    {
        return extras;
    }

    public final Collection<String> getTags()
    {
        return tags;
    }

}
