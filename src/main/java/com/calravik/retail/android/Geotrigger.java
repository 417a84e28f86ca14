package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class Geotrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;
    private final String trigger;

    public Geotrigger(String id, String matchId, String name, String data, String trigger) {
        this.id = id;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.trigger = trigger;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getName() {
        return name;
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
        dest.writeString(name);
        dest.writeString(data);
        dest.writeString(trigger);
    }

    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
