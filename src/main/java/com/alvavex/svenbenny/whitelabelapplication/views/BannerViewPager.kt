package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class BannerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var mListener: BannerViewPagerTouchListener? = null

    fun setListener(listener: BannerViewPagerTouchListener) {
        mListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> mListener?.removeCallback()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mListener?.scheduleCallback()
        }
        return super.dispatchTouchEvent(ev)
    }

    interface BannerViewPagerTouchListener {
        fun removeCallback()
        fun scheduleCallback()
    }
}
