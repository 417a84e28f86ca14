/*
 * Button that, when the enable_material_design_ui boolean resource is true, replaces its
 * background with the rounded brand-color purchase drawable. Otherwise it keeps the background
 * from AppCompatButton and the layout attributes.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * purchase button styled with the brand color, with rounded corners (only added on Material-Style UI)
 */
class AlvaVexPurchaseButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        decideView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        decideView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        decideView(context)
    }

    /**
     * Every constructor calls this after super has applied the XML attributes, so with the flag
     * on, a background set in layout is overwritten.
     */
    internal fun decideView(context: Context) {
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            // The background property maps to setBackground, available from API 16; earlier
            // releases set the same drawable through setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
            } else {
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round))
            }
        }
    }
}
