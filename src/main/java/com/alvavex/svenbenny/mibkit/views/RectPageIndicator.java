package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A row of rectangles, one per vertical, each as tall as its vertical is long; the current one is opaque.
 */
public class RectPageIndicator extends SlideShowPageIndicator {
    private final Paint mPaint = new Paint();
    private ArrayList<Float> mRectHeights = new ArrayList<>();

    public RectPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFFFFFFF);
    }

    public void setRectHeights(ArrayList<Float> heights) {
        mRectHeights = heights;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mRectHeights.size();
        if (count == 0) return;
        float max = Collections.max(mRectHeights);
        float gap = getResources().getDisplayMetrics().density;
        float width = (getWidth() - gap * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            float left = i * (width + gap);
            mPaint.setAlpha(i == mCurrentPage ? 255 : 100);
            canvas.drawRect(left, 0, left + width, getHeight() * mRectHeights.get(i) / max, mPaint);
        }
    }
}
