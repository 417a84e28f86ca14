package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the PDF reader's pages.
 */
public class PdfViewPager extends ViewPager {

    public PdfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
