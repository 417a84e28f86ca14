/*
 * Plain FrameLayout with no added behaviour; the shorter constructors pass null attributes and
 * default style 0.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlideView extends FrameLayout {
    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }
}
