package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationTrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private final String trigger;

    public NotificationTrigger(String id, String matchId, String message, String data, String trigger) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
    }

    protected NotificationTrigger(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTrigger() {
        return trigger;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(matchId);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeString(trigger);
    }

    public static final Creator<NotificationTrigger> CREATOR = new Creator<NotificationTrigger>() {
        public NotificationTrigger createFromParcel(Parcel in) {
            return new NotificationTrigger(in);
        }

        public NotificationTrigger[] newArray(int size) {
            return new NotificationTrigger[size];
        }
    };
}
