/*
 * Holds one issue's fields as parsed from JSON, with property names matching the snake_case keys.
 * isUpToDate and isEntitled are the only mutable properties, and every other property is
 * read-only.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Issue} instead.")
class ServicePlusIssue {
    var isUpToDate: Boolean = false
    var isEntitled : Boolean = false

    val image_width: String? = null
    val image_height: String? = null
    private val preview_images: ArrayList<String>? = null
    /**
     * Returns the same list object as preview_images, or null when there are no preview images.
     */
    val previewImages: List<String>?
        get() = preview_images
    private val product_identifiers: HashMap<String, String>? = null
    val content_url: String? = null
    val released_at: String? = null
    val id: Long = 0
    val position: Int = 0
    val mib_id: Int = 0
    val title: String? = null
    val description: String? = null
    val content_id: Int = 0
    val content_type: String? = null
    val vertical_preview_to_index: Int = 0
    val enable_mib_read_backwards: Boolean = false
    val interactable_preview_enable: Boolean = false
    val additional_file_url: String? = null
    val type: String = ""

    /**
     * Returns null when the key is missing. Throws NullPointerException when product_identifiers
     * is null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }
}
