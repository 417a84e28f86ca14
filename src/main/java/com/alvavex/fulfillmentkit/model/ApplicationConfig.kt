/*
 * Holds an app-wide configuration tree and exposes it through flat getters, each reaching into one
 * nested section such as subscription_api, integrations, advertisement or single_issue. No method
 * in the class writes its fields: the public scalars have private setters and the sections
 * themselves are private, so callers only ever see the getters. Rate-review and single-issue
 * getters fall back to null, false or 0 when their section is absent, and some integration and ad
 * getters do the same for an absent inner entry. The remaining getters use !! and throw
 * NullPointerException, so callers must know a section is present before reading it. equals and
 * hashCode cover the same set of fields and delegate into each section's own equals and hashCode,
 * while rss_feed and android_rate_review take part in neither.
 */
package com.alvavex.fulfillmentkit.model

import androidx.annotation.StringDef

class ApplicationConfig {

    /**
     * Image URL template strings are only stored, compared and hashed here; nothing in this class
     * expands them.
     */
    var issue_image_url_template: String? = null
        private set
    var subscription_image_url_template: String? = null
        private set
    var test_device: Boolean = false
        private set
    /**
     * Defaults to 0 and is returned as stored; equals compares it and hashCode folds it in as a
     * plain Int.
     */
    var max_issue_request_size: Int = 0
        private set
    /**
     * Read only through isRssFeedEnabled and rssFeedUrl. It is left out of equals and hashCode, so
     * two configs that differ only in this section compare equal.
     */
    private var rss_feed: RSSFeed? = null
    /**
     * Read through the rate-review getters, which return false or 0 when this is null. Like
     * rss_feed, it is excluded from equals and hashCode.
     */
    private var android_rate_review: RateReview? = null
    var inclusive_issue_id: Int = 0
        private set
    var progressive_download: Boolean = false
        private set
    var preview_enabled: Boolean = false
        private set
    var forgotten_password_url: String? = null
        private set

    /**
     * Every subscription and my-account getter dereferences this with !!, so all of them throw
     * NullPointerException when the section is missing.
     */
    private var subscription_api: SubscriptionApi? = null
    private var integrations: Integrations? = null
    /**
     * Callers never receive this list itself, only the fresh copies built by liveWindowData.
     */
    private var live_windows: MutableList<LiveWindow>? = null
    private var sharing: Sharing? = null
    private var advertisement: Advertisement? = null
    private var logout: Logout? = null
    private var folder_section: FolderSection? = null
    /**
     * A missing single_issue is tolerated: every single_issue_* getter returns null, 0 or false in
     * that case.
     */
    private var single_issue: SingleIssue? = null
    var folder_image_url_template: String? = null
        private set

    /**
     * Builds a new list of new LiveWindow objects, so a caller that changes what it gets back
     * leaves the stored list untouched. Returns null when live_windows is null and an empty list
     * when it is empty. Copying reads the lateinit name and live_url of each stored entry, which
     * throws UninitializedPropertyAccessException if an entry never had them set; the stored
     * tag_name is never read.
     */
    val liveWindowData: List<LiveWindow>?
        get() {
            if (live_windows != null) {
                val live_windows_temp = ArrayList<LiveWindow>()
                for (live_window in live_windows!!) {
                    val live_window_temp = LiveWindow()
                    live_window_temp.name = live_window.name
                    live_window_temp.live_window_width = live_window.live_window_width
                    live_window_temp.live_window_height = live_window.live_window_height
                    live_window_temp.live_url = live_window.live_url
                    live_window_temp.live_show_external_browser_button = live_window.live_show_external_browser_button
                    // The tag is overwritten instead of copied, so windows named A and B both come
                    // back with tag_name "Live", whatever their stored tags were.
                    live_window_temp.tag_name = "Live"
                    live_windows_temp.add(live_window_temp)
                }
                return live_windows_temp
            }
            return null
        }

    /**
     * Returns the raw state string, which the annotation on SubscriptionApi.state limits to the
     * three companion constants. It can also be null if the state was never set.
     */
    val subscriptionApiState: String?
        get() = subscription_api!!.state

    /**
     * Anything other than STATE_INACTIVE counts as enabled. "test" and "production" give true, and
     * so does a null state, because null != "inactive".
     */
    val isSubscriptionApiEnabled: Boolean
        get() = subscription_api!!.state != STATE_INACTIVE

    /**
     * Needs both subscription_api and its my_account_view to be present; if either is missing,
     * this and the three getters below throw NullPointerException.
     */
    val isMyAccountViewInitialLaunch: Boolean
        get() = subscription_api!!.my_account_view!!.initial_launch

    val myAccountViewWidth: Int
        get() = subscription_api!!.my_account_view!!.width

    val myAccountViewHeight: Int
        get() = subscription_api!!.my_account_view!!.height

    val myAccountViewUrl: String?
        get() = subscription_api!!.my_account_view!!.url

    /**
     * Needs subscription_api and its promotion to be present; the code and message they hold may
     * themselves be null.
     */
    val promotionCode: String?
        get() = subscription_api!!.promotion!!.code

    val promotionMessage: String?
        get() = subscription_api!!.promotion!!.message

    /**
     * Null-safe only for the localytics entry. A missing integrations section still throws, while
     * a missing localytics entry gives null.
     */
    val localyticsKey: String?
        get() = if (integrations!!.localytics != null) {
            integrations!!.localytics!!.key
        } else null

    /**
     * Unlike localyticsKey, this getter and localyticsPushEnabled dereference localytics with !!.
     * A non-null localyticsKey proves the entry exists, so checking that first makes these two
     * calls sound.
     */
    val localyticsSenderId: String?
        get() = integrations!!.localytics!!.sender_id

    val localyticsPushEnabled: Boolean
        get() = integrations!!.localytics!!.enable_push

    /**
     * Follows the same pattern as localyticsKey: null when the omniture entry is absent, while the
     * two omniture getters below throw in that case.
     */
    val omnitureKey: String?
        get() = if (integrations!!.omniture != null) {
            integrations!!.omniture!!.key
        } else null

    val isOmnitureOfflineReportingEnabled: Boolean
        get() = integrations!!.omniture!!.offline_reporting

    val omnitureTrackingServer: String?
        get() = integrations!!.omniture!!.tracking_server

    /**
     * Returns null when there is no flurry entry, but integrations itself must be present.
     */
    val flurryKey: String?
        get() = if (integrations!!.flurry != null) {
            integrations!!.flurry!!.key
        } else null

    /**
     * Applies the same absent-entry rule as flurryKey, here to the google entry.
     */
    val googleAnalyticsKey: String?
        get() = if (integrations!!.google != null) {
            integrations!!.google!!.key
        } else null

    /**
     * The only test is whether the appboy entry is present. Its key may still be null when this
     * returns true.
     */
    val isAppBoyEnabled: Boolean
        get() = integrations!!.appboy != null

    val appBoyKey: String?
        get() = if (integrations!!.appboy != null) {
            integrations!!.appboy!!.key
        } else null

    /**
     * Fiksu has no fields, so its presence is the only thing the config records about it.
     */
    val isFiksuEnabled: Boolean
        get() = integrations!!.fiksu != null

    /**
     * The tapjoy getters have no fallback for a missing entry; if tapjoy is absent, this and the
     * two getters below throw.
     */
    val tapjoyKey: String?
        get() = integrations!!.tapjoy!!.key

    val tapjoySecret: String?
        get() = integrations!!.tapjoy!!.secret

    val tapjoyActionId: String?
        get() = integrations!!.tapjoy!!.zactionid

    /**
     * The sharing getters all require the sharing section and offer no default when it is absent.
     */
    val isSharingEnabled: Boolean
        get() = sharing!!.enabled

    val isPrintEnabled: Boolean
        get() = sharing!!.print_enabled

    val sharingUrl: String?
        get() = sharing!!.url

    /**
     * Both branches yield the same field, so the result is simply the stored frequency string or
     * null. advertisement itself must be present.
     */
    val interstitialFrequency: String?
        get() = if (advertisement!!.interstitial_frequency != null) {
            advertisement!!.interstitial_frequency
        } else null

    /**
     * The ad-network getters return null when their adcolony or admarvel entry is absent, but they
     * still throw when advertisement itself is missing.
     */
    val adColonyAppId: String?
        get() {
            return if (advertisement!!.adcolony != null) {
                advertisement!!.adcolony!!.app_id
            } else null
        }

    val adColonyZoneId: String?
        get() = if (advertisement!!.adcolony != null) {
            advertisement!!.adcolony!!.zone_id
        } else null

    val adMarvelPartnerId: String?
        get() = if (advertisement!!.admarvel != null) {
            advertisement!!.admarvel!!.partner_id
        } else null

    val adMarvelTabBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) {
            advertisement!!.admarvel!!.tab_banner_site_id
        } else null

    val adMarvelInterstitialSiteId: String?
        get() = if (advertisement!!.admarvel != null) {
            advertisement!!.admarvel!!.android_interstitial_site_id
        } else null

    val adMarvelSmartPhoneBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) {
            advertisement!!.admarvel!!.mobile_banner_site_id
        } else null

    /**
     * The logout and folder-section getters require their sections and throw when they are absent.
     */
    val isLogoutEnabled: Boolean
        get() = logout!!.enabled

    /**
     * Returned exactly as stored; this class gives no meaning to particular values.
     */
    val logoutType: Int
        get() = logout!!.logout_type

    val isFolderSectionEnabled: Boolean
        get() = folder_section!!.enabled

    /**
     * The RSS getters require rss_feed and, unlike the rate-review getters, have no default.
     */
    val isRssFeedEnabled: Boolean
        get() = rss_feed!!.enabled

    val rssFeedUrl: String?
        get() = rss_feed!!.feed_url

    /**
     * These are the only section getters that need no section at all: an absent
     * android_rate_review gives false here and 0 for the three counts below.
     */
    val isRateReviewEnabled: Boolean
        get() = if (android_rate_review != null) {
            android_rate_review!!.enabled
        } else false

    val rateReviewMinDays: Int
        get() = if (android_rate_review != null) {
            android_rate_review!!.minimum_days
        } else 0

    val rateReviewAppUseCount: Int
        get() = if (android_rate_review != null) {
            android_rate_review!!.app_use_count
        } else 0

    val rateReviewAppEventCount: Int
        get() = if (android_rate_review != null) {
            android_rate_review!!.app_event_count
        } else 0

    /**
     * Null both when single_issue is absent and when its content_url was never assigned.
     */
    val single_issue_content_url: String?
        get() = if (single_issue != null) {
            single_issue!!.content_url
        } else {
            null
        }

    /**
     * Separates "absent" from "present but unset": with no single_issue this returns null, while a
     * SingleIssue whose title was never assigned yields its default empty string.
     */
    val single_issue_content_title: String?
        get() = if (single_issue != null) {
            single_issue!!.title
        } else {
            null
        }

    /**
     * Null when single_issue is absent, otherwise the section's value, which defaults to "mib" if
     * never assigned.
     */
    val single_issue_content_type: String?
        get() = if (single_issue != null) {
            single_issue!!.content_type
        } else {
            null
        }
    /**
     * 0 stands for "absent" here, so an id of 0 inside a real section reads the same as no
     * section.
     */
    val single_issue_content_id: Long
        get() = if (single_issue != null) {
            single_issue!!.content_id
        } else {
            0
        }

    val single_issue_id: Long
        get() = if (single_issue != null) {
            single_issue!!.id
        } else {
            0
        }

    val single_issue_enable_mib_read_backwards: Boolean
        get() = if (single_issue != null) {
            single_issue!!.enable_mib_read_backwards
        } else {
            false
        }

    // Subscription API
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(value = [com.alvavex.fulfillmentkit.model.ApplicationConfig.STATE_INACTIVE, com.alvavex.fulfillmentkit.model.ApplicationConfig.STATE_TEST, com.alvavex.fulfillmentkit.model.ApplicationConfig.STATE_PRODUCTION])
    annotation class SubscriptionApiState

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals an
     * ApplicationConfig. Fields are checked in turn and the first difference returns false. Nested
     * sections are compared through their own equals, and because SingleIssue does not override
     * equals, two single_issue values match only when they are the same instance or both null.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        // o is non-null and of this class after the check above, so the cast and the !! below
        // cannot fail.
        val that = o as ApplicationConfig?

        if (test_device != that!!.test_device) return false
        if (max_issue_request_size != that.max_issue_request_size) return false
        if (inclusive_issue_id != that.inclusive_issue_id) return false
        if (progressive_download != that.progressive_download) return false
        if (preview_enabled != that.preview_enabled) return false
        if (issue_image_url_template != that.issue_image_url_template) return false
        if (subscription_image_url_template != that.subscription_image_url_template) return false
        // This branch is equivalent to a null-safe != : it returns false when exactly one side is
        // null, or when both are set and differ.
        if (if (subscription_api != null) subscription_api != that.subscription_api else that.subscription_api != null)
            return false
        if (if (integrations != null) integrations != that.integrations else that.integrations != null)
            return false
        // List equality compares element by element in order using LiveWindow.equals, so the same
        // windows in a different order make two configs unequal.
        if (if (live_windows != null) live_windows != that.live_windows else that.live_windows != null)
            return false
        if (if (sharing != null) sharing != that.sharing else that.sharing != null) return false
        if (if (advertisement != null) advertisement != that.advertisement else that.advertisement != null)
            return false
        if (if (forgotten_password_url != null) forgotten_password_url != that.forgotten_password_url else that.forgotten_password_url != null)
            return false
        if (if (logout != null) logout != that.logout else that.logout != null) return false
        if (if (folder_section != null) folder_section != that.folder_section else that.folder_section != null)
            return false
        if (if (single_issue != null) single_issue != that.single_issue else that.single_issue != null)
            return false
        return folder_image_url_template == that.folder_image_url_template

    }

    /**
     * Folds the same fields that equals compares, in a fixed order, multiplying by 31 at each
     * step. Null values add 0, booleans add 1 or 0, and Int overflow simply wraps. Example: with
     * both image templates null the result starts at 0, test_device true makes it 31*0+1 = 1, and
     * a max_issue_request_size of 5 makes it 31*1+5 = 36.
     */
    override fun hashCode(): Int {
        var result = if (issue_image_url_template != null) issue_image_url_template!!.hashCode() else 0
        result = 31 * result + if (subscription_image_url_template != null) subscription_image_url_template!!.hashCode() else 0
        result = 31 * result + if (test_device) 1 else 0
        result = 31 * result + max_issue_request_size
        result = 31 * result + if (subscription_api != null) subscription_api!!.hashCode() else 0
        result = 31 * result + if (integrations != null) integrations!!.hashCode() else 0
        result = 31 * result + if (live_windows != null) live_windows!!.hashCode() else 0
        result = 31 * result + if (sharing != null) sharing!!.hashCode() else 0
        result = 31 * result + if (advertisement != null) advertisement!!.hashCode() else 0
        result = 31 * result + if (forgotten_password_url != null) forgotten_password_url!!.hashCode() else 0
        result = 31 * result + inclusive_issue_id
        result = 31 * result + if (progressive_download) 1 else 0
        result = 31 * result + if (preview_enabled) 1 else 0
        result = 31 * result + if (logout != null) logout!!.hashCode() else 0
        result = 31 * result + if (folder_section != null) folder_section!!.hashCode() else 0
        result = 31 * result + if (single_issue != null) single_issue!!.hashCode() else 0
        result = 31 * result + if (folder_image_url_template != null) folder_image_url_template!!.hashCode() else 0
        return result
    }

    /**
     * Holds one live window's name, size, URL, external-browser flag and tag. It has to be public
     * because the public liveWindowData returns it.
     */
    class LiveWindow {
        /**
         * The three lateinit strings have no default. Reading any of them before it is assigned,
         * including through equals or hashCode, throws UninitializedPropertyAccessException.
         */
        lateinit var name: String
        var live_window_width: Int = 0
        var live_window_height: Int = 0
        lateinit var live_url: String
        var live_show_external_browser_button: Boolean = false
        lateinit var tag_name: String

        /**
         * Leaves the lateinit fields unassigned; name, live_url and tag_name must be set before
         * the object is compared, hashed or copied.
         */
        constructor() {}

        constructor(name: String, live_window_width: Int, live_window_height: Int, live_url: String, live_show_external_browser_button: Boolean, tag_name: String) {
            this.name = name
            this.live_window_width = live_window_width
            this.live_window_height = live_window_height
            this.live_url = live_url
            this.live_show_external_browser_button = live_show_external_browser_button
            this.tag_name = tag_name
        }

        /**
         * Compares all six fields; the order of the checks changes nothing but which difference is
         * found first.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as LiveWindow?

            if (name != that!!.name) return false
            if (live_window_height != that.live_window_height) return false
            if (live_window_width != that.live_window_width) return false
            if (live_show_external_browser_button != that.live_show_external_browser_button) return false
            if (tag_name != that.tag_name) return false
            return live_url == that.live_url

        }

        /**
         * Starts from the height rather than the first declared field. Any order is valid as long
         * as it stays fixed. Example: a height of 100 and a name hash of h give 3100 + h before
         * the width is folded in.
         */
        override fun hashCode(): Int {
            var result = live_window_height
            result = 31 * result + name.hashCode()
            result = 31 * result + live_window_width
            result = 31 * result + live_url.hashCode()
            result = 31 * result + if (live_show_external_browser_button) 1 else 0
            result = 31 * result + tag_name.hashCode()
            return result
        }
    }

    /**
     * Holds one optional entry per analytics or marketing integration. Any entry may be null, and
     * the outer getters decide, entry by entry, whether absence yields null or throws.
     */
    private class Integrations {
        var localytics: Localytics? = null
        var omniture: Omniture? = null
        var flurry: Flurry? = null
        var fiksu: Fiksu? = null
        var tapjoy: TapJoy? = null
        var appboy: AppBoy? = null
        var google: GoogleAnalytics? = null

        /**
         * Each entry is compared null-safely, so two Integrations match only when the same entries
         * are present and each pair of entries is equal.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as Integrations?

            if (if (localytics != null) localytics != that!!.localytics else that!!.localytics != null)
                return false
            if (if (omniture != null) omniture != that.omniture else that.omniture != null)
                return false
            if (if (flurry != null) flurry != that.flurry else that.flurry != null) return false
            if (if (fiksu != null) fiksu != that.fiksu else that.fiksu != null) return false
            if (if (tapjoy != null) tapjoy != that.tapjoy else that.tapjoy != null) return false
            if (if (appboy != null) appboy != that.appboy else that.appboy != null) return false
            return if (google != null) google == that.google else that.google == null

        }

        override fun hashCode(): Int {
            var result = if (localytics != null) localytics!!.hashCode() else 0
            result = 31 * result + if (omniture != null) omniture!!.hashCode() else 0
            result = 31 * result + if (flurry != null) flurry!!.hashCode() else 0
            result = 31 * result + if (fiksu != null) fiksu!!.hashCode() else 0
            result = 31 * result + if (tapjoy != null) tapjoy!!.hashCode() else 0
            result = 31 * result + if (appboy != null) appboy!!.hashCode() else 0
            result = 31 * result + if (google != null) google!!.hashCode() else 0
            return result
        }
    }

    private class Localytics {
        var key: String? = null
        var sender_id: String? = null
        var enable_push: Boolean = false

        /**
         * Compares the flag first, then both strings with null-safe equality.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as Localytics?

            if (enable_push != that!!.enable_push) return false
            if (key != that.key) return false
            return sender_id == that.sender_id

        }

        /**
         * Reads key with !!, so hashing needs a non-null key; a null sender_id adds 0.
         */
        override fun hashCode(): Int {
            var result = key!!.hashCode()
            result = 31 * result + if (enable_push) 1 else 0
            result = 31 * result + if (sender_id != null) sender_id!!.hashCode() else 0
            return result
        }
    }

    /**
     * Its three fields back omnitureKey, isOmnitureOfflineReportingEnabled and
     * omnitureTrackingServer.
     */
    private class Omniture {
        var key: String? = null
        var offline_reporting: Boolean = false
        var tracking_server: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val omniture = o as Omniture?

            if (offline_reporting != omniture!!.offline_reporting) return false
            if (key != omniture.key) return false
            return tracking_server == omniture.tracking_server

        }

        /**
         * Reads both key and tracking_server with !!, so both must be set before hashing.
         */
        override fun hashCode(): Int {
            var result = key!!.hashCode()
            result = 31 * result + if (offline_reporting) 1 else 0
            result = 31 * result + tracking_server!!.hashCode()
            return result
        }
    }

    private class Flurry {
        var key: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val flurry = o as Flurry?

            return key == flurry!!.key

        }

        override fun hashCode(): Int {
            return key!!.hashCode()
        }
    }

    /**
     * Has no fields, so equals treats every Fiksu as equal to every other. Only its presence in
     * Integrations matters.
     */
    private class Fiksu {

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            return o != null && javaClass == o.javaClass
        }
    }

    /**
     * zactionid is exposed as tapjoyActionId. All three strings are compared and hashed
     * null-safely, with a null adding 0.
     */
    private class TapJoy {
        var key: String? = null
        var secret: String? = null
        var zactionid: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val tapJoy = o as TapJoy?

            if (if (key != null) key != tapJoy!!.key else tapJoy!!.key != null) return false
            if (if (secret != null) secret != tapJoy.secret else tapJoy.secret != null) return false
            return if (zactionid != null) zactionid == tapJoy.zactionid else tapJoy.zactionid == null

        }

        override fun hashCode(): Int {
            var result = if (key != null) key!!.hashCode() else 0
            result = 31 * result + if (secret != null) secret!!.hashCode() else 0
            result = 31 * result + if (zactionid != null) zactionid!!.hashCode() else 0
            return result
        }
    }

    private class AppBoy {
        var key: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val appBoy = o as AppBoy?

            return key == appBoy!!.key

        }

        override fun hashCode(): Int {
            return key!!.hashCode()
        }
    }

    private class GoogleAnalytics {
        var key: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as GoogleAnalytics?

            return key == that!!.key

        }

        override fun hashCode(): Int {
            return key!!.hashCode()
        }
    }

    /**
     * Backs isSharingEnabled, isPrintEnabled and sharingUrl; url is the only field that may be
     * null.
     */
    private class Sharing {
        var enabled: Boolean = false
        var print_enabled: Boolean = false
        var url: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val sharing = o as Sharing?

            if (enabled != sharing!!.enabled) return false
            if (print_enabled != sharing.print_enabled) return false
            return url == sharing.url

        }

        override fun hashCode(): Int {
            var result = if (enabled) 1 else 0
            result = 31 * result + if (print_enabled) 1 else 0
            result = 31 * result + if (url != null) url!!.hashCode() else 0
            return result
        }
    }

    /**
     * Example hash: enabled true and a logout_type of 2 give 31*1 + 2 = 33.
     */
    private class Logout {
        var enabled: Boolean = false
        var logout_type: Int = 0

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val logout = o as Logout?

            return enabled == logout!!.enabled && logout_type == logout.logout_type

        }

        override fun hashCode(): Int {
            var result = if (enabled) 1 else 0
            result = 31 * result + logout_type
            return result
        }
    }

    /**
     * Its hash is just 1 or 0, matching the single field that equals compares.
     */
    private class FolderSection {
        var enabled: Boolean = false

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val folderSection = o as FolderSection?

            return enabled == folderSection!!.enabled

        }

        override fun hashCode(): Int {
            return if (enabled) 1 else 0
        }
    }

    /**
     * Holds the interstitial frequency plus optional adcolony and admarvel entries. Hashing reads
     * interstitial_frequency with !!, so it must be set, while the two network entries may be null
     * and then add 0.
     */
    private class Advertisement {
        var interstitial_frequency: String? = null
        var adcolony: AdColony? = null
        var admarvel: AdMarvel? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as Advertisement?

            if (interstitial_frequency != that!!.interstitial_frequency) return false
            if (if (adcolony != null) adcolony != that.adcolony else that.adcolony != null)
                return false
            return if (admarvel != null) admarvel == that.admarvel else that.admarvel == null

        }

        override fun hashCode(): Int {
            var result = interstitial_frequency!!.hashCode()
            result = 31 * result + if (adcolony != null) adcolony!!.hashCode() else 0
            result = 31 * result + if (admarvel != null) admarvel!!.hashCode() else 0
            return result
        }
    }

    /**
     * Has no equals or hashCode, which is consistent with its exclusion from the outer equals and
     * hashCode.
     */
    private class RSSFeed {
        var enabled: Boolean = false
        var feed_url: String? = null
    }

    /**
     * The thresholds are returned as stored; nothing in this class compares them against usage.
     */
    private class RateReview {
        var enabled: Boolean = false
        var minimum_days: Int = 0
        var app_use_count: Int = 0
        var app_event_count: Int = 0
    }

    /**
     * Both ids are compared and hashed null-safely, and they back adColonyAppId and
     * adColonyZoneId.
     */
    private class AdColony {
        var app_id: String? = null
        var zone_id: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val adColony = o as AdColony?

            if (if (app_id != null) app_id != adColony!!.app_id else adColony!!.app_id != null)
                return false
            return if (zone_id != null) zone_id == adColony.zone_id else adColony.zone_id == null

        }

        override fun hashCode(): Int {
            var result = if (app_id != null) app_id!!.hashCode() else 0
            result = 31 * result + if (zone_id != null) zone_id!!.hashCode() else 0
            return result
        }
    }

    /**
     * android_interstitial_site_id feeds adMarvelInterstitialSiteId, and mobile_banner_site_id
     * feeds adMarvelSmartPhoneBannerSiteId. All four ids are compared and hashed null-safely.
     */
    private class AdMarvel {
        var partner_id: String? = null
        var tab_banner_site_id: String? = null
        var android_interstitial_site_id: String? = null
        var mobile_banner_site_id: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val adMarvel = o as AdMarvel?

            if (if (partner_id != null) partner_id != adMarvel!!.partner_id else adMarvel!!.partner_id != null)
                return false
            if (if (tab_banner_site_id != null) tab_banner_site_id != adMarvel.tab_banner_site_id else adMarvel.tab_banner_site_id != null)
                return false
            return (if (android_interstitial_site_id != null) android_interstitial_site_id == adMarvel.android_interstitial_site_id else adMarvel.android_interstitial_site_id == null) &&
                    (if (mobile_banner_site_id != null) mobile_banner_site_id == adMarvel.mobile_banner_site_id else adMarvel.mobile_banner_site_id == null)
        }

        override fun hashCode(): Int {
            var result = if (partner_id != null) partner_id!!.hashCode() else 0
            result = 31 * result + if (tab_banner_site_id != null) tab_banner_site_id!!.hashCode() else 0
            result = 31 * result + if (android_interstitial_site_id != null) android_interstitial_site_id!!.hashCode() else 0
            result = 31 * result + if (mobile_banner_site_id != null) mobile_banner_site_id!!.hashCode() else 0
            return result
        }
    }

    private class SubscriptionApi {
        @SubscriptionApiState
        var state: String? = null
        var my_account_view: MyAccountView? = null
        var promotion: Promotion? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as SubscriptionApi?

            if (state != that!!.state) return false
            if (if (my_account_view != null) my_account_view != that.my_account_view else that.my_account_view != null)
                return false
            return if (promotion != null) promotion == that.promotion else that.promotion == null
        }

        /**
         * Reads state and my_account_view with !!, so both must be set before hashing; promotion
         * may be null and then adds 0.
         */
        override fun hashCode(): Int {
            var result = state!!.hashCode()
            result = 31 * result + my_account_view!!.hashCode()
            result = 31 * result + if (promotion != null) promotion!!.hashCode() else 0
            return result
        }
    }

    /**
     * Both strings may be null; equals compares them null-safely, and hashCode maps each null to
     * 0.
     */
    private class Promotion {
        var code: String? = null
        var message: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val promotion = o as Promotion?

            if (code != promotion!!.code) return false
            return message == promotion.message
        }

        override fun hashCode(): Int {
            var result = if (code != null) code!!.hashCode() else 0
            result = 31 * result + if (message != null) message!!.hashCode() else 0
            return result
        }
    }

    /**
     * Holds the size and URL of the account view. hashCode reads url with !!, while equals
     * compares it null-safely.
     */
    private class MyAccountView {
        var initial_launch: Boolean = false
        var width: Int = 0
        var height: Int = 0
        var url: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as MyAccountView?

            if (initial_launch != that!!.initial_launch) return false
            if (width != that.width) return false
            if (height != that.height) return false
            return url == that.url
        }

        override fun hashCode(): Int {
            var result = if (initial_launch) 1 else 0
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + url!!.hashCode()
            return result
        }
    }

    /**
     * Public, mutable and without equals or hashCode. The defaults below are what the
     * single_issue_* getters return when the section is present but a field was never assigned.
     */
    class SingleIssue {
        var id: Long = 0
        var content_id: Long = 0
        var content_url: String? = null
        var enable_mib_read_backwards: Boolean = false
        /**
         * A missing title reads as an empty string here, but as null when the whole section is
         * absent.
         */
        var title: String? = ""
        var content_type: String? = "mib"
    }

    /**
     * The three allowed subscription states. They are listed in the StringDef, and only
     * STATE_INACTIVE is tested in this class, by isSubscriptionApiEnabled.
     */
    companion object {
        const val STATE_INACTIVE = "inactive"
        const val STATE_TEST = "test"
        const val STATE_PRODUCTION = "production"
    }
}
