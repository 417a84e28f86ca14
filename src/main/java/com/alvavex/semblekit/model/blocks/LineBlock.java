/*
 * Line block rendered as a LineView, holding width, colour and orientation; a width of 0 and
 * horizontal are kept when the JSON omits those keys.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.LineView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

@SuppressWarnings("unused")
public class LineBlock extends Block {

    @SerializedName("width")
    private float mLineWidth = 0;

    @SerializedName("color")
    private String mLineColor;

    @SerializedName("vertical")
    private boolean mVerticalDivider = false;

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        return new LineView(context, this);
    }

    /**
     * Converts the stored colour string through SembleColor.rgba on each call.
     */
    public int getLineColor() {
        return SembleColor.rgba(mLineColor);
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public boolean isVerticalDivider() {
        return mVerticalDivider;
    }
}
