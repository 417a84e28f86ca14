// Stand-in for PkRSS's Article: a feed item whose fields are kept as named extras.
package com.pkmmte.pkrss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Article implements Parcelable {
    private final Bundle mExtras;

    public Article() {
        mExtras = new Bundle();
    }

    private Article(Parcel in) {
        mExtras = in.readBundle(Article.class.getClassLoader());
    }

    public void putExtra(String key, String value) {
        mExtras.putString(key, value);
    }

    public String getExtraString(String key) {
        return mExtras.getString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mExtras);
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
