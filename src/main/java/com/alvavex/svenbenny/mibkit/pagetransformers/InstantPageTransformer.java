/*
 * Shows only the page whose position lies in [0,1), fully opaque and pinned in place, and hides
 * every other page, so pages switch with no visible slide.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.support.v4.view.ViewPager;
import android.view.View;

public class InstantPageTransformer implements ViewPager.PageTransformer {
    public void transformPage(View view, float position) {
        // [0 to 1[ to visible
        if (position >= 0 && position < 1) {
            view.setAlpha(1.0f);

            int pageWidth = view.getWidth();
            view.setTranslationX(pageWidth * -position);
            return;
        }

        // Everything else hidden
        view.setAlpha(0.0f);
    }
}
