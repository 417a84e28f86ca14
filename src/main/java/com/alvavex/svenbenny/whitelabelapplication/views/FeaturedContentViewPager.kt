package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class FeaturedContentViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
