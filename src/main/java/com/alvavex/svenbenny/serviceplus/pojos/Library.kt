/*
 * Exposes a parsed library response through getters that reduce nested JSON objects to ids, flags
 * and strings. These cover featured content, the layout template, subscription and expired-product
 * ids with their expiry strings, and the issues in each category. Private nested classes mirror
 * the JSON structure. templateType, enableLibUI, activeSubscriptionProducts and
 * getSubscriptionExpiryDate use !! on their sources, so they need app_view or
 * active_subscription_products to be present, or they throw NullPointerException.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("")
class Library {
    val available_issues: ArrayList<Long>? = null
    val entitlements: ArrayList<Long>? = null
    val deleted_issue_ids: ArrayList<Long>? = null
    val unmapped_issue_ids: List<Long>? = null

    val available_subscription_products: List<Long>? = null

    val featuredContentType: String?
        get() = if (featured_content != null) featured_content!!.content_type else null

    /**
     * Returns "default" whenever the library UI is disabled, whatever template_type holds. When
     * the UI is enabled, a null template_type throws.
     */
    val templateType: String
        get() = if (app_view!!.library_layout!!.enable_library_ui) app_view!!.library_layout!!.template_type!! else "default"

    val enableLibUI: Boolean?
        get() = app_view!!.library_layout!!.enable_library_ui

    /**
     * Returns -1 when there is no featured content, because the Long result cannot be null.
     */
    val featuredContentId: Long
        get() = if (featured_content != null) featured_content!!.id else -1

    /**
     * Builds a new list of ids on each call, in the same order as active_subscription_products.
     */
    val activeSubscriptionProducts: List<Long>
        get() {
            val productList = ArrayList<Long>()
            for (product in active_subscription_products!!) {
                productList.add(product.id)
            }
            return productList
        }

    private var featured_content: FeaturedContent? = null

    private var expired_products: List<ExpiredProduct>? = null
    private var categories: HashMap<String, List<Long>>? = null
    /**
     * Get the issue ids of the expired products.
     */
    val expiredProducts: List<Long>?
        get() {
            // A null expired_products gives null, while an empty one gives an empty list.
            if (expired_products != null) {
                val productList = ArrayList<Long>()
                for (product in expired_products!!) {
                    productList.add(product.issue_id)
                }
                return productList
            }
            return null
        }

    val banners: List<Banner>? = null
    val banner_display_time: Int = 0

    /**
     * Copies the keys into a new list, so callers cannot change categories through it. The order
     * follows the HashMap and is not defined. A null categories gives an empty list.
     */
    private val categoryKeys: List<String>
        get() {
            if (categories != null) {
                val categoryList = ArrayList<String>()
                categoryList.addAll(categories!!.keys)
                return categoryList
            } else return ArrayList()
        }

    private var app_view: AppView? = null
    private var active_subscription_products: List<SubscriptionProduct>? = null

    private var isUpToDate: Boolean = false

    fun getCategories(): List<String> {
        return this.categoryKeys
    }

    /**
     * Returns null for an unknown category name, and throws if categories itself is null.
     */
    fun getIssuesInCategory(category: String): List<Long>? {
        return this.categories!![category]
    }

    /**
     * Widens the Int id to Long before comparing. The first product with that id wins.
     */
    fun getSubscriptionExpiryDate(id: Int): String? {
        for (product in active_subscription_products!!) {
            if (product.id == id.toLong()) {
                return product.expires_at
            }
        }
        return null
    }

    /**
     * Matches on issue_id rather than on a product id. Returns null when expired_products is null
     * or when no entry matches.
     */
    fun getExpiredProductExpiryDate(id: Long): String? {
        if (expired_products != null) {
            for (product in expired_products!!) {
                if (product.issue_id == id) {
                    return product.expires_at
                }
            }
        }
        return null
    }


    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    /**
     * Private class to parse the JSON response for featured content.
     */
    private class FeaturedContent {
        internal var content_type: String? = null
        internal var id: Long = 0
    }

    /**
     * Private class to parse the expired products JSON.
     */
    private class ExpiredProduct {
        var issue_id: Long = 0
        var expires_at: String? = null
    }

    /**
     * Private class to parse the active subscription products JSON.
     */
    private class SubscriptionProduct {
        var id: Long = 0
        var expires_at: String? = null
    }

    /**
     * Private nested classes to parse the JSON response for Library Layout Configuration.
     */
    private class AppView {

        /**
         * Starts as a default LibraryLayout, which has the UI disabled and the template set to
         * "default".
         */
        internal val library_layout = LibraryLayout()

        internal class LibraryLayout {
            internal var enable_library_ui = false
            internal var template_type: String? = "default"
        }
    }


}
