package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.FulfillmentKit
import com.alvavex.fulfillmentkit.googlesubscription.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.googlesubscription.utils.ApiUtils
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.Executor

class FulfillmentService : Service() {

    inner class FulfillmentBinder : Binder() {
        @get:JvmName("serviceProperty")
        val service: FulfillmentService get() = this@FulfillmentService

        fun getService(): FulfillmentService = this@FulfillmentService
    }

    private val mBinder = FulfillmentBinder()
    private val gson = Gson()
    private val mainExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    private val appConfigListeners = ArrayList<Listeners.AppConfigRequestListener>()
    private var appConfigLoading = false
    private var libraryListener: Listeners.RequestLibraryListener? = null
    private lateinit var prefs: android.content.SharedPreferences
    private lateinit var backend: BackendService
    private lateinit var kit: FulfillmentKit

    @JvmField var mAppConfig: AppConfig? = null
    var mLibrary: Library? = null
    var updateUI: Listeners.UpdateUI? = null
    var appConfigReceived = false

    @get:JvmName("appConfigReceivedProperty")
    val isAppConfigReceived: Boolean get() = appConfigReceived
    fun isAppConfigReceived() = appConfigReceived
    fun getMAppConfig() = mAppConfig

    @JvmField var userAgent = ""
    fun getUserAgent() = userAgent

    @get:JvmName("sessionTokenProperty") @set:JvmName("sessionTokenProperty")
    var sessionToken: String?
        get() = prefs.getString(SESSION_TOKEN, null)
        set(value) = prefs.edit().putString(SESSION_TOKEN, value).apply()
    fun getSessionToken() = sessionToken
    fun setSessionToken(token: String?) { sessionToken = token }

    val deviceId: String get() = FulfillmentKitUtil.getDeviceId(this)

    @get:JvmName("storagePathProperty")
    val storagePath: String? get() = getStoragePath()
    /** The issues' folder, made when missing: its callers list it before the first download. */
    fun getStoragePath(): String? = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { java.io.File(it, "my_issues").mkdirs(); it.absolutePath + "/my_issues/" }

    val categories: Observable<Categories> get() = kit.categories

    override fun onBind(intent: Intent): IBinder = mBinder

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE)
        val info = packageManager.getPackageInfo(packageName, 0)
        userAgent = FulfillmentKitUtil.getUserAgent(this, getString(R.string.brand_id), getString(R.string.brand_api_key),
                info.versionName ?: "n/a", info.versionCode, deviceId, FulfillmentKitUtil.MARKET_GOOGLE_PLAY)
        prefs.edit().putString("USER_AGENT", userAgent).apply()
        backend = Retrofit.Builder()
                .baseUrl(setting(BASE_URL, getString(R.string.service_plus_url) + getString(R.string.brand_api_version) + "/"))
                .client(OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(userAgent)).build())
                .callbackExecutor(mainExecutor)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(BackendService::class.java)
        kit = FulfillmentKit(backend)
        service = this
    }

    override fun onDestroy() {
        if (service === this) service = null
        super.onDestroy()
    }

    private fun setting(key: String, default: String) = prefs.getString(key, default)!!

    private fun <F, T> enqueue(call: Call<F>, type: Class<T>, result: (T?) -> Unit) = call.enqueue(object : Callback<F> {
        override fun onResponse(call: Call<F>, response: Response<F>) =
                result(response.body()?.takeIf { response.isSuccessful }?.let { FulfillmentHelper.map(type, it, gson) })

        override fun onFailure(call: Call<F>, t: Throwable) = result(null)
    })

    fun addAppConfigRequestListener(l: Listeners.AppConfigRequestListener) {
        if (appConfigReceived) l.onResult(mAppConfig) else requestAppConfig(l)
    }

    fun removeAppConfigRequestListener(l: Listeners.AppConfigRequestListener) {
        appConfigListeners.remove(l)
    }

    fun requestAppConfig(l: Listeners.AppConfigRequestListener) {
        appConfigListeners.add(l)
        if (appConfigLoading) return
        appConfigLoading = true
        enqueue(backend.getApplicationConfigCall(), AppConfig::class.java) { config ->
            appConfigLoading = false
            if (config != null) {
                mAppConfig = config
                appConfigReceived = true
            }
            ArrayList(appConfigListeners).forEach { it.onResult(config) }
        }
    }

    fun requestLibrary(l: Listeners.RequestLibraryListener, allowCache: Boolean) {
        libraryListener = l
        val library = mLibrary
        if (allowCache && library != null) {
            l.onResult(library)
            return
        }
        enqueue(backend.getLibraryCall(sessionToken), Library::class.java) { result ->
            if (result != null) mLibrary = result
            l.onResult(result)
            updateUI?.update()
        }
    }

    fun requestLibraryUpdate() {
        libraryListener?.let { requestLibrary(it, false) }
    }

    fun requestFolders(l: Listeners.FoldersRequestListener) =
            enqueue(backend.getFoldersCall(), Folders::class.java) { l.onResult(it) }

    fun requestCheckAccess(l: Listeners.CheckAccessRequestListener) =
            enqueue(backend.getAccessRevokedCall(), CheckAccess::class.java) { l.onResult(it) }

    private fun <F : Any, T> pages(ids: List<Long>?, type: Class<T>, fetch: (String) -> Observable<Collection<F>>): Observable<List<T>> {
        if (ids == null) return Observable.error(IllegalStateException("No library"))
        val size = mAppConfig?.max_issue_request_size?.takeIf { it > 0 } ?: Math.max(ids.size, 1)
        return Observable.from(ids.chunked(size))
                .concatMap { fetch(FulfillmentKitUtil.getCommaSeparatedList(it)) }
                .map { page -> page.map { FulfillmentHelper.map(type, it, gson) } }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(mainExecutor))
    }

    fun requestAvailableIssues(l: Listeners.IssueRequestListener) {
        pages(mLibrary?.available_issues, ServicePlusIssue::class.java) { backend.getIssues(it) }
                .subscribe(FulfillmentServiceRequestIssuesClosure(l, ArrayList()))
    }

    private fun requestSubscriptions(ids: List<Long>?, l: Listeners.SubscriptionRequestListener) {
        pages(ids, ServicePlusSubscription::class.java) { backend.getSubscriptions(it) }
                .concatMapIterable { it }.toList()
                .subscribe({ l.onRequestSuccess(it) }, { l.onRequestFail() })
    }

    fun requestAvailableSubscriptions(l: Listeners.SubscriptionRequestListener) =
            requestSubscriptions(mLibrary?.available_subscription_products, l)

    fun requestActiveSubscriptions(l: Listeners.SubscriptionRequestListener) =
            requestSubscriptions(mLibrary?.activeSubscriptionProducts, l)

    fun registerGCMId(id: String, l: Listeners.RegisterGCMIdListener) =
            backend.updateRegistrationIdCall(hashMapOf<String, Any>("registration_id" to id)).enqueue(FulfillmentServiceRegisterGCMIdClosure(l))

    fun postDownloadComplete(issueId: Long, mibId: Int, l: Listeners.PostDownloadCompleteListener? = null) =
            backend.notifyDownloadCompleteCall(issueId, mibId.toLong(), sessionToken).enqueue(FulfillmentServicePostDownloadCompleteClosure(l))

    fun saveMibId(issueId: String, mibId: String) = prefs.edit().putString(MIB_ID + issueId, mibId).apply()

    fun postSubscriptionData(body: RequestBody?, l: Listeners.PostSubscriptionDataListener) {
        if (body == null) l.onFail() else backend.pushSubscriptionData(body).enqueue(FulfillmentServicePostSubscriptionDataClosure(l))
    }

    fun postUserSocialLoginData(body: RequestBody?, l: Listeners.PostUserSocialLoginDataListener) {
        if (body == null) l.onFail() else backend.pushUserSocialLoginData(body).enqueue(FulfillmentServicePostUserSocialLoginDataClosure(l))
    }

    @Suppress("UNCHECKED_CAST")
    private fun purchaseCall(type: String?, signedData: String, signature: String) = backend.verifyGooglePurchaseCall(
            hashMapOf("purchase_type" to type, "google_receipt" to signedData, "google_signature" to signature) as MutableMap<String, Any>)

    fun verifyGooglePurchase(type: String?, signedData: String, signature: String, l: Listeners.VerifyGooglePurchaseListener) =
            purchaseCall(type, signedData, signature).enqueue(FulfillmentServiceVerifyGooglePurchaseClosure(l))

    fun verifyGooglePurchase(type: String?, signedData: String, signature: String): Boolean =
            blocking { purchaseCall(type, signedData, signature).execute().code().let { it == 200 || it == 201 } }

    fun deleteGoogleSubscriptionPurchase(sku: String): Boolean =
            blocking { backend.cancelGoogleSubscriptionCall(hashMapOf<String, Any>("google_subscription_id" to sku)).execute().isSuccessful }

    fun authToken() {
        val auth = SharedPrefManager.getInstance(this)
        if (auth.getAuth().access_token != null && auth.getAuth().expires_in > System.currentTimeMillis()) return
        blocking {
            ApiUtils.getAPIService(setting(GOOGLE_AUTH_URL, getString(R.string.google_auth_url)))
                    .accessToken(ApiUtils.GRANT_TYPE, ApiUtils.CLIENT_ID, ApiUtils.REFRESH_TOKEN).execute().body()?.let { auth.saveAuth(it) } != null
        }
    }

    fun isSubscriptionExpired(packageName: String, sku: String, purchaseToken: String): Boolean = !blocking {
        val details = ApiUtils.getAPIService(setting(GOOGLE_API_URL, getString(R.string.google_api_url)))
                .subscriptionDetails(packageName, sku, purchaseToken, SharedPrefManager.getInstance(this).getAuth().access_token ?: "")
                .execute().body()
        details != null && details.expiryTimeMillis > System.currentTimeMillis()
    }

    private fun blocking(request: () -> Boolean) = try {
        request()
    } catch (e: java.io.IOException) {
        false
    }

    fun updateAmazonPurchases(base64: String) = kit.updateAmazonPurchases(base64)

    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String) = kit.verifyAmazonIssuePurchase(sku, base64Receipt)

    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String) = kit.verifyAmazonSubscriptionPurchase(sku, base64Receipt)

    companion object {
        const val BASE_URL = "BASE_URL"
        const val GOOGLE_AUTH_URL = "GOOGLE_AUTH_URL"
        const val GOOGLE_API_URL = "GOOGLE_API_URL"
        const val TWITTER_API_URL = "TWITTER_API_URL"
        private const val SESSION_TOKEN = "SESSION_TOKEN"
        private const val MIB_ID = "MIB_ID_"

        @get:JvmName("serviceProperty")
        var service: FulfillmentService? = null
            private set

        fun getService(): FulfillmentService? = service
    }
}
