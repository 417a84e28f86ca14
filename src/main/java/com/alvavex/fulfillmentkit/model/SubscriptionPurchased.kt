/*
 * Wraps a single purchase_time string; equality and hash depend only on that value, with null
 * treated as a value of its own.
 */
package com.alvavex.fulfillmentkit.model

class SubscriptionPurchased {
    var purchase_time: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as SubscriptionPurchased?

        return if (purchase_time != null) purchase_time == that!!.purchase_time else that!!.purchase_time == null
    }

    override fun hashCode(): Int {
        // A null time hashes to 0, matching equals, where two null times are equal.
        val result = if (purchase_time != null) purchase_time!!.hashCode() else 0
        return result
    }
}
