package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.viewpagerindicator.PageIndicator;

/**
 * A row of circles, one per page, the current one filled; a looping slide show counts its real pages.
 */
public class SlideShowPageIndicator extends View implements PageIndicator {
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    int mCurrentPage;
    boolean mVertical;

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagePaint.setColor(0x00000000);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xFFDDDDDD);
        mStrokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mFillPaint.setColor(0xFFFFFFFF);
    }

    public void setPageColor(int color) {
        mPagePaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter instanceof SlideShowAdapter) return ((SlideShowAdapter) adapter).getRealCount();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) return;
        float radius = 3 * getResources().getDisplayMetrics().density;
        float spacing = radius * 3;
        float along = ((mVertical ? getHeight() : getWidth()) - spacing * (count - 1)) / 2f;
        float across = (mVertical ? getWidth() : getHeight()) / 2f;
        for (int i = 0; i < count; i++) {
            float a = along + i * spacing;
            float x = mVertical ? across : a;
            float y = mVertical ? a : across;
            canvas.drawCircle(x, y, radius, i == mCurrentPage % count ? mFillPaint : mPagePaint);
            canvas.drawCircle(x, y, radius, mStrokePaint);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        view.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }
}
