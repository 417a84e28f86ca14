/*
 * Holds an application configuration and makes it available through read-only properties. The
 * top-level scalar values have private setters. The nested section objects (integrations,
 * advertisement, subscription API and others) are private fields, so outside code can read them
 * only through the derived properties below. Each derived property reaches one or two levels into
 * a section. Some check the section for null and fall back to null, false or 0, while others use
 * !! and throw NullPointerException when the section is absent. Live windows are handed out as
 * fresh copies, never the stored objects.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated(
    message = "Use {@link com.alvavex.fulfillmentkit.model.ApplicationConfig} instead.",
)
class AppConfig {
    var folder_image_url_template: String? = null
        private set
    private var integrations: Integrations? = null
    var inclusive_issue_id: Int = 0
        private set
    var issue_image_url_template: String? = null
        private set
    /**
     * Kept private; callers get copies through liveWindowData instead of this list.
     */
    private var live_windows: List<LiveWindow>? = null
    private var logout: Logout? = null
    var max_issue_request_size: Int = 0
        private set
    var preview_enabled: Boolean = false
        private set
    var progressive_download: Boolean = false
        private set
    private var rss_feed: RSSFeed? = null
    private var sharing: Sharing? = null
    private var subscription_api: SubscriptionApi? = null
    var subscription_image_url_template: String? = null
        private set
    var forgotten_password_url: String? = null
        private set
    var test_device: Boolean = false
        private set
    private var advertisement: Advertisement? = null
    private var android_rate_review: RateReview? = null
    private var isUpToDate: Boolean = false
    private var folder_section: FolderSection? = null
    /**
     * Optional section: every single_issue_* property checks it for null and returns null, 0 or
     * false when it is absent.
     */
    private var single_issue: SingleIssue? = null

    // Copies of the configured live windows, each tagged "Live"
    val liveWindowData: List<LiveWindow>?
        get() {
            // Stays null when no live windows are configured, so callers see null rather than an
            // empty list; a configured but empty list yields an empty copy.
            var liveDataClones: ArrayList<LiveWindow>? = null
            if (live_windows != null) {
                liveDataClones = ArrayList()
                for (liveWindow in live_windows!!) {
                    // A new LiveWindow is built for each entry, so changing a returned item leaves
                    // the stored one untouched; the returned list is a new ArrayList as well.
                    val liveDataClone = LiveWindow()
                    liveDataClone.name = liveWindow.name
                    liveDataClone.live_window_width = liveWindow.live_window_width
                    liveDataClone.live_window_height = liveWindow.live_window_height
                    liveDataClone.live_url = liveWindow.live_url
                    liveDataClone.live_show_external_browser_button =
                        liveWindow.live_show_external_browser_button
                    // Always overwritten with "Live", whatever tag_name the stored window had.
                    liveDataClone.tag_name = "Live"
                    liveDataClones.add(liveDataClone)
                }
            }
            return liveDataClones
        }

    val subscriptionApiState: String?
        get() = subscription_api!!.state

    val isSubscriptionApiEnabled: Boolean
        get() = subscription_api!!.state != "inactive"

    val isMyAccountViewInitialLaunch: Boolean
        get() = subscription_api!!.my_account_view!!.initial_launch

    val myAccountViewWidth: Int
        get() = subscription_api!!.my_account_view!!.width

    val myAccountViewHeight: Int
        get() = subscription_api!!.my_account_view!!.height

    val myAccountViewUrl: String?
        get() = subscription_api!!.my_account_view!!.url

    val promotionCode: String?
        get() = subscription_api!!.promotion!!.code

    val promotionMessage: String?
        get() = subscription_api!!.promotion!!.message

    val localyticsKey: String?
        get() = if (integrations!!.localytics != null) integrations!!.localytics!!.key else null

    val localyticsSenderId: String?
        get() = integrations!!.localytics!!.sender_id

    val localyticsPushEnabled: Boolean
        get() = integrations!!.localytics!!.enable_push

    val omnitureKey: String?
        get() = if (integrations!!.omniture != null) integrations!!.omniture!!.key else null

    val isOmnitureOfflineReportingEnabled: Boolean
        get() = integrations!!.omniture!!.offline_reporting

    val omnitureTrackingServer: String?
        get() = integrations!!.omniture!!.tracking_server

    val flurryKey: String?
        get() = if (integrations!!.flurry != null) integrations!!.flurry!!.key else null

    val googleAnalyticsKey: String?
        get() = if (integrations!!.google != null) integrations!!.google!!.key else null

    /**
     * Fiksu carries no fields, so the result depends only on whether the section is present.
     */
    val isFiksuEnabled: Boolean
        get() = if (integrations!!.fiksu != null) true else false

    /**
     * The Tapjoy getters assume both integrations and tapjoy are present.
     */
    val tapjoyKey: String?
        get() = integrations!!.tapjoy!!.key

    val tapjoySecret: String?
        get() = integrations!!.tapjoy!!.secret

    val tapjoyActionId: String?
        get() = integrations!!.tapjoy!!.zactionid

    val isSharingEnabled: Boolean
        get() = sharing!!.enabled

    val isPrintEnabled: Boolean
        get() = sharing!!.print_enabled

    val sharingUrl: String?
        get() = sharing!!.url

    val interstitialFrequency: String?
        get() = if (advertisement!!.interstitial_frequency != null) advertisement!!.interstitial_frequency else null

    /**
     * The AdColony and AdMarvel getters return null when their subsection is missing, but they
     * still require advertisement to be present.
     */
    val adColonyAppId: String?
        get() = if (advertisement!!.adcolony != null) advertisement!!.adcolony!!.app_id else null

    val adColonyZoneId: String?
        get() = if (advertisement!!.adcolony != null) advertisement!!.adcolony!!.zone_id else null

    val adMarvelPartnerId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.partner_id else null

    val adMarvelTabBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.tab_banner_site_id else null

    val adMarvelInterstitialSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.android_interstitial_site_id else null

    val adMarvelSmartPhoneBannerSiteId: String?
        get() = if (advertisement!!.admarvel != null) advertisement!!.admarvel!!.mobile_banner_site_id else null

    val isLogoutEnabled: Boolean
        get() = logout!!.enabled

    val logoutType: Int
        get() = logout!!.logout_type

    val isFolderSectionEnabled: Boolean
        get() = folder_section!!.enabled

    val isRssFeedEnabled: Boolean
        get() = if (rss_feed != null) {
            rss_feed!!.enabled
        } else false

    val rssFeedUrl: String?
        get() = if (rss_feed != null) {
            rss_feed!!.feed_url
        } else null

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

    val single_issue_content_url: String?
        get() = if (single_issue != null) {
            single_issue!!.content_url
        } else null

    val single_issue_content_title: String?
        get() = if (single_issue != null) {
            single_issue!!.title
        } else null

    val single_issue_content_type: String?
        get() = if (single_issue != null) {
            single_issue!!.content_type
        } else null

    val single_issue_content_id: Long
        get() = if (single_issue != null) {
            single_issue!!.content_id
        } else 0

    val single_issue_id: Long
        get() = if (single_issue != null) {
            single_issue!!.id
        } else 0

    val single_issue_enable_mib_read_backwards: Boolean
        get() = if (single_issue != null) {
            single_issue!!.enable_mib_read_backwards
        } else false

    private class AdColony {
        var app_id: String? = null
        var zone_id: String? = null
    }

    private class AdMarvel {
        var android_interstitial_site_id: String? = null
        var mobile_banner_site_id: String? = null
        var partner_id: String? = null
        var tab_banner_site_id: String? = null
    }

    private class Advertisement {
        var interstitial_frequency: String? = null
        var adcolony: AdColony? = null
        var admarvel: AdMarvel? = null

    }
    /**
     * Has no members; isFiksuEnabled uses only whether an instance exists.
     */
    private class Fiksu

    private class Flurry {
        var key: String? = null
    }

    private class GoogleAnalytics {
        var key: String? = null
    }

    /**
     * Each tracking subsection is optional at this level. Whether a getter checks its subsection
     * for null differs from one subsection to the next, as noted on the getters.
     */
    private class Integrations {
        var localytics: Localytics? = null
        var google: GoogleAnalytics? = null
        var omniture: Omniture? = null
        var flurry: Flurry? = null
        var fiksu: Fiksu? = null
        var tapjoy: TapJoy? = null
    }

    private class Localytics {
        var key: String? = null
        var sender_id: String? = null
        var enable_push: Boolean = false
    }

    /**
     * Public so that liveWindowData can return it. The copy loop uses the no-argument constructor,
     * while the full constructor sets every field, tag_name included.
     */
    class LiveWindow {
        var name: String? = null
        var live_window_width: Int = 0
        var live_window_height: Int = 0
        var live_url: String? = null
        var live_show_external_browser_button: Boolean = false
        var tag_name: String? = null

        constructor()

        constructor(
            name: String,
            live_window_width: Int,
            live_window_height: Int,
            live_url: String,
            live_show_external_browser_button: Boolean,
            tag_name: String,
        ) {
            this.name = name
            this.live_window_width = live_window_width
            this.live_window_height = live_window_height
            this.live_url = live_url
            this.live_show_external_browser_button = live_show_external_browser_button
            this.tag_name = tag_name
        }
    }

    private class Logout {
        var enabled: Boolean = false
        var logout_type: Int = 0
    }

    private class MyAccountView {
        var initial_launch: Boolean = false
        var width: Int = 0
        var height: Int = 0
        var url: String? = null
    }

    private class Omniture {
        var key: String? = null
        var offline_reporting: Boolean = false
        var tracking_server: String? = null
    }

    private class Promotion {
        var code: String? = null
        var message: String? = null
    }

    private class FolderSection {
        var enabled: Boolean = false
    }

    private class RSSFeed {
        var feed_url: String? = null
        var enabled: Boolean = false
    }

    private class RateReview {
        var enabled: Boolean = false
        var minimum_days: Int = 0
        var app_use_count: Int = 0
        var app_event_count: Int = 0
    }

    private class Sharing {
        var enabled: Boolean = false
        var print_enabled: Boolean = false
        var url: String? = null
    }

    /**
     * state drives isSubscriptionApiEnabled, while the getters for my_account_view and promotion
     * dereference them with !!.
     */
    private class SubscriptionApi {
        var state: String? = null
        var my_account_view: MyAccountView? = null
        var promotion: Promotion? = null
    }

    /**
     * Public, unlike most section types. A fresh instance starts with content_type "mib" and a
     * non-null title, unlike its nullable content_url.
     */
    class SingleIssue {
        var content_url: String? = null
        var content_id: Long = 0
        var id: Long = 0
        var enable_mib_read_backwards: Boolean = false

        var content_type: String = "mib"
        var title: String = ""
    }

    private class TapJoy {
        var key: String? = null
        var secret: String? = null
        var zactionid: String? = null
    }
}
