package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.alvavex.svenbenny.mibkit.events.JumpEvent;

import de.greenrobot.event.EventBus;

/**
 * The scrubber's strip of vertical thumbnails; picking one jumps to that vertical.
 */
public class ScrubberView extends Gallery {

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            JumpEvent event = new JumpEvent();
            event.mVerticalPosition = position;
            EventBus.getDefault().post(event);
        });
    }
}
