/*
 * Web block model holding a URL, a follow-links flag and an HTML file name and folder, all mapped
 * from JSON. Unlike the text and video blocks, it passes the folder argument on to its
 * SembleWebView.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleWebView;

import java.io.File;

public class WebViewBlock extends Block{

    // region Private Properties (mapped)

    @SerializedName(value = "url")
    private String mWebUrl;

    @SerializedName(value = "followLinks")
    private boolean mFollowLinks;

    @SerializedName(value = "HTMLFilename")
    private String mHTMLFilename;

    @SerializedName(value = "HTMLFolder")
    private String mHTMLFolder;
    // endregion

    @Override
    public BlockView getView(Context context, File folder) {
        return new SembleWebView(context, this, folder);
    }

    @Override
    public BlockView getView(Context context, File folder, String data) {
        // The passed data overrides only the mapped URL; the HTML file name and folder stay as
        // mapped.
        mWebUrl = data;

        return getView(context, folder);
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public boolean isFollowLinks() {
        return mFollowLinks;
    }

    public String getHTMLFilename() {
        return mHTMLFilename;
    }

    public String getHTMLFolder() {
        return mHTMLFolder;
    }
}
