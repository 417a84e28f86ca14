package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

class FavoriteStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CheckBox(context, attrs) {
    init {
        setButtonDrawable(android.R.drawable.btn_star)
    }
}
