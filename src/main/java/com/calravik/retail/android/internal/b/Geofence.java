/*
 * Geofence is an immutable value object for one segmentation condition: a segmentation id, an
 * occurrence count, a SegmentationOperator and an interval in seconds. Instances sit in the
 * segmentationProperties lists of Beacon and Geofence2. The equality and hashing of those objects
 * rest on the lists' equality and hashing, and so on this class's. toString labels an instance
 * ClientSegmentationProperty.
 */
package com.calravik.retail.android.internal.b;

public class Geofence {

    private final String segmentationId;
    private final int occurrences;
    private final SegmentationOperator operator;
    private final int intervalSeconds;

    public Geofence(
            String segmentationId,
            int occurrences,
            SegmentationOperator operator,
            int intervalSeconds) {

        this.segmentationId = segmentationId;
        this.occurrences = occurrences;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
    }

    public final String getSegmentationId() {
        return segmentationId;
    }

    public final int getOccurrences() {
        return occurrences;
    }

    public final SegmentationOperator getOperator() {
        return operator;
    }

    public final int getIntervalSeconds() {
        return intervalSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Geofence that = (Geofence) o;

        if (segmentationId != null ? !segmentationId.equals(that.segmentationId) : that.segmentationId != null) return false;
        if (occurrences != that.occurrences) return false;
        // The operator is compared with equals, and two null operators count as equal.
        if (operator != null ? !operator.equals(that.operator) : that.operator != null) return false;
        return intervalSeconds == that.intervalSeconds;
    }

    @Override
    public int hashCode() {
        // Hashing calls segmentationId.hashCode and operator.ordinal directly, so both must be
        // non-null here. The ordinal also makes the hash depend on the enum's declaration order.
        // For example, an id hash h, 2 occurrences, ordinal 1 and 60 seconds give
        // ((31h+2)*31+1)*31+60.
        int result = segmentationId.hashCode();
        result = 31 * result + occurrences;
        result = 31 * result + operator.ordinal();
        result = 31 * result + intervalSeconds;
        return result;
    }

    @Override
    public String toString() {
        return "ClientSegmentationProperty{" +
                "segmentationId=" + segmentationId +
                ", occurrences=" + occurrences +
                ", operator=" + operator +
                ", intervalSeconds=" + intervalSeconds +
                '}';
    }
}
