/*
 * Draws a block as an ellipse filling the view, with fill and stroke each switched on by a bit of
 * the block part; onLayout sizes the ovals and onDraw paints them with the inherited paints.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class OvalView extends ShapeView {
    private final RectF mOuterOval;
    private final RectF mStrokeOval;

    public OvalView(Context context, ShapeBlock block) {
        super(context, block);
        mOuterOval = new RectF();
        mStrokeOval = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mOuterOval.set(0, 0, getWidth(), getHeight());

        // bit 2: stroke
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            mStrokeOval.set(mOuterOval);
            // Insetting by half the stroke keeps the centred stroke inside the view; a 4dp stroke
            // at density 2 insets 4px per side, turning 100x60 into 4,4,96,56.
            mStrokeOval.inset(pxFromDp(mShapeBlock.getStrokeWidth() / 2.0), pxFromDp(mShapeBlock.getStrokeWidth() / 2.0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bit 1: fill, bit 2: stroke
        if ((mShapeBlock.getBlockPart() & 1) != 0) {
            canvas.drawOval(mOuterOval, mFillPaint);
        }
        if ((mShapeBlock.getBlockPart() & 2) != 0) {
            // The stroke oval is sized only when the stroke bit is set, which matches this check.
            canvas.drawOval(mStrokeOval, mStrokePaint);
        }
    }
}
