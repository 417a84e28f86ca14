package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The box laid over a block found by the text search.
 */
public class HighlightBlockLayout extends FrameLayout {

    public HighlightBlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
