/*
 * A bound Android service that reads an API key, brand id and API URL from manifest metadata in
 * onCreate, builds an OkHttp client with a user-agent interceptor and a Retrofit backend, and
 * wraps that backend in a FulfillmentKit. Each read endpoint writes successful results to a file
 * cache through doOnNext and, on an IOException only, falls back to cached data through
 * onErrorResumeNext. requestApplicationConfig records max_issue_request_size, and requestIssues
 * fails until that value is positive, so a config must be received before issues are requested.
 * Purchase, notification and registration calls pass straight through without caching. Clients
 * reach the instance through the binder returned by onBind.
 */
package com.alvavex.fulfillmentkit

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.cache.FulfillmentKitCache
import com.alvavex.fulfillmentkit.cache.FulfillmentKitFileCache
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Banner
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import org.apache.commons.io.FileUtils

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

/**
 * Public-facing class wrapping [BackendService].
 * Provides caching for most endpoints.
 */
class FulfillmentKitService : Service() {

    /**
     * Returned from every onBind; its getService gives same-process clients this service instance.
     */
    private val mBinder = FulfillmentKitBinder()
    /**
     * Null until onCreate finishes; every method dereferences it with !!, so calling them before
     * onCreate throws NullPointerException.
     */
    private var mFulfillmentKit: FulfillmentKit? = null
    private var mCache: FulfillmentKitCache? = null
    /**
     * Stays -1 until an ApplicationConfig is emitted from the network or the cache; requestIssues
     * refuses to batch while it is zero or negative.
     */
    private var mMaxIssueRequestSize = -1

    inner class FulfillmentKitBinder : Binder() {

        fun getService(): FulfillmentKitService {
            return this@FulfillmentKitService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        if (sDebug) {
            Log.d(LOG_TAG, "onCreate")
        }

        // The three metadata values stay null if the metadata bundle is absent or the package
        // lookup fails, which makes the check below throw.
        var apiKey: String? = null
        var apiUrl: String? = null
        var brandId: String? = null
        var versionName: String
        var versionCode = -1

        try {
            val ai = packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            if (ai.metaData != null) {
                apiKey = ai.metaData.getString(ALVAVEX_API_KEY)
                brandId = ai.metaData.getString(ALVAVEX_BRAND_ID)
                apiUrl = ai.metaData.getString(ALVAVEX_API_URL)
            }
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = pInfo.versionName
            versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // On lookup failure the user agent gets "n/a" as version name and versionCode keeps
            // its -1 default.
            versionName = "n/a"
            Log.e(LOG_TAG, "Unable to get application info", e)
        }

        // The service cannot start without all three metadata entries; onCreate throws instead of
        // building a half-configured client.
        if (apiKey == null || brandId == null || apiUrl == null) {
            throw IllegalStateException("$ALVAVEX_API_KEY, $ALVAVEX_API_URL, and $ALVAVEX_BRAND_ID must be in manifest metadata")
        }

        val userAgent = FulfillmentKitUtil.getUserAgent(
            this, brandId, apiKey, versionName, versionCode,
            FulfillmentKitUtil.getDeviceId(this), "GooglePlay"
        )
        if (sDebug) {
            Log.d(LOG_TAG, "user-agent: $userAgent")
        }

        val cacheDir = cacheDir
        // A 1 MB OkHttp response cache sits in the app cache directory, separate from the
        // FulfillmentKit file cache; reads and connects time out after 30 seconds each.
        val httpClient = OkHttpClient.Builder()
            .cache(Cache(cacheDir, 1L * 1024 * 1024)) //1MB cache
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor(userAgent))
            .build()

        // The same Gson instance feeds both the file cache and the Retrofit converter, so banners
        // are read and written by one adapter; nullSafe lets JSON nulls become null without
        // calling BannerTypeAdapter.
        val gson = GsonBuilder()
            .registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe())
            .create()

        val fulfillmentKitDir = File(cacheDir, "FulfillmentKit/")
        // A failure to create the directory is only logged; the file cache is still built on that
        // path.
        try {
            FileUtils.forceMkdir(fulfillmentKitDir)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Unable to create cache directory", e)
        }
        mCache = FulfillmentKitFileCache(fulfillmentKitDir, gson)

        val retrofit = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(httpClient)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        val backendService = retrofit.create(BackendService::class.java)
        mFulfillmentKit = FulfillmentKit(backendService)
    }

    fun getCache(): FulfillmentKitCache? {
        return mCache
    }

    fun setSessionToken(sessionToken: String?) {
        // Stored on the FulfillmentKit wrapper; null is passed through unchanged.
        mFulfillmentKit!!.sessionToken = sessionToken
    }

    /**
     * Clears the old cache only when it is replaced by a different instance; setting the same
     * instance keeps its data, and setting null clears it and makes later cached calls throw on
     * mCache!!.
     */
    fun setCache(cache: FulfillmentKitCache?) {
        if (mCache != null && mCache !== cache) {
            mCache!!.clear()
        }
        mCache = cache
    }

    /**
     * See [FulfillmentKit.getCategories]. Caches result for
     * potential network failure on future calls.
     */
    fun getCategories(): Observable<Categories> {
        // The cache is written only when the network emits; on IOException the cached categories
        // are emitted instead, and any other error reaches the subscriber.
        return mFulfillmentKit!!.categories
            .doOnNext(object : Action1<Categories> {
                override fun call(categories: Categories) {
                    mCache!!.putCategories(categories)
                }
            })
            .onErrorResumeNext(object : Func1<Throwable, Observable<Categories>> {
                override fun call(throwable: Throwable): Observable<Categories> {
                    if (sDebug) {
                        Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                    }
                    return if (throwable is IOException) {
                        mCache!!.getCategories()
                    } else {
                        Observable.error(throwable)
                    }
                }
            })
    }

    /**
     * See [FulfillmentKit.requestApplicationConfig]. Caches result for
     * potential network failure on future calls.
     */
    fun requestApplicationConfig(): Observable<ApplicationConfig> {
        // cache(1) shares one upstream request among subscribers of this chain and replays its
        // items; the argument is an initial capacity hint.
        return mFulfillmentKit!!.requestApplicationConfig().cache(1)
            .doOnNext(object : Action1<ApplicationConfig> {
                override fun call(config: ApplicationConfig) {
                    // Each config from the network updates the batch size before being persisted.
                    mMaxIssueRequestSize = config.max_issue_request_size
                    mCache!!.putApplicationConfig(config)
                }
            })
            .onErrorResumeNext(object : Func1<Throwable, Observable<ApplicationConfig>> {
                override fun call(throwable: Throwable): Observable<ApplicationConfig> {
                    if (sDebug) {
                        Log.d(LOG_TAG, "Unable to get config from network, using cache", throwable)
                    }
                    // Only IOException, which OkHttp raises for connection and timeout failures,
                    // falls back to the cache; any other error is re-emitted.
                    return if (throwable is IOException) {
                        mCache!!.getApplicationConfig()
                            .doOnNext(object : Action1<ApplicationConfig> {
                                override fun call(config: ApplicationConfig) {
                                    // A cached config also sets the batch size, so issues can
                                    // still be requested while offline.
                                    mMaxIssueRequestSize = config.max_issue_request_size
                                }
                            })
                    } else {
                        Observable.error(throwable)
                    }
                }
            })
    }

    /**
     * See [FulfillmentKit.requestLibrary]. Caches result for
     * potential network failure on future call.
     */
    fun requestLibrary(): Observable<Library> {
        // Same pattern as getCategories: successful libraries are persisted, IOException falls
        // back to the cached library.
        return mFulfillmentKit!!.requestLibrary()
            .doOnNext(object : Action1<Library> {
                override fun call(library: Library) {
                    mCache!!.putLibrary(library)
                }
            })
            .onErrorResumeNext(object : Func1<Throwable, Observable<Library>> {
                override fun call(throwable: Throwable): Observable<Library> {
                    if (sDebug) {
                        Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                    }
                    return if (throwable is IOException) {
                        mCache!!.getLibrary()
                    } else {
                        Observable.error(throwable)
                    }
                }
            })
    }

    /**
     * See [requestIssues]. Caches result for
     * potential network failure on future calls.
     */
    fun requestIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        // Copies the collection into a list in iteration order so it can be sliced with subList.
        val list = Collections.list(Collections.enumeration(ids))
        return requestIssues(list)
    }

    /**
     * Retrieves [Issues][Issue] described by ids. Caches result for
     * potential network failure on future calls.
     */
    fun requestIssues(ids: List<Long>): Observable<Collection<Issue>> {
        // Without a positive batch size the ids cannot be split, so this errors out instead of
        // dividing or looping forever.
        if (mMaxIssueRequestSize <= 0) {
            return Observable.error(IllegalStateException("Invalid max_issue_request_size"))
        }
        // An empty id list completes without emitting anything and makes no request.
        if (ids.size == 0) {
            return Observable.empty()
        }
        // Capacity estimate only: 25 ids with a batch size of 10 gives 25 / 10 + 1 = 3 slots.
        val requests = java.util.ArrayList<List<Long>>(ids.size / mMaxIssueRequestSize + 1)
        var start = 0
        while (start < ids.size) {
            // The last chunk is shortened to what is left; with 25 ids and size 10 the chunks are
            // [0,10), [10,20) and [20,25). subList returns views backed by ids, so the caller's
            // list must not be structurally changed while requests are pending.
            requests.add(ids.subList(start, start + Math.min(mMaxIssueRequestSize, ids.size - start)))
            start += mMaxIssueRequestSize
        }
        // One shared action stores every chunk's issues as they arrive.
        val putIssueCache = object : Action1<Collection<Issue>> {
            override fun call(issues: Collection<Issue>) {
                mCache!!.putIssues(issues)
            }
        }
        // Built per chunk so a network failure replaces only that chunk's ids from the cache.
        fun useCacheOnFailure(chunk: List<Long>) = object : Func1<Throwable, Observable<Collection<Issue>>> {
            override fun call(throwable: Throwable): Observable<Collection<Issue>> {
                if (sDebug) {
                    Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
                }
                return if (throwable is IOException) {
                    mCache!!.getIssues(chunk)
                } else {
                    Observable.error(throwable)
                }
            }
        }
        // concatWith subscribes each chunk's request only after the previous one completes, so
        // batches run one at a time and the output emits one Collection per chunk, in chunk order.
        var observable = mFulfillmentKit!!.requestIssues(requests[0])
            .doOnNext(putIssueCache)
            .onErrorResumeNext(useCacheOnFailure(requests[0]))
        val size = requests.size
        for (i in 1 until size) {
            observable = observable.concatWith(mFulfillmentKit!!.requestIssues(requests[i])
                .doOnNext(putIssueCache)
                .onErrorResumeNext(useCacheOnFailure(requests[i])))
        }
        return observable
    }

    /**
     * See [FulfillmentKit.requestSubscriptions]. Caches result for
     * potential network failure on future calls.
     */
    fun requestSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        // The fallback looks up the same ids that were requested, under the same IOException-only
        // rule.
        return mFulfillmentKit!!.requestSubscriptions(ids)
            .doOnNext(object : Action1<Collection<Subscription>> {
                override fun call(subscriptions: Collection<Subscription>) {
                    mCache!!.putSubscriptions(subscriptions)
                }
            })
            .onErrorResumeNext(object : Func1<Throwable, Observable<Collection<Subscription>>> {
                override fun call(throwable: Throwable): Observable<Collection<Subscription>> {
                    if (sDebug) {
                        Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
                    }
                    return if (throwable is IOException) {
                        mCache!!.getSubscriptions(ids)
                    } else {
                        Observable.error(throwable)
                    }
                }
            })
    }

    /**
     * See [FulfillmentKit.updateAmazonPurchases].
     */
    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        // Passed through with no caching or fallback; a network error reaches the subscriber
        // directly.
        return mFulfillmentKit!!.updateAmazonPurchases(base64Updates)
    }

    /**
     * See [FulfillmentKit.verifyAmazonIssuePurchase].
     */
    fun verifyAmazonIssuePurchase(sku: String,
                                  base64Receipt: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyAmazonIssuePurchase(sku, base64Receipt)
    }

    /**
     * See [FulfillmentKit.verifyAmazonSubscriptionPurchase].
     */
    fun verifyAmazonSubscriptionPurchase(sku: String,
                                         base64Receipt: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyAmazonSubscriptionPurchase(sku, base64Receipt)
    }

    /**
     * See [FulfillmentKit.notifyDownloadComplete].
     */
    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void>> {
        return mFulfillmentKit!!.notifyDownloadComplete(issueId, mibId)
    }

    /**
     * See [FulfillmentKit.cancelGoogleSubscription].
     */
    fun cancelGoogleSubscription(id: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.cancelGoogleSubscription(id)
    }

    /**
     * See [FulfillmentKit.updateRegistrationId]
     */
    fun updateRegistrationId(registrationId: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.updateRegistrationId(registrationId)
    }

    /**
     * Like the other write calls, forwarded to FulfillmentKit without caching or fallback.
     */
    fun verifyGooglePurchase(type: String, signedData: String,
                             signature: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyGooglePurchase(type, signedData, signature)
    }

    /**
     * The metadata keys and debug flag are shared by all instances of the service.
     */
    companion object {

        private val LOG_TAG = "FulfillmentKitService"
        private val ALVAVEX_API_URL = "alvavex_api_url"
        private val ALVAVEX_API_KEY = "alvavex_api_key"
        private val ALVAVEX_BRAND_ID = "alvavex_brand_id"

        //Debug
        private var sDebug = false

        /**
         * Turns on debug logging of onCreate, the built user agent and each cache-fallback cause;
         * errors are logged whatever this flag is set to.
         */
        fun setDebug(debug: Boolean) {
            sDebug = debug
        }
    }
}
