package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SentGeotrigger implements Parcelable {
    private final Geotrigger geotrigger;
    private final long sentTime;

    public SentGeotrigger(Geotrigger geotrigger, long sentTime) {
        this.geotrigger = geotrigger;
        this.sentTime = sentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        geotrigger.writeToParcel(dest, flags);
        dest.writeLong(sentTime);
    }

    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(Geotrigger.CREATOR.createFromParcel(in), in.readLong());
        }

        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };
}
