/*
 * Variant of ImageBlock rendered as a ParallaxImageView, adding a flag read from the JSON key
 * "slowerThanScroll"; shape and corner settings come from ImageBlock.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.ParallaxImageView;

import java.io.File;

@SuppressWarnings("unused")
public class ParallaxBlock extends ImageBlock {

    @SerializedName("slowerThanScroll")
    private boolean mSlowerThanScroll;

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        return new ParallaxImageView(context, this, contentDirectory);
    }

    @Override
    public BlockView getView(final Context context, final File contentDirectory,
                             final String assetEncoding) {
        // Unlike ImageBlock, this encoded variant passes both the encoding and the content
        // directory to the view.
        return new ParallaxImageView(context, this, assetEncoding, contentDirectory);
    }

    public boolean isSlowerThanScroll() {
        return mSlowerThanScroll;
    }
}
