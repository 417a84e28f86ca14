/*
 * Holds one subscription's parsed fields in the same style as ServicePlusIssue. It adds secondary
 * images, a list of issue ids and a private grid-display flag that displayInIssuesGrid returns.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Subscription} instead.")
class ServicePlusSubscription {

    var isUpToDate: Boolean = false
    val image_width: String? = null
    val image_height: String? = null
    private val secondary_images: ArrayList<String>? = null
    val secondaryImages: List<String>?
        get() = secondary_images
    private val product_identifiers: HashMap<String, String>? = null
    val id: Long = 0
    val position: Int = 0
    val title: String? = null
    val description: String? = null
    private val display_in_issues_grid: Boolean = false
    val available: Boolean = false
    val issues: ArrayList<Long>? = null

    /**
     * Returns null when the key is missing. Throws NullPointerException when product_identifiers
     * is null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }

    fun displayInIssuesGrid(): Boolean {
        return display_in_issues_grid
    }

}
