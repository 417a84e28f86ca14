/*
 * Immutable holder for an action: its id, the events it groups, an optional title and enabled
 * flag, and string extras.
 */
package com.calravik.retail.android.internal.b.a;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.Map;

public final class Action
{

    private final String id;
    private final Collection<Event> events;
    private final Optional<String> title;
    private final Optional<Boolean> enabled;
    private final Map<String, String> extras;

    /**
     * No null checks or copies: the collections passed in are stored as given, and the getters
     * hand back those same references, so later changes by the caller show through.
     */
    public Action(final String id, final Collection<Event> events, final Optional<String> title, final Optional<Boolean> enabled, final Map<String, String> extras)
    {
        this.id = id;
        this.events = events;
        this.title = title;
        this.enabled = enabled;
        this.extras = extras;
    }

    public final String getId()
    {
        return id;
    }

    public final Collection<Event> getEvents()
    {
        return events;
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

}
