/*
 * Holds a nullable product, an mOnlyThisProduct flag that starts false, and a preview count that
 * starts at zero.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class IssuePreviewEvent {
    var mProduct: ProductInfo? = null
    var mOnlyThisProduct: Boolean = false
    var mPreviewCount: Int = 0
}
