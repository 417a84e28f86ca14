/*
 * Beacon is an immutable SegmentationResponse for a beacon trigger. Besides the inherited members,
 * it adds an integer major id and an optional minor id. Its constructor stores each descriptively
 * named argument in an inherited field with a different name. So equals and hashCode read those
 * inherited fields, while toString prints them under the constructor's argument names. Equality
 * checks every field the constructor sets and treats two nulls as a match.
 */
package com.calravik.retail.android.internal.b;

import com.calravik.retail.android.internal.util.CollectionUtils;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

public final class Beacon extends SegmentationResponse {

    private final int majorId;
    /**
     * An empty Optional means no minor id: hashCode adds 0 for it and toString prints nothing
     * after the label.
     */
    private final Optional<Integer> minorId;

    public Beacon(
            String id,
            int majorId,
            Optional<Integer> minorId,
            String message,
            List<Timespan> timespans,
            String data,
            int matchRange,
            boolean triggerOnExit,
            int dwellingMinutes,
            List<CooldownGroup> cooldownGroups,
            boolean isLandingPageNotification,
            boolean isGeoTrigger,
            boolean isAppLinkNotification,
            List<String> segmentationIds,
            List<Geofence> segmentationProperties
    ) {
        // Arguments land in inherited fields under other names: id becomes title, data becomes
        // token, matchRange becomes priority, triggerOnExit becomes silent and dwellingMinutes
        // becomes cooldown.
        this.title = id;
        this.majorId = majorId;
        this.minorId = minorId;
        this.message = message;

        this.timespans = timespans;

        this.token = data;

        this.priority = matchRange;
        this.silent = triggerOnExit;

        this.cooldown = dwellingMinutes;

        // cooldownGroups goes to conditions, and the three flags go to immediate, repeatable and
        // persistent in that order. Segmentation ids and properties become tags and triggers.
        this.conditions = cooldownGroups;
        this.immediate = isLandingPageNotification;
        this.repeatable = isGeoTrigger;
        this.persistent = isAppLinkNotification;

        this.tags = segmentationIds;
        this.triggers = segmentationProperties;
    }

    public final int getMajorId() {
        return majorId;
    }

    public final Optional<Integer> getMinorId() {
        return minorId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match is required, so only another Beacon can be equal.
        if (getClass() != o.getClass()) return false;

        final Beacon beacon = (Beacon) o;

        // Each reference comparison below treats two nulls as equal and otherwise calls the
        // field's own equals. List fields therefore match only with the same elements in the same
        // order.
        if (cooldown != beacon.cooldown) return false;
        if (priority != beacon.priority) return false;
        if (silent != beacon.silent) return false;
        if (token != null ? !token.equals(beacon.token) : beacon.token != null) return false;
        if (title != null ? !title.equals(beacon.title) : beacon.title != null) return false;
        if (majorId != beacon.majorId) return false;
        if (minorId != null ? !minorId.equals(beacon.minorId) : beacon.minorId != null) return false;
        if (message != null ? !message.equals(beacon.message) : beacon.message != null) return false;
        if (timespans != null ? !timespans.equals(beacon.timespans) : beacon.timespans != null) return false;
        if (conditions != null ? !conditions.equals(beacon.conditions) : beacon.conditions != null)
            return false;

        if (immediate != beacon.immediate) return false;
        if (repeatable != beacon.repeatable) return false;
        if (persistent != beacon.persistent) return false;
        if (tags != null ? !tags.equals(beacon.tags) : beacon.tags != null) return false;
        if (triggers != null ? !triggers.equals(beacon.triggers) : beacon.triggers != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // This is a 31-multiplier fold in which a null reference adds 0 and a boolean adds 1 or 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + majorId;
        // The minor id's integer value is added directly. For example, a null title, majorId 5 and
        // minorId 3 give 0, then 5, then 31*5+3 = 158 before the message is folded in.
        result = 31 * result + (minorId.isEmpty() ? 0 : minorId.get().intValue());
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (silent ? 1 : 0);
        result = 31 * result + cooldown;
        result = 31 * result + (conditions != null ? conditions.hashCode() : 0);
        result = 31 * result + (immediate ? 1 : 0);
        result = 31 * result + (repeatable ? 1 : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (triggers != null ? triggers.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Labels follow the constructor's argument names rather than the field names, and the
        // timespan and cooldown lists are rendered through CollectionUtils.toString.
        return "Beacon{" +
                "id='" + title + '\'' +
                ", majorId=" + majorId +
                ", minorId=" + (minorId.isEmpty() ? "" : minorId.get()) +
                ", message='" + message + '\'' +
                ", timespans=" + CollectionUtils.toString(timespans) +
                ", data='" + token + '\'' +
                ", matchRange='" + priority + '\'' +
                ", triggerOnExit='" + silent + '\'' +
                ", dwellingMinutes='" + cooldown + '\'' +
                ", cooldownGroups='" + CollectionUtils.toString(conditions) + '\'' +
                ", landingPageNotification='" + immediate + '\'' +
                ", geotrigger='" + repeatable + '\'' +
                ", isAppLinkNotification='" + persistent + '\'' +
                ", segmentationIds='" + tags + '\'' +
                ", segmentationProperties='" + triggers + '\'' +
                '}';
    }
}
