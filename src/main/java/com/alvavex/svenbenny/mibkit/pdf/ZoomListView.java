package com.alvavex.svenbenny.mibkit.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the PDF viewer; readers leave touches on it to the list itself.
 */
public class ZoomListView extends ListView {

    public ZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
