/*
 * Page model mapped from JSON: bottom margin, background colour, an id, a type read from the class
 * key, a title and the list of content blocks. The colour is converted when read, and reading the
 * blocks strips null entries left by unknown block types.
 */
package com.alvavex.semblekit.model.pages;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Page implements Serializable {

    // region Private Properties (mapped)

    @SerializedName(value = "bottomMargin")
    private float mBottomMargin;

    @SerializedName(value = "backgroundColor")
    private String mBackgroundColor;

    @SerializedName(value = "pageId")
    private String mPageId;

    @SerializedName(value = "class")
    private String mPageType;

    @SerializedName(value = "title")
    private String mTitle;

    @SerializedName(value = "content")
    private List<Block> mBlocks;

    // endregion

    public double getBottomMargin() {
        // The stored float is widened to double.
        return mBottomMargin;
    }

    public int getBackgroundColor() {
        return SembleColor.rgba(mBackgroundColor);
    }

    public String getPageId() {
        return mPageId;
    }

    public String getPageType() {
        return mPageType;
    }

    public List<Block> getBlocks() {
        // Removes every null entry in place, so the mapped list itself changes. The nulls come
        // from BlockDeserializer, which returns null for unknown block classes.
        mBlocks.removeAll(Collections.singleton(null));
        return mBlocks;
    }

    public boolean hasBackLink() {
        // Going through getBlocks first means no null block is asked for a back link. Returns true
        // as soon as one block has a back link.
        for (Block block : getBlocks()) {
            if (block.hasBackLink())
                return true;
        }

        return false;
    }

    public String getTitle() {
        return mTitle;
    }
}
