// Stands in for the Localytics SDK's campaign base class.
package com.localytics.android;

import android.os.Parcel;
import android.os.Parcelable;

abstract class Campaign implements Parcelable {
    private final long schemaVersion;

    Campaign(Builder<?> builder) {
        schemaVersion = builder.schemaVersion;
    }

    Campaign(Parcel in) {
        schemaVersion = in.readLong();
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(schemaVersion);
    }

    static class Builder<T extends Builder<T>> {
        long schemaVersion;
    }
}
