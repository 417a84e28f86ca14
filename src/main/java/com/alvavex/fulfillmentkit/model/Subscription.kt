/*
 * Holds one subscription's catalog data as read-only properties: identity, text, product
 * identifiers keyed by name, secondary images, image size, availability, the issue ids it covers,
 * and whether it appears in the issues grid. Within the class only the initializers assign the
 * fields. getProductIdentifier and displayInIssuesGrid give access to the two private ones. equals
 * and hashCode use the same eleven fields.
 */
package com.alvavex.fulfillmentkit.model

class Subscription {
    var id: Long = 0
        private set
    var position: Int = 0
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    private var product_identifiers: HashMap<String, String>? = null
    private var secondary_images: ArrayList<String>? = null
    val secondaryImages: List<String>?
        get() = secondary_images
    var image_width: String? = null
        private set
    var image_height: String? = null
        private set
    var available: Boolean = false
        private set
    var issues: ArrayList<Long>? = null
        private set
    private var display_in_issues_grid: Boolean = false

    /**
     * The !! throws NullPointerException when product_identifiers is absent; an unknown key
     * returns null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }

    fun displayInIssuesGrid(): Boolean {
        return display_in_issues_grid
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // The nullable cast followed by that!! cannot fail, because null and other classes were
        // rejected just above.
        val that = other as Subscription?

        if (id != that!!.id) return false
        if (position != that.position) return false
        if (available != that.available) return false
        if (display_in_issues_grid != that.display_in_issues_grid) return false
        if (title != that.title) return false
        if (description != that.description) return false
        if (product_identifiers != that.product_identifiers) return false
        if (secondary_images != that.secondary_images) return false
        if (image_width != that.image_width) return false
        return if (image_height != that.image_height) false else issues == that.issues
    }

    /**
     * Folds the 64-bit id as in the other models; null fields add 0 and booleans add 1 or 0.
     */
    override fun hashCode(): Int {
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + position
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (product_identifiers?.hashCode() ?: 0)
        result = 31 * result + if (available) 1 else 0
        result = 31 * result + if (display_in_issues_grid) 1 else 0
        result = 31 * result + (secondary_images?.hashCode() ?: 0)

        result = 31 * result + (image_width?.hashCode() ?: 0)
        result = 31 * result + (image_height?.hashCode() ?: 0)
        result = 31 * result + (issues?.hashCode() ?: 0)
        return result
    }
}
