/*
 * Immutable record of an event's id, type, integer priority and string parameters, filled once by
 * the constructor.
 */
package com.calravik.retail.android.internal.b.a;

import java.util.Map;

public final class Event
{
    private final String id;
    private final String type;
    private final int priority;
    private final Map<String, String> params;

    /**
     * The params map is stored by reference, without copying or null checks.
     */
    public Event(final String id, final String type, final int priority, final Map<String, String> params)
    {
        this.id = id;
        this.type = type;
        this.priority = priority;
        this.params = params;
    }

    public final String getType()
    {
        return type;
    }

    public final Map<String, String> getParams()
    {
        return params;
    }

    public final String getId()
    {
        return id;
    }

    public final int getPriority()
    {
        return priority;
    }
}
