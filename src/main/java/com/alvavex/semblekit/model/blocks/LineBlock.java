package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.a.c;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.LineView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

@SuppressWarnings("unused")
public class LineBlock extends Block {

    @c(a = "width")
    private float mLineWidth = 0;

    @c(a = "color")
    private String mLineColor;

    @c(a = "vertical")
    private boolean mVerticalDivider = false;

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        return new LineView(context, this);
    }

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
