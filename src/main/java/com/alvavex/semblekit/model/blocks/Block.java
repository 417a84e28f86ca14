/*
 * Abstract base for every layout element read from JSON: it holds the frame rectangle, pinning,
 * link fields, transition and tags, and leaves each subclass to build its own BlockView from a
 * Context and a content directory. The int constants are codes that are compared against the
 * serialized integer fields here and in subclasses.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.utils.Rect;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Block implements Serializable, Comparable<Block> {

    /**
     * The codes reuse values across groups (Page, Bottom and Circle are all 2; Rect and None are
     * both 0), so a constant only has meaning next to the field it is compared with.
     */
    public static final int RSSFeed = -1;
    public static final int None = 0;
    public static final int Back = 1;

    public static final int Rect = 0;

    public static final int RoundCornerRect = 1;

    public static final int Circle = 2;
    public static final int Oval = 3;
    public static final int Page = 2;
    public static final int Bottom = 2;
    public static final int WebView = 3;
    public static final int Top = 1;
    public static final int Share = 4;
    public static final int Phone = 5;
    public static final int Email = 6;
    public static final int Fill = 1;
    public static final int Stroke = 2;

    @SerializedName("rect")
    private Rect mRect;

    @SerializedName("pinning")
    private int mPinning;

    @SerializedName("respectDH")
    private boolean mRespectDynamicHeight;

    @SerializedName("transition")
    private int mTransition;

    /**
     * Stays None (0) when the JSON has no linkType, so such a block reports hasLink() as false.
     */
    @SerializedName("linkType")
    private int mLinkType = 0;

    @SerializedName("linkID")
    private String mLinkId;

    @SerializedName("weblink")
    private String mWebLink;

    @SerializedName("phonelink")
    private String mPhoneNumber;

    @SerializedName("emaillink")
    private String mEmailLink;

    @SerializedName("sharelink")
    private String mShareLink;

    @SerializedName("fromBottom")
    private float mPinningfromBottom;

    @SerializedName("tags")
    private Tags mTags;

    public Rect getRect() {
        return mRect;
    }

    public int pinning() {
        return mPinning;
    }

    public boolean isRespectDynamicHeight() {
        return mRespectDynamicHeight;
    }

    /**
     * Orders blocks by their top edge; at equal top, group blocks come first.
     */
    @Override
    public int compareTo(final Block o) {
        // Both blocks need a non-null rect. Example: tops 10 and 20 give -1. With equal tops, a
        // GroupBlock compared with an ImageBlock gives -1, and two non-group blocks give 0.
        if (mRect.top < o.mRect.top) {
            return -1;
        } else if (mRect.top > o.mRect.top) {
            return 1;
        } else if (this instanceof GroupBlock) {
            return o instanceof GroupBlock ? 0 : -1;
        }
        return o instanceof GroupBlock ? 1 : 0;
    }

    public boolean hasLink() {
        // Any code other than None counts as a link, including Back and RSSFeed (-1).
        return mLinkType != None;
    }

    public boolean hasBackLink() {
        return mLinkType == Back;
    }

    public int getTransition() {
        return mTransition;
    }

    @LinkType
    public int getLinkType() {
        return mLinkType;
    }

    public String getLinkId() {
        return mLinkId;
    }

    public String getWebLink() {
        return mWebLink;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getEmailLink() {
        return mEmailLink;
    }

    public float getPinningBottom() {
        return mPinningfromBottom;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public abstract BlockView getView(Context context, File contentDirectory);

    /**
     * The base version returns null; only subclasses that override it, such as ImageBlock, produce
     * a view here, so callers must handle null.
     */
    @SuppressWarnings("UnusedParameters")
    public BlockView getView(final Context context, final File contentDirectory,
                             final String encoding) {
        return null;
    }

    public Tags getTags() {
        return mTags;
    }

    /**
     * Source-only marker annotations with no members; they label int values for readers but
     * enforce no range at compile time or run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LinkType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BlockShape {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BlockPart {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }

}
