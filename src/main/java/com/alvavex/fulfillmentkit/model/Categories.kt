/*
 * Pairs a brand id with its list of categories. Setters are private, so outside code can only read
 * the values.
 */
package com.alvavex.fulfillmentkit.model

class Categories {
    var brand_id: Long = 0
        private set
    var categories: ArrayList<Category>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as Categories

        if (brand_id != that.brand_id) return false
        // Lists compare element by element in order, and two null lists are equal.
        return if (categories != null) categories == that.categories else that.categories == null
    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves.
        var result = (brand_id xor (brand_id ushr 32)).toInt()
        result = 31 * result + if (categories != null) categories!!.hashCode() else 0
        return result
    }
}
