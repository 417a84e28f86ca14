/*
 * Draws a block as a rounded rectangle that is filled, outlined or both, chosen by bit 1 (fill)
 * and bit 2 (stroke) of the block part value. onLayout recomputes the rectangles and corner radius
 * from the current view size, and onDraw paints them with the fill and stroke paints inherited
 * from ShapeView.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

public class RectView extends ShapeView {
    private final RectF mOuterRect = new RectF();
    private float mOuterRadius;
    private final RectF mStrokeRect = new RectF();

    public RectView(Context context, ShapeBlock shapeBlock) {
        super(context, shapeBlock);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        this.mOuterRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
        // The radius is the block's fraction of half the shorter side; e.g. 0.5 on a 200 x 100
        // view gives 0.5 * 100 / 2 = 25 pixels.
        this.mOuterRadius = (float) (this.mShapeBlock.getRoundCornerRadius() * Math.min(getHeight(), getWidth()) / 2.0d);
        if ((this.mShapeBlock.getBlockPart() & 2) != 0) {
            this.mStrokeRect.set(this.mOuterRect);
            // Insets by half the stroke width on each side, so a stroke centered on the
            // rectangle's edge stays within the view bounds.
            this.mStrokeRect.inset(pxFromDp(this.mShapeBlock.getStrokeWidth() / 2.0d), pxFromDp(this.mShapeBlock.getStrokeWidth() / 2.0d));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((this.mShapeBlock.getBlockPart() & 1) != 0) {
            canvas.drawRoundRect(this.mOuterRect, this.mOuterRadius, this.mOuterRadius, this.mFillPaint);
        }
        if ((this.mShapeBlock.getBlockPart() & 2) != 0) {
            canvas.drawRoundRect(this.mStrokeRect, this.mOuterRadius, this.mOuterRadius, this.mStrokePaint);
        }
    }
}
