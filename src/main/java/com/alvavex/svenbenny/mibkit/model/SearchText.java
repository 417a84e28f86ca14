/*
 * Holds one search result as four strings: an id, a name, the text that was searched and the page
 * it was found on. The values are set once in the constructor, have no setters, and cross a Parcel
 * in that same order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchText implements Parcelable {

    String mId;
    String mName;
    String mSearchedText;
    String mSearchedPage;

    public SearchText(String id, String name, String searchedText, String searchedPage) {
        mId = id;
        mName = name;
        mSearchedText = searchedText;
        mSearchedPage = searchedPage;
    }

    /**
     * Reads the strings in the order writeToParcel writes them: id, name, searched text, page.
     */
    protected SearchText(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSearchedText = in.readString();
        mSearchedPage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSearchedText);
        dest.writeString(mSearchedPage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchText> CREATOR = new Creator<SearchText>() {
        @Override
        public SearchText createFromParcel(Parcel in) {
            return new SearchText(in);
        }

        @Override
        public SearchText[] newArray(int size) {
            return new SearchText[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSearchedText() {
        return mSearchedText;
    }

    public String getSearchedPage() {
        return mSearchedPage;
    }

}
