/*
 * Block rendered as a FeedView that carries the feed URL and type, row colours, separator-line
 * settings, CSV separator and encoding codes, and a list of FeedElement descriptions, each with a
 * frame, element name, font settings and type. The colour getters convert their stored strings
 * through SembleColor.rgba on every call instead of caching the result. FeedElement maps its
 * alignment string to an Android Gravity value.
 */
package com.alvavex.semblekit.model.blocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.utils.Rect;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@SuppressWarnings("unused")
public class FeedBlock extends Block {

    public static final String FEED_TYPE_RSS = "rss";
    public static final String FEED_TYPE_ATOM = "atom";
    public static final String FEED_TYPE_CSV = "csv";

    /**
     * Unknown encoding.
     */
    @SuppressWarnings("unused")
    public static final int ENCODING_UNKNOWN = -1;
    /**
     * UTF-8 encoding.
     */
    public static final int ENCODING_UTF_8 = 4;
    /**
     * ISO-8859-1 (Latin-1) encoding.
     */
    public static final int ENCODING_ISO_8859_1 = 5;

    @SerializedName("feedURL")
    private String mfeedURL;

    @SerializedName("backgroundColor")
    private String mBackgroundColor;

    @SerializedName("alternativeBackgroundColor")
    private String mAlternateBackgroundColor;

    @SerializedName("separationLineSeparateElements")
    private boolean mSeparationLine;

    @SerializedName("separationLineThickness")
    private int mSeparationLineThickness;

    @SerializedName("separationLineColor")
    private String mSeparationLineColor;

    @SerializedName("alternateBackgroundColors")
    private boolean mAlternateColor;

    @SerializedName("elementArray")
    private List<FeedElement> mElements;

    /**
     * Stays "rss" when the JSON has no feedType key, because Gson keeps field initializers for
     * classes with a no-argument constructor.
     */
    @SerializedName("feedType")
    private String mFeedType = FEED_TYPE_RSS;

    @SerializedName("CSVSeparator")
    private int mCSVSeparator = 0;

    /**
     * Starts as ENCODING_UNKNOWN (-1) unless the JSON supplies a code; the value is not checked
     * against the two named encodings.
     */
    @SerializedName("CSVEncoding")
    private int mCSVEncoding = ENCODING_UNKNOWN;

    public int getBackgroundColor() {
        // The string is re-converted on every call; what a null or malformed string yields is
        // decided by SembleColor.rgba.
        return SembleColor.rgba(mBackgroundColor);
    }

    public String getFeedURL() {
        return mfeedURL;
    }

    public List<FeedElement> getFeedElements() {
        return mElements;
    }

    public int getAlternateBackgroundColor() {
        return SembleColor.rgba(mAlternateBackgroundColor);
    }

    public boolean isSeparationLine() {
        return mSeparationLine;
    }

    public int getSeparationLineThickness() {
        return mSeparationLineThickness;
    }

    public int getSeparationLineColor() {
        return SembleColor.rgba(mSeparationLineColor);
    }

    public boolean isAlternateColor() {
        return mAlternateColor;
    }

    public String getFeedType() {
        return mFeedType;
    }

    public int getCSVSeparator() {
        return mCSVSeparator;
    }

    public int getCSVEncoding() {
        return mCSVEncoding;
    }

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        // The content directory is not used; the view is built from this block alone.
        return new FeedView(context, this);
    }

    /**
     * Declared as an inner, non-static class, so each instance is tied to an enclosing FeedBlock.
     */
    public class FeedElement implements Serializable {

        @SerializedName("rect")
        private Rect mRect;

        @SerializedName("element")
        private String mElement;

        @SerializedName("fontName")
        private String mFontName;

        @SerializedName("color")
        private String mFontColor;

        @SerializedName("align")
        private String mFontAlign;

        @SerializedName("fontSize")
        private int mFontSize;

        @SerializedName("type")
        private String mType;

        @SerializedName("fontFamily")
        private String mFontFamily;

        public String type() {
            return mType;
        }

        public Rect frame() {
            return mRect;
        }

        public String element() {
            return mElement;
        }

        public int getFontSize() {
            return mFontSize;
        }

        @SuppressLint("RtlHardcoded")
        public int getFontAlign() {
            int align;
            // Null is mapped to the empty string so the String switch does not throw and falls
            // through to the default. Matching is case-sensitive: "right" gives Gravity.RIGHT, but
            // "Right", "" or null give Gravity.START.
            switch (mFontAlign == null ? "" : mFontAlign) {
                case "center":
                    align = Gravity.CENTER;
                    break;
                case "right":
                    align = Gravity.RIGHT;
                    break;
                case "left":
                    align = Gravity.LEFT;
                    break;
                default:
                    align = Gravity.START;
                    break;
            }
            return align;
        }

        public int getFontColor() {
            return SembleColor.rgba(mFontColor);
        }

        public String getFontName() {
            return mFontName;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeedType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CSVEncoding {
    }

}
