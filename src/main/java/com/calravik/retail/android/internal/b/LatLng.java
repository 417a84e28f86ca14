/*
 * LatLng is an immutable latitude and longitude pair compared by exact double value. It serves as
 * the location of Geofence2.
 */
package com.calravik.retail.android.internal.b;

public class LatLng{
    protected final double latitude;
    protected final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        final LatLng latLng = (LatLng) o;

        // Double.compare treats NaN as equal to NaN and tells -0.0 apart from 0.0, which == does
        // not.
        if (Double.compare(latLng.latitude, latitude) != 0) return false;
        return Double.compare(latLng.longitude, longitude) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Both zeros hash to 0L because -0.0 != +0.0 is false. Coordinates that equals tells apart
        // can therefore share a hash, which the hashCode contract allows. Other values fold their
        // 64 bits into 32 by XOR of the high and low halves.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
