package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SentNotification implements Parcelable {
    private final FilterableNotification notification;
    private final long sentTime;

    public SentNotification(FilterableNotification notification, long sentTime) {
        this.notification = notification;
        this.sentTime = sentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        notification.writeToParcel(dest, flags);
        dest.writeLong(sentTime);
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(FilterableNotification.CREATOR.createFromParcel(in), in.readLong());
        }

        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
