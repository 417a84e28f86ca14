/*
 * Wraps a single access_revoked flag. Two instances are equal when the flags match, and the hash
 * is 1 or 0.
 */
package com.alvavex.fulfillmentkit.model

class CheckAccess {
    var access_revoked: Boolean = false
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as CheckAccess

        return access_revoked == that.access_revoked
    }

    override fun hashCode(): Int {
        return (if (access_revoked) 1 else 0)
    }
}
