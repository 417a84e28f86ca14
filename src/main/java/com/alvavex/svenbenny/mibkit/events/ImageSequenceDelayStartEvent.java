/*
 * Carries either a block type or an image sequence block, depending on which constructor is used.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

public class ImageSequenceDelayStartEvent {

    int blockType = 0;
    ImageSequenceBlock imageSequenceBlock;

    /**
     * Leaves imageSequenceBlock null.
     */
    public ImageSequenceDelayStartEvent(int blockType) {
        this.blockType = blockType;
    }

    /**
     * Leaves blockType at its default of 0.
     */
    public ImageSequenceDelayStartEvent(ImageSequenceBlock block)
    {
        imageSequenceBlock = block;
    }

    public int getSlideBlockType() {
         return blockType;
    }

    public ImageSequenceBlock getImageSequenceBlock() {
        return imageSequenceBlock;
    }
}
