/*
 * Draws a block as a circle centred in the view, with fill and stroke each switched on by a bit of
 * the block part.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class CircleView extends ShapeView {
    private float mOuterRadius;

    public CircleView(Context context, ShapeBlock block) {
        super(context, block);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The radius is half the shorter side, so a 100x60 view gives 30.
        mOuterRadius = (float) (Math.min(getHeight(), getWidth()) / 2.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bit 1: fill, bit 2: stroke
        if ((mShapeBlock.getBlockPart() & 1) != 0) {
            canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, mOuterRadius, mFillPaint);
        }
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            // Shrinking the radius by half the stroke keeps the centred stroke inside the view;
            // radius 30 with a 4px stroke draws at 28.
            canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, mOuterRadius - pxFromDp(mShapeBlock.getStrokeWidth()) / 2, mStrokePaint);
        }
    }
}
