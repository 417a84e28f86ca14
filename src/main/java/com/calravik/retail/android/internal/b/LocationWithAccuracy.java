/*
 * A LatLng that also carries an accuracy float, with equals, hashCode and toString extended to
 * take the accuracy into account.
 */
package com.calravik.retail.android.internal.b;

public class LocationWithAccuracy extends LatLng {

    protected final float accuracy;

    public LocationWithAccuracy(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public final float getAccuracy()
    {
        return accuracy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Exact class match, so a plain LatLng never equals a LocationWithAccuracy, even with the
        // same coordinates.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocationWithAccuracy that = (LocationWithAccuracy) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
        return Float.compare(that.accuracy, accuracy) == 0;

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // -0.0f == +0.0f is true, so both zeros hash to 0; unequal objects may share a hash.
        result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "LocationWithAccuracy{" +
            "latitude=" + latitude +
            ", longitude=" + longitude +
            ", accuracy=" + accuracy +
            '}';
    }
}
