/*
 * Image block whose view is a SembleImageView, built from either a content directory or an
 * asset-encoding string, plus a shape code and a corner radius.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleImageView;

import java.io.File;

@SuppressWarnings("unused")
public class ImageBlock extends Block {

    @SerializedName("assetFile")
    private String mImageName;

    /**
     * Corner radius and shape both stay 0 when the JSON omits them, and shape 0 equals Block.Rect.
     */
    @SerializedName("corner")
    private double mRoundCornerRadius = 0;

    @SerializedName("shape")
    private int mShape = 0;

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        return new SembleImageView(context, this, contentDirectory);
    }

    /**
     * This overload passes only the encoding to the view and drops the content directory.
     */
    @Override
    public BlockView getView(final Context context, final File contentDirectory,
                             final String assetEncoding) {
        return new SembleImageView(context, this, assetEncoding);
    }

    public String getImageName() {
        return mImageName;
    }

    public int getShape() {
        return mShape;
    }

    public double getRoundCornerRadius() {
        return mRoundCornerRadius;
    }

}
