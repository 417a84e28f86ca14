/*
 * Holds a banner's image and link. Gson reads it through BannerTypeAdapter. Equality and hashing
 * both use the two fields.
 */
package com.alvavex.fulfillmentkit.model

import com.google.gson.annotations.JsonAdapter
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter

@JsonAdapter(value = BannerTypeAdapter::class)
class Banner {
    var image: String? = null
    var link: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val banner = other as Banner

        // Equal only when both image and link match, with two nulls counted as matching.
        return if (image != banner.image) false else link == banner.link
    }

    override fun hashCode(): Int {
        // A null field adds 0, which keeps hashCode consistent with equals.
        var result = if (image != null) image!!.hashCode() else 0
        result = 31 * result + if (link != null) link!!.hashCode() else 0
        return result
    }
}
