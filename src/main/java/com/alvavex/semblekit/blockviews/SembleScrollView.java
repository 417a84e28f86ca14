/*
 * A scroll view whose single child is a ViewGroup of block views. On every scroll it sends each
 * block a hide or show hint and the new scroll position.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class SembleScrollView extends ScrollView {
    public SembleScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
        ViewGroup viewGroup = (ViewGroup) getChildAt(0);
        if (viewGroup != null) {
            for (int i5 = 0; i5 < viewGroup.getChildCount(); i5++) {
                // Every child of the content group must be a BlockView, or this cast throws.
                BlockView blockView = (BlockView) viewGroup.getChildAt(i5);
                // Blocks outside the window from the scroll offset to the offset plus view height,
                // as this test measures it, get GONE; the rest get VISIBLE.
                if (blockView.getY() > ((float) (getHeight() + i2)) || ((float) blockView.getBottom()) + blockView.getY() < ((float) i2)) {
                    blockView.dispatchDisplayHint(8);
                } else {
                    blockView.dispatchDisplayHint(0);
                }
                blockView.scrollPositionChanged(i, i2, i3, i4);
            }
        }
    }
}
