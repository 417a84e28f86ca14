/*
 * Holds a user's library state: issue id lists, entitlements, subscription products, expired
 * products, featured content, banners, deleted ids and named categories of issue ids. Private
 * nested records carry per-product expiry dates and the featured content. The public getters
 * flatten these records into id lists or look up one value by id. Some getters use !! on their
 * backing field and so require it to be present, while others fall back to null, -1 or an empty
 * list.
 */
package com.alvavex.fulfillmentkit.model

class Library {
    var available_issues: List<Long>? = null
        private set

    val unmapped_issue_ids: List<Long>? = null
    private val expired_products: List<ExpiredProduct>? = null
    private val featured_content: FeaturedContent? = null
    private val app_view: AppView? = null

    val entitlements: List<Long>? = null
    var available_subscription_products: List<Long>? = null
        private set
    private val active_subscription_products: List<SubscriptionProduct>? = null
    val banners: List<Banner>? = null
    val banner_display_time: Int = 0
    var deleted_issue_ids: ArrayList<Long>? = null
        private set

    private val categories: HashMap<String, List<Long>>? = null

    /**
     * Null both when no featured content exists and when that content has no type.
     */
    val featuredContentType: String?
        get() {
            if (featured_content != null) {
                return featured_content.content_type
            }
            return null
        }
    /**
     * Uses -1 as the "no featured content" value; callers can check hasFeaturedContent first to
     * tell this apart from a real id.
     */
    val featuredContentId: Long
        get() {
            if (featured_content != null) {
                return featured_content.id
            }
            return -1
        }

    /**
     * Builds a fresh list of ids on each call, in the order of active_subscription_products.
     * Throws NullPointerException through !! when that list is absent.
     */
    val activeSubscriptionProducts: List<Long>
        get() {
            val ids = ArrayList<Long>()
            for (subscriptionProduct in active_subscription_products!!) {
                ids.add(subscriptionProduct.id)
            }
            return ids
        }
    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    /**
     * The Int parameter is widened to Long for the comparison, so id 7 matches a product whose id
     * is 7L. Returns the first match, or null when none matches. The !! throws when the list is
     * absent.
     */
    fun getSubscriptionExpiryDate(id: Int): String? {
        for (subscription in active_subscription_products!!) {
            if (subscription.id == id.toLong()) {
                return subscription.expires_at
            }
        }
        return null
    }

    /**
     * Unlike the subscription lookup, this tolerates an absent list and returns null in that case.
     * Otherwise the first product with a matching issue_id wins.
     */
    fun getExpiredProductExpiryDate(id: Long): String? {
        if (expired_products != null) {
            for (expiredProduct in expired_products) {
                if (expiredProduct.issue_id == id) {
                    return expiredProduct.expires_at
                }
            }
        }
        return null
    }


    /**
     * Keeps absent and empty apart: null when expired_products is missing, and an empty list when
     * it is present with no entries.
     */
    val expiredProducts: List<Long>?
        get() {
            var ids: ArrayList<Long>? = null
            if (expired_products != null) {
                ids = ArrayList()
                for (expiredProduct in expired_products) {
                    ids.add(expiredProduct.issue_id)
                }
            }
            return ids
        }

    /**
     * Copies the map's keys into a new list, so callers cannot change categories through it. The
     * order follows HashMap iteration, not insertion. The list is empty when there are no
     * categories.
     */
    fun getCategories(): List<String> {
        val names = ArrayList<String>()
        if (categories != null) {
            names.addAll(categories.keys)
        }
        return names
    }

    /**
     * The !! throws NullPointerException when categories is absent; an unknown category name
     * returns null.
     */
    fun getIssuesInCategory(category: String): List<Long>? {
        return categories!![category]
    }

    /**
     * Pairs an issue id with its expiry string; expiredProducts and getExpiredProductExpiryDate
     * read only these two fields.
     */
    private class ExpiredProduct {
        internal var issue_id: Long = 0
        internal var expires_at: String? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            // that!! cannot throw, because other was already checked for null.
            val that = other as ExpiredProduct?
            return if (issue_id != that!!.issue_id) false else expires_at == that.expires_at
        }

        override fun hashCode(): Int {
            var result = (issue_id xor issue_id.ushr(32)).toInt()
            // Hashing requires expires_at to be set, since !! throws on null, even though equals
            // accepts null there.
            result = 31 * result + expires_at!!.hashCode()
            return result
        }
    }

    /**
     * Pairs a subscription product id with its expiry string, read by activeSubscriptionProducts
     * and getSubscriptionExpiryDate.
     */
    private class SubscriptionProduct {
        internal var id: Long = 0
        internal var expires_at: String? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as SubscriptionProduct?
            return if (id != that!!.id) false else expires_at == that.expires_at
        }

        override fun hashCode(): Int {
            var result = (id xor id.ushr(32)).toInt()
            result = 31 * result + expires_at!!.hashCode()
            return result
        }
    }


    /**
     * Its hash starts from content_type and then mixes in the folded id, so a null content_type
     * makes hashCode throw through !!.
     */
    private class FeaturedContent {
        internal var id: Long = 0
        internal var content_type: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false
            val that = o as FeaturedContent?
            return if (id != that!!.id) false else content_type == that.content_type
        }

        override fun hashCode(): Int {
            var result = content_type!!.hashCode()
            result = 31 * result + (id xor id.ushr(32)).toInt()
            return result
        }
    }

    /**
     * Carries layout defaults: template type "default" and the library UI turned off.
     */
    private class AppView {
        internal val library_layout = LibraryLayout()

        internal class LibraryLayout {
            var template_type = "default"
            var enable_library_ui: Boolean = false
        }
    }

    /**
     * Categories are compared only through getCategories, so two libraries with the same category
     * names but different issue lists per category are equal. app_view is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val library = other as Library
        if (banner_display_time != library.banner_display_time) return false
        if (available_issues != library.available_issues) return false
        if (entitlements != library.entitlements) return false
        if (unmapped_issue_ids != library.unmapped_issue_ids) return false
        if (expired_products != library.expired_products) return false
        if (featured_content != library.featured_content) return false

        if (available_subscription_products != library.available_subscription_products) return false
        if (active_subscription_products != library.active_subscription_products) return false
        if (deleted_issue_ids != library.deleted_issue_ids) return false
        return if (banners != library.banners) false else getCategories() == library.getCategories()
    }

    override fun hashCode(): Int {
        // Each step adds a field's hash and then multiplies by 31, and the categories term is
        // added last without multiplying. With every list null, banner_display_time 0 and no
        // categories, each step stays 0 until the empty category list adds its hash of 1, giving a
        // result of 1.
        var result = (if (available_issues != null) available_issues!!.hashCode() else 0) * 31
        result =(result + (entitlements?.hashCode() ?: 0)) * 31
        result = (result + (unmapped_issue_ids?.hashCode() ?: 0)) * 31
        result = (result + (expired_products?.hashCode() ?: 0)) * 31
        result = (result + (featured_content?.hashCode() ?: 0)) * 31
        result = (result + (app_view?.hashCode() ?: 0)) * 31

        result = (result + (available_subscription_products?.hashCode() ?: 0)) * 31
        result = (result + (active_subscription_products?.hashCode() ?: 0)) * 31
        result = (result + (banners?.hashCode() ?: 0)) * 31
        result = (result + banner_display_time) * 31
        result = (result + (deleted_issue_ids?.hashCode() ?: 0)) * 31
        result = (result + getCategories().hashCode())
        return result
    }

}
