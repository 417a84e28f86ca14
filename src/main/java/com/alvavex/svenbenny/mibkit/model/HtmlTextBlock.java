package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Block item that shows a local html text file (vertical or shared asset) as styled text.
 */
public class HtmlTextBlock extends AbstractBlockItem {

    public HtmlTextBlock() {
    }

    @Override
    public View getView(Context context) {
        TextView textView = new TextView(context);
        try {
            String html = FileUtils.readFileToString(new File(mUri.getPath()), "UTF-8");
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } catch (IOException e) {
            LogUtils.e("HtmlTextBlock", "Unable to read " + mUri, e);
        }
        return textView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
    }

    public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable.Creator<HtmlTextBlock>() {
        @Override
        public HtmlTextBlock createFromParcel(Parcel in) {
            HtmlTextBlock block = new HtmlTextBlock();
            block.mUri = in.readParcelable(Uri.class.getClassLoader());
            return block;
        }

        @Override
        public HtmlTextBlock[] newArray(int size) {
            return new HtmlTextBlock[size];
        }
    };
}
