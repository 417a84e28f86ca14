/*
 * Draws a block as a single straight line, vertical or horizontal, in the block's colour and
 * width; onLayout computes the endpoints and onDraw strokes them.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.alvavex.semblekit.model.blocks.LineBlock;

public class LineView extends BlockView {

    private final LineBlock mBlock;
    private final Paint mPaint;
    private final Point mStartPoint;
    private final Point mToPoint;

    public LineView(@NonNull Context context, @NonNull LineBlock block) {
        super(context, block);
        mBlock = block;
        mPaint = new Paint();
        mPaint.setColor(mBlock.getLineColor());
        // The line width is converted from dp, so 2dp at density 2 gives a 4px stroke.
        mPaint.setStrokeWidth(pxFromDp(mBlock.getLineWidth()));
        mPaint.setStyle(Paint.Style.STROKE);
        mStartPoint = new Point(0, 0);
        mToPoint = new Point(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The offset is half the space left across the line's thickness axis after taking out the
        // stroke width; a 20px-wide view with a 4px stroke gives 8.
        int offset = (int) (((mBlock.isVerticalDivider() ? r - l : b - t) - pxFromDp(mBlock.getLineWidth())) / 2.0);
        // A vertical divider runs the full height at x offset; a horizontal one spans the full
        // width at y offset.
        if (mBlock.isVerticalDivider()) {
            mStartPoint.x = offset;
            mStartPoint.y = 0;
            mToPoint.x = offset;
            mToPoint.y = getHeight();
        } else { // horizontal divider
            mStartPoint.x = 0;
            mStartPoint.y = offset;
            mToPoint.x = getWidth();
            mToPoint.y = offset;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(mStartPoint.x, mStartPoint.y, mToPoint.x, mToPoint.y, mPaint);
    }

}
