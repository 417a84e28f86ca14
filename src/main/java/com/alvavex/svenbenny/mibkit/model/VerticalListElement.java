package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An entry of issue.xml's vertical lists: its folder (link), title, vertical-id and overlay vertical.
 */
public class VerticalListElement implements Parcelable {
    private final String mLink;
    private final String mName;
    private final String mId;
    private final String mOverlay;

    public VerticalListElement(String link, String name, String id) {
        this(link, name, id, null);
    }

    public VerticalListElement(String link, String name, String id, String overlay) {
        mLink = link;
        mName = name;
        mId = id;
        mOverlay = overlay;
    }

    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public String getOverlay() {
        return mOverlay;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VerticalListElement)) return false;
        VerticalListElement e = (VerticalListElement) o;
        return Objects.equals(mLink, e.mLink) && Objects.equals(mName, e.mName)
                && Objects.equals(mId, e.mId) && Objects.equals(mOverlay, e.mOverlay);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLink, mName, mId, mOverlay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLink);
        dest.writeString(mName);
        dest.writeString(mId);
        dest.writeString(mOverlay);
    }

    public static final Parcelable.Creator<VerticalListElement> CREATOR = new Parcelable.Creator<VerticalListElement>() {
        @Override
        public VerticalListElement createFromParcel(Parcel in) {
            return new VerticalListElement(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public VerticalListElement[] newArray(int size) {
            return new VerticalListElement[size];
        }
    };
}
