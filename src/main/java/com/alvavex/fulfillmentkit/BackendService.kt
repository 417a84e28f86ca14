/*
 * Declares the Retrofit HTTP endpoints of the fulfillment backend, with paths and query names
 * built from the companion's constants. Most endpoints come in pairs: one returns an RxJava 1
 * Observable for reactive callers, and its *Call twin returns a Retrofit Call for execute() or
 * enqueue(). Request bodies are either plain maps serialized by the Retrofit converter or prebuilt
 * OkHttp RequestBody values. GET endpoints marked with CACHE_CONTROL send that header so an HTTP
 * cache may answer them.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.model.SubscriptionPurchased
import com.twitter.sdk.android.core.models.User

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * Kotlin would otherwise emit Map<String, Any> parameters with a wildcard value type in bytecode,
 * and Retrofit refuses wildcard parameter types when it builds the request.
 */
@JvmSuppressWildcards
interface BackendService {

    // Application Config
    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfig(): Observable<ApplicationConfig>

    /**
     * Sends the same request as getApplicationConfig, but the Call form lets callers run it
     * synchronously or enqueue it without RxJava.
     */
    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfigCall(): Call<ApplicationConfig>

    // User My Account
    @GET(MY_ACCOUNT)
    fun myAccount(@Query(value = INITIAL_LAUNCH) initialLaunch: Int?, @Query(value = SESSION_TOKEN) sessionToken: String?): Observable<Response<Void>>

    @GET(MY_ACCOUNT)
    fun myAccountCall(@Query(value = INITIAL_LAUNCH) initialLaunch: Int?, @Query(value = SESSION_TOKEN) sessionToken: String?): Call<Void>

    // User Register Token
    @PUT(DEVICE)
    fun updateRegistrationId(@Body id: Map<String, Any>): Observable<Response<Void>>

    /**
     * The Observable twin accepts any Map while this one requires a HashMap; either is turned into
     * the request body by the converter.
     */
    @PUT(DEVICE)
    fun updateRegistrationIdCall(@Body id: HashMap<String, Any>): Call<Void>

    // User Library
    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibrary(@Query(value = SESSION_TOKEN) sessionToken: String?): Observable<Library>

    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibraryCall(@Query(value = SESSION_TOKEN) sessionToken: String?): Call<Library>

    /**
     * Both path segments come from the IDs: issue 12 and mib 3 give
     * issues/12/mibs/3/download_complete, with the session token added to the query string.
     */
    @POST("$ISSUES/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadComplete(
            @Path(value = "issue_id") issueID: Long,
            @Path(value = "mib_id") mibID: Long,
            @Query(value = SESSION_TOKEN) sessionToken: String?
    ): Observable<Response<Void>>

    @POST("$ISSUES/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadCompleteCall(
            @Path(value = "issue_id") issueID: Long,
            @Path(value = "mib_id") mibID: Long,
            @Query(value = SESSION_TOKEN) sessionToken: String?
    ): Call<Void>

    // Folders
    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFolders(): Observable<Folders>

    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFoldersCall(): Call<Folders>

    // Categories
    @GET("categories")
    @Headers(CACHE_CONTROL)
    fun categories(): Observable<Categories>

    // Issues
    @GET("$ISSUES/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssues(
            @Path(value = "ids", encoded = true) ids: String?
    ): Observable<Collection<Issue>>

    /**
     * With encoded = true the ids string is inserted as is, without percent-encoding, so the
     * caller must pass an already URL-safe list. For example "1,2,3" gives issues/1,2,3. A null
     * value makes Retrofit fail when building the request.
     */
    @GET("$ISSUES/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssuesCall(
            @Path(value = "ids", encoded = true) ids: String?
    ): Call<Collection<Issue>>

    // Subscriptions
    @GET("$SUBSCRIPTION_PRODUCTS/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptions(
            @Path(value = "ids", encoded = true) ids: String?
    ): Observable<Collection<Subscription>>

    /**
     * Uses the same unencoded {ids} rule as getIssues, producing subscription_products/<ids>.
     */
    @GET("$SUBSCRIPTION_PRODUCTS/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptionsCall(
            @Path(value = "ids", encoded = true) ids: String?
    ): Call<Collection<Subscription>>

    // Purchased subscription details
    @GET(SUBSCRIPTION_PURCHASED_DETAILS)
    @Headers(CACHE_CONTROL)
    fun getSubscriptionDetailsCall(@Query(value = SUBSCRIPTION_PRODUCT_ID) productId: String?): Call<SubscriptionPurchased>

    // Subscription Details
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST(SUBSCRIPTION_DETAIL)
    fun pushSubscriptionData(@Body subsData: RequestBody): Call<Void>

    // Analytics events
    @Headers("Content-Type: application/json")
    @POST(EVENTS)
    fun pushAnalyticsEvents(@Body trackedData: RequestBody): Call<Void>

    // Social logins
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST(SOCIAL_LOGIN)
    fun pushUserSocialLoginData(@Body userData: RequestBody): Call<Void>

    // User details
    @GET(USERS_SHOW)
    @Headers(CACHE_CONTROL)
    fun getUserDetails(@Query(value = SCREEN_NAME) screenName: String?): Call<User>

    /**
     * Purchase endpoints return no body, so success is judged from the Response status. Google
     * receipts are posted to purchases.
     */
    @POST(PURCHASES)
    fun verifyGooglePurchase(@Body receipt: Map<String, Any>): Observable<Response<Void>>
    @POST(PURCHASES)
    fun verifyGooglePurchaseCall(@Body receipt: MutableMap<String, Any>): Call<Void>

    /**
     * Resolves to purchases/delete.
     */
    @POST("$PURCHASES/$DELETE")
    fun cancelGoogleSubscription(@Body id: Map<String, Any>): Observable<Response<Void>>
    @POST("$PURCHASES/$DELETE")
    fun cancelGoogleSubscriptionCall(@Body id: MutableMap<String, Any>): Call<Void>

    /**
     * Resolves to markets/amazon/purchase/subscription/{sku}, with the sku inserted unencoded; sku
     * abc gives markets/amazon/purchase/subscription/abc.
     */
    @POST("$AMAZON/$PURCHASE/$SUBSCRIPTION/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Observable<Response<Void>>
    @POST("$AMAZON/$PURCHASE/$SUBSCRIPTION/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Call<Void>

    /**
     * ENTITLEMENT is the literal segment issue, so this posts to
     * markets/amazon/purchase/issue/{sku}.
     */
    @POST("$AMAZON/$PURCHASE/$ENTITLEMENT/{sku}")
    fun verifyAmazonIssuePurchase(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Observable<Response<Void>>
    @POST("$AMAZON/$PURCHASE/$ENTITLEMENT/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Call<Void>

    /**
     * Posts to markets/amazon/update_purchases/updates.
     */
    @POST("$AMAZON/$UPDATE/updates")
    fun updateAmazonPurchases(@Body updates: Map<String, Any>): Observable<Response<Void>>
    @POST("$AMAZON/$UPDATE/updates")
    fun updateAmazonPurchasesCall(@Body updates: Map<String, Any>): Call<Void>

    /**
     * Resolves to config/check_access and is cached under the same header as the config.
     */
    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevoked(): Observable<CheckAccess>

    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevokedCall(): Call<CheckAccess>

    companion object {
        // Sent as a request header on each GET that names it. max-age=300 lets a cache answer with
        // a response up to 300 seconds old, and max-stale=86400 also accepts one that is stale by
        // up to 86400 seconds.
        const val CACHE_CONTROL = "Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"

        // The paths are relative, so they resolve against the Retrofit base URL; several are
        // composed from others at compile time.
        const val APP_CONFIG = "config"
        const val ACCESS_REVOKED = "$APP_CONFIG/check_access"
        const val INITIAL_LAUNCH = "initial_launch"
        const val DEVICE = "device"
        const val SCREEN_NAME = "screen_name"
        const val SESSION_TOKEN = "session_token"
        const val MY_ACCOUNT = "my_account"
        const val LIBRARY = "library"
        const val FOLDERS = "folders"
        const val EVENTS = "events"
        const val SOCIAL_LOGIN = "social_logins"
        const val ISSUES = "issues"
        const val SUBSCRIPTION = "subscription"
        const val SUBSCRIPTION_PRODUCTS = "subscription_products"
        const val SUBSCRIPTION_PRODUCT_ID = "productId"
        // Expands to device/receipt/subscription.
        const val SUBSCRIPTION_PURCHASED_DETAILS = "$DEVICE/receipt/$SUBSCRIPTION"
        const val SUBSCRIPTION_DETAIL = "subscription_details"
        const val PURCHASES = "purchases"
        const val DELETE = "delete"
        // Contains a slash, so AMAZON alone spans two path levels.
        const val AMAZON = "markets/amazon"
        const val PURCHASE = "purchase"
        const val ENTITLEMENT = "issue"
        const val UPDATE = "update_purchases"

        const val USERS_SHOW = "users/show.json"
    }
}
