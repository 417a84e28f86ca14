/*
 * Copies the calling source and product into ItemViewHelper's shared fields, then triggers its
 * click handling for the chosen dialog option.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

internal class ProductClickListener(private val callingFrom: Int, private val product: ProductInfo) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // These are shared fields, so each click overwrites the values left by any earlier dialog.
        ItemViewHelper.callingFrom = callingFrom
        ItemViewHelper.mproduct = product
        ItemViewHelper.performClickListeners()
    }
}
