package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class IssuePreviewPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), ViewPager.OnPageChangeListener {
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mPager: ViewPager? = null
    private var mCurrent = 0

    fun setViewPager(pager: ViewPager) {
        mPager = pager
        mCurrent = pager.currentItem
        pager.setOnPageChangeListener(this)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val count = mPager?.adapter?.count ?: return
        val r = height / 3f
        val start = (width - (count * 3 - 1) * r) / 2 + r
        for (i in 0 until count) {
            mPaint.alpha = if (i == mCurrent) 255 else 80
            canvas.drawCircle(start + i * 3 * r, height / 2f, r, mPaint)
        }
    }

    override fun onPageSelected(position: Int) {
        mCurrent = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
