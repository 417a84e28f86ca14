package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame of an inline popup block; popup actions show and hide it.
 */
public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context) {
        super(context);
    }
}
