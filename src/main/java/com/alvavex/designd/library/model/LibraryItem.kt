/*
 * Defines the contract shared by library entries: each has an id, a layout type and an item type,
 * and is Parcelable. The companion holds the market keys, the layout and item type codes, and -1
 * values for a missing id or size.
 */
package com.alvavex.designd.library.model

import android.os.Parcelable

interface LibraryItem : Parcelable {
    val id: Long
    val layoutType: Int
    val type: Long

    /**
     * These markers have source retention only, so they are not kept at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class LayoutType

    @Retention(AnnotationRetention.SOURCE)
    annotation class ProductMarket

    @Retention(AnnotationRetention.SOURCE)
    annotation class ItemType

    companion object {
        const val GOOGLE_MARKET_KEY = "google"
        const val AMAZON_MARKET_KEY = "amazon"
        const val APPLE_MARKET_KEY = "apple"

        const val LAYOUT_TYPE_BANNER = 0
        const val LAYOUT_TYPE_SMALL = 1
        const val LAYOUT_TYPE_MEDIUM = 2
        const val LAYOUT_TYPE_BIG = 3

        const val TYPE_LOCAL_ISSUE = 0L
        const val TYPE_ISSUE = 1L
        const val TYPE_SUBSCRIPTION = 2L
        const val TYPE_BANNER = 3L
        const val TYPE_FEATURED = 4L

        const val NO_ID = -1L
        const val NO_SIZE = -1
    }
}
