/*
 * Invisible block that groups others: when it moves vertically during layout, its member blocks
 * shift by the same distance.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.utils.Rect;

/*
 * An invisible BlockView used as a group holding other blocks,
 * which are shifted along with it.
 */
public class GroupView extends BlockView {

    public GroupView(@NonNull Context context, @NonNull Block block) {
        super(context, block);
        setVisibility(INVISIBLE);
    }

    @Override
    public Rect renderRect(Rect originalRect, float scale) {
        Rect newRect = new Rect(originalRect);
        Rect original = originalRect(scale);
        Rect actualRect = getActualRect();

        if (actualRect != null) {
            // The shift equals the group's rendered top minus its designed top, so 200 to 350
            // moves 220..240 to 370..390; before layout the rect comes back unchanged.
            newRect.top = originalRect.top + actualRect.top - original.top;
            newRect.bottom = originalRect.bottom + actualRect.top - original.top;
        }
        return newRect;
    }
}
