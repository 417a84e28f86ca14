/*
 * Immutable snapshot tying a SlideShowBlock to the index of its visible slide and the View hosting
 * it; all three are fixed in the constructor and only read back through getters.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.view.View;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

/**
 * Event for triggering that currently a new Slide from a slide-show is shown
 */
public class SlideShowVisibilityEvent {

    private final SlideShowBlock mSlideShowBlock;
    /**
     * Index of the shown slide; no range check is done here.
     */
    private final int mVisibleItem;
    private final View mContainer;

    public SlideShowVisibilityEvent ( SlideShowBlock slideShowBlock, int visibleItem, View container ) {
        mSlideShowBlock = slideShowBlock;
        mVisibleItem = visibleItem;
        mContainer = container;
    }

    public SlideShowBlock getSlideShowBlock () {
        return mSlideShowBlock;
    }

    public int getVisibleItem () {
        return mVisibleItem;
    }

    public View getContainer () {
        return mContainer;
    }
}
