/*
 * Turns app analytics events into Firebase Analytics calls for one activity. handleEvent drops
 * "Article Entered" events and reports any event carrying a screen tag as a screen view only.
 * Otherwise it matches the event description against a fixed set of names and logs each match
 * under that name, with spaces turned into underscores and a bundle of selected parameters. The
 * reading, video, bookmark and link events also set the current screen to "Reading" first. Any
 * description not matched is logged under the single name "Others"; the Firebase instance is
 * fetched at construction and again on every activity resume.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * @details FirebaseAnalyticsHandler class will list all the custom events which needs to be tracked in
 *          firebase analytics
 */
class FirebaseAnalyticsHandler(internal var activity: Activity) : AnalyticsHandler {

    /**
     * Nullable, but init assigns it before handleEvent can run, which is what the !! dereferences
     * below depend on; onActivityResumed later replaces it with the instance for the resumed
     * activity.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    init {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun handleEvent(event: AnalyticsEvent) {

        // This check comes before the screen-tag check, so an "Article Entered" event is never
        // reported, even when it carries a screen tag.
        if ("Article Entered" == event.mEventDescription) return

        // A screen tag takes priority over the description: a tagged event only updates the
        // current screen for the activity given at construction and logs no event.
        if (event.mScreenTag != null) {
            mFirebaseAnalytics!!.setCurrentScreen(activity, event.mScreenTag, null)
            return
        } else if ("Item purchased" == event.mEventDescription) {

            // Example: "Item purchased" becomes the event name "Item_purchased". A parameter
            // missing from the map is put into the bundle as a null string.
            val eventDescription = "Item purchased".replace(" ", "_")
            val issue = event.mParameters["issue"]
            val price = event.mParameters["price"]
            val currency = event.mParameters["currency"]

            val bundle = Bundle()
            bundle.putString("item_name", issue)
            bundle.putString("price", price)
            bundle.putString("currency", currency)
            // Quantity is always the string "1", and price is stored as a string rather than a
            // number.
            bundle.putString("quantity", "1")
            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Article Viewed" == event.mEventDescription) {

            val eventDescription = "Article Viewed".replace(" ", "_")

            // The screen is set on the activity held in the field, which stays the one from
            // construction even after onActivityResumed fetches a new instance.
            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            // The category keeps the raw description with spaces, while the event name uses
            // underscores, e.g. "Article Viewed" against "Article_Viewed".
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Video Played" == event.mEventDescription) {
            val eventDescription = "Video Played".replace(" ", "_")

            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            // For the three video events, the label comes from the parameter key "video id", which
            // contains a space, rather than "article".
            bundle.putString("label", event.mParameters["video id"])

            mFirebaseAnalytics!!.logEvent(eventDescription.replace(" ", "_"), bundle)
            return
        } else if ("Video Start" == event.mEventDescription) {
            val eventDescription = "Video Start".replace(" ", "_")

            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["video id"])

            mFirebaseAnalytics!!.logEvent(eventDescription.replace(" ", "_"), bundle)
            return
        } else if ("Video Complete" == event.mEventDescription) {
            val eventDescription = "Video Complete".replace(" ", "_")

            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["video id"])

            mFirebaseAnalytics!!.logEvent(
                eventDescription.replace(
                    " ",
                    "_"
                ), bundle
            )
            return
        } else if ("Vertical Bookmarked" == event.mEventDescription) {

            val eventDescription = "Vertical Bookmarked".replace(" ", "_")

            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Link Area" == event.mEventDescription) {
            val eventDescription = "Link Area".replace(" ", "_")

            mFirebaseAnalytics!!.setCurrentScreen(activity, "Reading", null)

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            // Link events take their label from the "link" parameter.
            bundle.putString("label", event.mParameters["link"])

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Issue Download Started" == event.mEventDescription) {
            // The download and open events set no current screen and carry only action and
            // category, with no label.
            val eventDescription = "Issue Download Started".replace(" ", "_")

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Issue Downloaded" == event.mEventDescription) {

            val eventDescription = "Issue Downloaded".replace(" ", "_")

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Issue Download Failed" == event.mEventDescription) {

            val eventDescription = "Issue Download Failed".replace(" ", "_")

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else if ("Issue Opened" == event.mEventDescription) {

            val eventDescription = "Issue Opened".replace(" ", "_")

            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)

            mFirebaseAnalytics!!.logEvent(eventDescription, bundle)
            return
        } else {

            // Fallback for any unmatched description. Every such event shares the event name
            // "Others", so different events can only be told apart by the category parameter,
            // which holds the original description.
            val bundle = Bundle()
            bundle.putString("action", event.mParameters["issue"])
            bundle.putString("category", event.mEventDescription)
            bundle.putString("label", event.mParameters["article"])

            mFirebaseAnalytics!!.logEvent("Others", bundle)
            return
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // Only the Firebase instance is refreshed here; the activity field used by
        // setCurrentScreen is not updated.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
