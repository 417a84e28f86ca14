/*
 * Abstract base holding the shared fields of a response: text, timespans, priority, cooldown,
 * condition groups, flags, tags and trigger geofences, all read through final getters. No
 * constructor or setters are declared, so the protected fields are filled by subclasses or
 * same-package code. The list getters return the stored reference, or null if it was never set.
 */
package com.calravik.retail.android.internal.b;

import java.util.List;

public abstract class SegmentationResponse
{

    protected String token;
    protected String title;
    protected String message;
    protected List<Timespan> timespans;
    protected int priority;
    protected boolean silent;
    protected int cooldown;
    protected List<CooldownGroup> conditions;
    protected boolean immediate;
    protected boolean repeatable;
    protected boolean persistent;
    protected List<String> tags;
    protected List<Geofence> triggers;

    /**
     * Not final, unlike the other getters; the base returns null, so callers must handle a missing
     * location unless a subclass overrides this.
     */
    public LatLng getLocation()
    {
        return null;
    }

    public final String getToken()
    {
        return token;
    }

    /**
     * Backed by the title field.
     */
    public final String getName()
    {
        return title;
    }

    public final String getMessage()
    {
        return message;
    }

    public final List<Timespan> getTimespans()
    {
        return timespans;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final boolean isSilent()
    {
        return silent;
    }

    public final int getCooldown()
    {
        return cooldown;
    }

    public final List<CooldownGroup> getConditions()
    {
        return conditions;
    }

    public final boolean isImmediate()
    {
        return immediate;
    }

    public final boolean isRepeatable()
    {
        return repeatable;
    }

    public final boolean isPersistent()
    {
        return persistent;
    }

    public final List<String> getTags()
    {
        return tags;
    }

    public final List<Geofence> getTriggers()
    {
        return triggers;
    }

    public final boolean isImmediateOrPersistent()
    {
        return immediate || persistent;
    }

}
