/*
 * Cross-fades ViewPager pages in place instead of sliding them, fading the page on the side the
 * user moves toward. Each call derives the current page from the pager's scroll offset and
 * compares it with the stored page to learn the direction. When moving backward it reinstalls
 * itself with reversed drawing order.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FadeInPageTransformer implements ViewPager.PageTransformer {
    /**
     * Last page index derived from the scroll offset.
     */
    private int mOldPage;
    private int mDirection = 0;

    public FadeInPageTransformer(int oldPage) {
        mOldPage = oldPage;
    }

    public void transformPage(final View view, final float position) {
        final int pageWidth = view.getWidth();

        // Before layout the width is zero, and the division below would fail.
        if (pageWidth <= 0) {
            return;
        }

        final ViewPager viewPager = (ViewPager) view.getParent();;

        // Integer division floors, e.g. scrollX 1620 at width 1080 gives page 1.
        final int newPage = viewPager.getScrollX() / pageWidth;

        if (mOldPage != newPage) {
            mDirection = newPage - mOldPage;
            mOldPage = newPage;
            if (mDirection < 0) {
                viewPager.setPageTransformer(true, this);
            } else {
                viewPager.setPageTransformer(false, this);
            }
        }

        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position < 0) { // (-1,0)
            // Moving backward fades this left page with the swipe, e.g. position -0.25 gives alpha
            // 0.75.
            if (mDirection < 0) {
                view.setAlpha(1 + position);
            } else {
                view.setAlpha(1);
            }
            view.setTranslationX(pageWidth * -position);
        } else if (position < 1) { // [0,1)
            if (mDirection < 0) {
                view.setAlpha(1);
            } else {
                view.setAlpha(1 - position);
            }
            view.setTranslationX(pageWidth * -position);
        } else if (position == 0) {
            view.setAlpha(1);
        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
