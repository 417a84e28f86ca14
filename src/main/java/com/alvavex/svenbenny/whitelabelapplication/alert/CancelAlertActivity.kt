/*
 * Handles the answer to a cancel-download alert. A positive click cancels the download of the
 * ProductInfo stored in the alert's extras under PRODUCT_KEY and records an analytics event in the
 * local database. A negative click cancels the dialog, which finishes the activity through
 * AlertActivity's listeners.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class CancelAlertActivity : AlertActivity() {
    override fun onClick(dialog: DialogInterface, which: Int) {
        mLoginPreferences = LoginPreferences(applicationContext)
        mLogoutPreferences = LogoutPreferences(applicationContext)

        // When the app shows an initial page, the cancel flag is saved for either button, before
        // the button is checked.
        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
            mLoginPreferences!!.saveCancelDownloadingIssue(true)
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val product = mMessage!!.getParcelableExtra<ProductInfo>(PRODUCT_KEY, ProductInfo::class.java.classLoader)
            if (product != null) {
                IssueManager.getInstance()!!.cancelDownload(product.id)
                saveCancelAnalytics(product)
            }
            // Called even when the product is missing, so older Android versions still finish the
            // activity.
            close()
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        }
    }

    private var mLoginPreferences: LoginPreferences? = null
    private var mLogoutPreferences: LogoutPreferences? = null

    fun saveCancelAnalytics(product: ProductInfo) {
        val issueEvents = IssueEvents()
        val analyticsEvents = AlvaVexAnalyticsEvents()

        // Type is checked before price, so a priced product of type subscriptions-api is logged as
        // a subscription. Only other products split into paid (price present) and free (price
        // null).
        if (product.productType == "subscriptions-api") {
            issueEvents.analytics_event_id = analyticsEvents.getEventId("Subscription api issue download cancel")
            issueEvents.analytics_type = "subscription"
        } else if (product.price != null) {
            issueEvents.analytics_event_id = analyticsEvents.getEventId("Paid issue download cancel")
            issueEvents.analytics_type = "issue"
        } else {
            issueEvents.analytics_event_id = analyticsEvents.getEventId("Free issue download cancel")
            issueEvents.analytics_type = "issue"
        }
        // Price and currency are copied in every branch, so the free case stores a null price.
        issueEvents.price = product.price
        issueEvents.currency = product.currencyCode
        issueEvents.product_id = product.id.toString()

        val pushpageEventInDB = PushEventInDB.getInstance()
        pushpageEventInDB.insertInDB(applicationContext, issueEvents)

    }

    companion object {
        var PRODUCT_KEY = "product"
    }
}
