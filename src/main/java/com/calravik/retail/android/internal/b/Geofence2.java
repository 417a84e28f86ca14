/*
 * Geofence2 is a SegmentationResponse tied to a geographic point. It holds a LatLng and fills the
 * inherited fields from constructor arguments whose names differ from the fields they land in.
 * getLocation overrides a superclass method to return that point. equals checks every field the
 * constructor sets, and hashCode mixes in the same set. toString prints them under the
 * Notification label using the argument names.
 */
package com.calravik.retail.android.internal.b;

import com.calravik.retail.android.internal.util.CollectionUtils;

import java.util.List;

public final class Geofence2 extends SegmentationResponse {

    /**
     * The location may be null, since equals and hashCode both handle a null location.
     */
    private final LatLng location;

    public Geofence2(
            final String id,
            final LatLng location,
            final String message,
            final List<Timespan> timespans,
            final String data,
            final int matchRange,
            final boolean triggerOnExit,
            final int dwellingMinutes,
            final List<CooldownGroup> cooldownGroups,
            final boolean isLandingPageNotification,
            final boolean triggerPerCooldownInterval,
            final boolean isAppLinkNotification,
            final List<String> segmentationIds,
            final List<Geofence> segmentationProperties) {

        // As in Beacon, id becomes title, data becomes token, matchRange becomes priority,
        // triggerOnExit becomes silent and dwellingMinutes becomes cooldown.
        this.title = id;
        this.location = location;
        this.message = message;

        this.timespans = timespans;

        this.token = data;

        this.priority = matchRange;
        this.silent = triggerOnExit;

        this.cooldown = dwellingMinutes;

        this.conditions = cooldownGroups;
        this.immediate = isLandingPageNotification;
        // triggerPerCooldownInterval is stored in repeatable. Beacon fills the same field from
        // isGeoTrigger, and toString prints it as geotrigger.
        this.repeatable = triggerPerCooldownInterval;
        this.persistent = isAppLinkNotification;

        this.tags = segmentationIds;
        this.triggers = segmentationProperties;
    }

    @Override
    public final LatLng getLocation() {
        return location;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match is required, so a Beacon carrying the same inherited values is
        // never equal to a Geofence2.
        if (getClass() != o.getClass()) return false;

        final Geofence2 geofence = (Geofence2) o;

        // Primitive fields are compared directly. Each reference field treats two nulls as equal
        // and otherwise calls the field's own equals.
        if (cooldown != geofence.cooldown) return false;
        if (priority != geofence.priority) return false;
        if (silent != geofence.silent) return false;
        if (token != null ? !token.equals(geofence.token) : geofence.token != null) return false;
        if (title != null ? !title.equals(geofence.title) : geofence.title != null) return false;
        if (location != null ? !location.equals(geofence.location) : geofence.location != null) return false;
        if (message != null ? !message.equals(geofence.message) : geofence.message != null) return false;
        if (timespans != null ? !timespans.equals(geofence.timespans) : geofence.timespans != null) return false;
        if (conditions != null ? !conditions.equals(geofence.conditions) : geofence.conditions != null) return false;

        if (immediate != geofence.immediate) return false;
        if (repeatable != geofence.repeatable) return false;
        if (persistent != geofence.persistent) return false;
        if (tags != null ? !tags.equals(geofence.tags) : geofence.tags != null) return false;
        if (triggers != null ? !triggers.equals(geofence.triggers) : geofence.triggers != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // With title, location, message, timespans and token all null and priority 2, everything
        // before priority folds to 0. That step then yields 2, and the silent bit makes it 62 or
        // 63.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (silent ? 1 : 0);
        result = 31 * result + cooldown;
        result = 31 * result + (conditions != null ? conditions.hashCode() : 0);
        result = 31 * result + (immediate ? 1 : 0);
        result = 31 * result + (repeatable ? 1 : 0);
        result = 31 * result + (persistent ? 1 : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (triggers != null ? triggers.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // The label is Notification, and list fields are rendered through
        // CollectionUtils.toString.
        return "Notification{" +
                "id='" + title + '\'' +
                ", location=" + location +
                ", message='" + message + '\'' +
                ", timespans=" + CollectionUtils.toString(timespans) +
                ", data='" + token + '\'' +
                ", matchRange='" + priority + '\'' +
                ", triggerOnExit='" + silent + '\'' +
                ", dwellingMinutes='" + cooldown + '\'' +
                ", cooldownGroups=" + CollectionUtils.toString(conditions) +
                ", landingPageNotification='" + immediate + '\'' +
                ", geotrigger='" + repeatable + '\'' +
                ", isAppLinkNotification='" + persistent + '\'' +
                ", segmentationIds='" + tags + '\'' +
                ", segmentationProperties='" + triggers + '\'' +
                '}';
    }
}
