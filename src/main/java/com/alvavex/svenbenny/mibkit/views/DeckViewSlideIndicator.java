package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A column of dots for the slides of a deck; it passes the deck's page changes on.
 */
public class DeckViewSlideIndicator extends SlideShowPageIndicator {

    public DeckViewSlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVertical = true;
    }

    public void setDeckViewPager(DeckViewPager pager) {
        setViewPager(pager);
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }
}
