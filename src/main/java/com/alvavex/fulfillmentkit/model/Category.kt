/*
 * Describes one category: an id, a name and the ids of its issues. All three are readable only
 * from outside.
 */
package com.alvavex.fulfillmentkit.model

class Category {
    var id: Long = 0
        private set
    var name: String? = null
        private set
    var issue_ids: ArrayList<Long>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val category = other as Category

        if (id != category.id) return false
        // Equal only when id, name and issue_ids all match, with issue order mattering.
        return if (name != category.name) false else issue_ids == category.issue_ids
    }

    override fun hashCode(): Int {
        var result = (id xor (id ushr 32)).toInt()
        result = 31 * result + if (name != null) name!!.hashCode() else 0
        result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
        return result
    }
}
