/*
 * A Parcelable playlist entry holding a media Uri, a loop flag and its metadata. writeToParcel and
 * readFromParcel must handle the fields in the same order, Uri then loop byte then metadata,
 * because a Parcel is read back sequentially. equals and hashCode cover all three fields, which
 * makes value lookups such as containsValue compare by content.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {

    public Uri mUri = null;
    public boolean mLoop = false;
    public MediaMetaData mMetaData = null;

    public PlaylistItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mUri);
        // Parcel has no boolean writer here, so the flag travels as one byte, 1 for true and 0 for
        // false.
        dest.writeByte((byte) (mLoop ? 1 : 0));
        dest.writeParcelable(mMetaData, flags);
    }

    private void readFromParcel(Parcel in) {
        mUri = (Uri) in.readValue(Uri.class.getClassLoader());
        // Any positive byte reads back as true, matching the 1 written above.
        mLoop = in.readByte() > 0;
        mMetaData = in.readParcelable(MediaMetaData.class.getClassLoader());
    }

    private PlaylistItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Required by the Parcelable contract so the framework can rebuild items and arrays from a
     * Parcel.
     */
    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {

        public PlaylistItem createFromParcel(Parcel source) {
            return new PlaylistItem(source);
        }

        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaylistItem that = (PlaylistItem) o;

        if (mLoop != that.mLoop) return false;
        if (mMetaData != null ? !mMetaData.equals(that.mMetaData) : that.mMetaData != null)
            return false;
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal items
        // get equal hash codes.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + (mLoop ? 1 : 0);
        result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
        return result;
    }
}
