/*
 * Wraps BackendService in a smaller, Observable-only API. It fills in the stored session token,
 * joins ID collections into one path string and packs string arguments into the body maps the
 * service expects. sessionToken must be set before requestLibrary or notifyDownloadComplete is
 * called, or those methods throw.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil

import retrofit2.Response

import rx.Observable

@Suppress("unused")
class FulfillmentKit(
        private val mBackendService: com.alvavex.fulfillmentkit.BackendService
) {
    /**
     * Read fresh on each call by requestLibrary and notifyDownloadComplete, so changing it affects
     * later requests only.
     */
    var sessionToken: String? = null

    val categories: Observable<Categories>
        get() = mBackendService.categories()

    fun requestApplicationConfig(): Observable<ApplicationConfig> {
        return mBackendService.getApplicationConfig()
    }

    fun requestLibrary(): Observable<Library> {
        // A null token throws NullPointerException synchronously, before any Observable exists, so
        // callers get a thrown exception rather than onError.
        return mBackendService.getLibrary(sessionToken ?: throw NullPointerException())
    }

    fun requestIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        // FulfillmentKitUtil joins the ids into the single string that fills the unencoded {ids}
        // path segment.
        return mBackendService.getIssues(FulfillmentKitUtil.getCommaSeparatedList(ids))
    }

    fun requestSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        return mBackendService.getSubscriptions(FulfillmentKitUtil.getCommaSeparatedList(ids))
    }

    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        // The map holds one key, updates, and the given string is sent unchanged as its value.
        val body = HashMap<String, Any>(1)
        body["updates"] = base64Updates
        return mBackendService.updateAmazonPurchases(body)
    }

    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val body = HashMap<String, Any>(1)
        body["receipt"] = base64Receipt
        return mBackendService.verifyAmazonIssuePurchase(sku, body)
    }

    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val body = HashMap<String, Any>(1)
        body["receipt"] = base64Receipt
        return mBackendService.verifyAmazonSubscriptionPurchase(sku, body)
    }

    /**
     * Three keys are set: purchase_type, google_receipt and google_signature, taken from type,
     * signedData and signature respectively.
     */
    fun verifyGooglePurchase(type: String, signedData: String, signature: String): Observable<Response<Void>> {
        val body = HashMap<String, Any>(3)
        body["purchase_type"] = type
        body["google_receipt"] = signedData
        body["google_signature"] = signature
        return mBackendService.verifyGooglePurchase(body)
    }

    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void>> {
        // mibId is widened to Long for the path, and a null token throws here just as in
        // requestLibrary.
        return mBackendService.notifyDownloadComplete(issueId, mibId.toLong(), sessionToken ?: throw NullPointerException())
    }

    fun cancelGoogleSubscription(id: String): Observable<Response<Void>> {
        val body = HashMap<String, Any>(1)
        body["google_subscription_id"] = id
        return mBackendService.cancelGoogleSubscription(body)
    }

    fun updateRegistrationId(registrationId: String): Observable<Response<Void>> {
        val body = HashMap<String, Any>(1)
        body["registration_id"] = registrationId
        return mBackendService.updateRegistrationId(body)
    }
}
