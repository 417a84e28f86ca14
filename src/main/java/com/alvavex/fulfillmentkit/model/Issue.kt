/*
 * Holds one issue's catalog data as read-only properties: identifiers, text, release and content
 * details, preview images, image size and preview flags. Within the class only the initializers
 * assign these fields, so callers can read them but never change them. Product identifiers are
 * looked up by key through getProductIdentifier. equals and hashCode use the same eighteen fields,
 * so equal issues always hash alike.
 */
package com.alvavex.fulfillmentkit.model

class Issue {
    var id: Long = 0
        private set
    var position: Int = 0
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    var released_at: String? = null
        private set
    var content_url: String? = null
        private set
    var content_type: String? = null
        private set
    var mib_id: Int = 0
        private set
    var content_id: Int = 0
        private set
    private var preview_images: ArrayList<String>? = null
    /**
     * Returns the same list object typed as List, so callers get no mutating methods through it;
     * it is null when no images were set.
     */
    val previewImages: List<String>?
        get() = preview_images

    var additional_file_url: String? = null
        private set
    private var product_identifiers: HashMap<String, String>? = null
    val type = ""
    var interactable_preview_enable: Boolean = false
        private set
    var vertical_preview_to_index: Int = 0
        private set
    var enable_mib_read_backwards: Boolean = false
        private set
    var image_width: String? = null
        private set
    var image_height: String? = null
        private set

    /**
     * Requires product_identifiers to be present, because the !! throws NullPointerException when
     * the map is null; an unknown key returns null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }

    /**
     * Kotlin's == on the nullable fields is null-safe, so two nulls count as equal and a null
     * never equals a non-null value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // The cast cannot fail, because the javaClass check above has already rejected other
        // classes.
        val issue = other as Issue

        if (id != issue.id) return false
        if (position != issue.position) return false
        if (mib_id != issue.mib_id) return false
        if (content_id != issue.content_id) return false
        if (title != issue.title) return false
        if (description != issue.description) return false
        if (released_at != issue.released_at) return false
        if (content_url != issue.content_url) return false
        if (content_type != issue.content_type) return false
        if (preview_images != issue.preview_images) return false
        if (additional_file_url != issue.additional_file_url) return false
        if (product_identifiers != issue.product_identifiers) return false

        if (type != issue.type) return false
        if (interactable_preview_enable != issue.interactable_preview_enable) return false
        if (vertical_preview_to_index != issue.vertical_preview_to_index) return false
        if (enable_mib_read_backwards != issue.enable_mib_read_backwards) return false

        return if (image_width != issue.image_width) false else image_height == issue.image_height
    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into 32 bits by xoring its high half into its low half. For example,
        // id 4294967298 (2^32 + 2) gives 2 xor 1 = 3.
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + position
        // Null fields add 0, so a missing value still takes part in the hash without throwing.
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (released_at?.hashCode() ?: 0)
        result = 31 * result + (content_url?.hashCode() ?: 0)
        result = 31 * result + (content_type?.hashCode() ?: 0)
        result = 31 * result + mib_id
        result = 31 * result + content_id
        result = 31 * result + (preview_images?.hashCode() ?: 0)
        result = 31 * result + (additional_file_url?.hashCode() ?: 0)
        result = 31 * result + (product_identifiers?.hashCode() ?: 0)

        // The fields are combined in a different order than equals compares them, but the set of
        // fields is the same, and that is all that hash consistency needs.
        result = 31 * result + (image_width?.hashCode() ?: 0)
        result = 31 * result + (image_height?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        // Booleans add 1 for true and 0 for false.
        result = 31 * result + if (interactable_preview_enable) 1 else 0
        result = 31 * result + vertical_preview_to_index
        result = 31 * result + if (enable_mib_read_backwards) 1 else 0
        return result
    }

}
