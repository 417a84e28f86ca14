package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Crossfade with both pages held in place. Alpha falls linearly with distance from the centre.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            // For example, position -0.3 gives alpha 0.7.
            view.setAlpha(1 + position);
            // This offsets the page by the distance it has scrolled, so it does not slide.
            view.setTranslationX(pageWidth * -position);

        } else if (position <= 1) { // (0,1]
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
