package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Paint;

import com.alvavex.semblekit.model.blocks.ShapeBlock;

/**
 * Base of the shape blocks: fill and stroke paints from the block.
 */
public class ShapeView extends BlockView {
    protected final ShapeBlock mShapeBlock;
    protected final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeView(Context context, ShapeBlock block) {
        super(context, block);
        mShapeBlock = block;
        mFillPaint.setColor(block.getFillColor());
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setColor(block.getStrokeColor());
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(pxFromDp(block.getStrokeWidth()));
    }
}
