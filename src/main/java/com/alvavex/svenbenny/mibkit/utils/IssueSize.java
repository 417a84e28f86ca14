package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to specify the issue height/width
 */
public class IssueSize implements Parcelable {
    // Issue height in dp
    public int mIssueHeight = 0;
    // Issue width in dp
    public int mIssueWidth = 0;

    /**
     * Parcelable requires this public CREATOR to rebuild instances; it delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<IssueSize> CREATOR = new Parcelable.Creator<IssueSize>() {
        @Override
        public IssueSize createFromParcel(Parcel in) {
            return new IssueSize(in);
        }

        @Override
        public IssueSize[] newArray(int size) {
            return new IssueSize[size];
        }
    };

    /**
     * @param issueHeight in dp
     * @param issueWidth  in dp
     */
    public IssueSize(int issueHeight, int issueWidth) {
        mIssueHeight = issueHeight;
        mIssueWidth = issueWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Height is written before width, and readFromParcel must read them in the same order or
        // the two values swap.
        dest.writeInt(mIssueHeight);
        dest.writeInt(mIssueWidth);
    }

    private IssueSize(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mIssueHeight = in.readInt();
        mIssueWidth = in.readInt();
    }
}
