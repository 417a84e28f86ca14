/*
 * Scroller that replaces whatever duration a caller asks for with its own stored duration, so page
 * transitions run at a set speed.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.R;

public class SlideShowScroller extends Scroller {
    private int mScrollDuration;

    /**
     * Leaves mScrollDuration at 0 until setScrollDuration is called, so startScroll passes a
     * duration of 0.
     */
    public SlideShowScroller(Context context) {
        super(context);
    }

    public SlideShowScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
        mScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);
    }

    public void setScrollDuration(int duration) {
        mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use the configured one instead
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}
