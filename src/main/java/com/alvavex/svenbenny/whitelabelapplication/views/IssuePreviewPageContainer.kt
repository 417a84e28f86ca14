package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

// Container for a ViewPager of preview pages. It forwards its touches to the pager and
// listens to the pager's page changes; below API 18 it invalidates itself while the
// pager is scrolling so that the pages get redrawn.
class IssuePreviewPageContainer : FrameLayout, ViewPager.OnPageChangeListener {

    // true while the pager is scrolling and we need to redraw (below API 18 only)
    private var mNeedsRedraw: Boolean = false

    // view pager we're watching
    private var mPager: ViewPager? = null

    // Lets children draw outside their bounds and, below API 16, uses a software layer.
    private fun init() {
        // Lets pages be drawn outside this container's bounds.
        clipChildren = false

        if (Build.VERSION.SDK_INT < 16)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    // Forwards touches to the pager when one is set.
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (mPager == null) {
            return super.onTouchEvent(ev)
        }
        // Touches anywhere in the container drive the pager, not only those inside the pager's own
        // bounds.
        return mPager!!.dispatchTouchEvent(ev)
    }

    // Below API 18, keep redrawing while the pager is not idle.
    override fun onPageScrollStateChanged(state: Int) {
        if (Build.VERSION.SDK_INT < 18) {
            // redraw while the pager is scrolling
            mNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (mNeedsRedraw) {
            // Invalidates on every scroll callback while the flag is set. The flag is only ever
            // set below API 18.
            invalidate()
        }
    }

    override fun onPageSelected(position: Int) {
        // do nothing
    }

    // Set our pager and start receiving page change updates from it.
    fun setViewPager(pager: ViewPager) {
        mPager = pager
        // This replaces any listener already set on the pager with this one.
        mPager!!.setOnPageChangeListener(this)
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }
}
