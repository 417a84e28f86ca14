package com.calravik.retail.android;

import android.os.Parcel;

public class FilterableNotification extends NotificationTrigger {
    public FilterableNotification(String id, String matchId, String message, String data, String trigger) {
        super(id, matchId, message, data, trigger);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
