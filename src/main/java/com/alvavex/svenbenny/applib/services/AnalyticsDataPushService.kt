/*
 * Reads every stored app, issue and vertical event from the local database, packs them into one
 * JSON object, posts it to the backend and, after a 200 response, deletes the rows it sent.
 * onCreate builds the user agent and Retrofit client from brand resources and shared preferences.
 * onHandleWork then starts a chain in which each success triggers the next step: fetchAppEvents,
 * fetchIssueEvents, fetchVerticalEvents, pushData and deleteEventsPushed. The fetched lists stay
 * in fields so the delete step knows which rows to remove, and the per-section JSON fragments live
 * in companion fields that JSONFormat joins. A fetch error, a failed push and the end of deletion
 * each call finishWork, which releases the latch the job thread waits on.
 */
package com.alvavex.svenbenny.applib.services

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.JobIntentService
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import java.util.concurrent.CountDownLatch

class AnalyticsDataPushService : JobIntentService() {
    private val LOG_TAG = AnalyticsDataPushService::class.java.simpleName

    private var retrofit: Retrofit? = null

    internal lateinit var db: AppDatabase

    var userAgent: String? = null

    var appEventsList: List<AppEvents>? = null

    var issueEventsList: List<IssueEvents>? = null

    var verticalEventsList: List<VerticalEvents>? = null

    /**
     * Created fresh for each onHandleWork call; counting it down lets the blocked job thread
     * return.
     */
    private var workLatch: CountDownLatch? = null

    /**
     * The latch starts at 1, so only the first call releases the waiting thread and any later call
     * has no effect.
     */
    private fun finishWork() {
        workLatch?.countDown()
    }

    override fun onCreate() {
        super.onCreate()

        db = AppDatabase.getAppDataBase(this)

        val pm = this.packageManager
        var apiKey: String? = null
        var brandId: String? = null
        var baseUrl: String? = null
        var versionName = "n/a"
        var versionCode = -1

        try {
            apiKey = getString(R.string.brand_api_key)

            brandId = getString(R.string.brand_id)

            // A stored BASE_URL wins; otherwise the URL is built from the service URL plus the API
            // version, ending in "/" as Retrofit requires of a base URL.
            baseUrl = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("BASE_URL",
                    getString(R.string.service_plus_url) + resources.getString(R.string.brand_api_version) + "/")

            // If this throws, versionName stays "n/a" and versionCode stays -1, while apiKey,
            // brandId and baseUrl keep what was already read.
            val pInfo = pm.getPackageInfo(this.packageName, 0)

            versionName = pInfo.versionName
            versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Should never happen since this is the same app
            Log.e(LOG_TAG, "Unable to get application info", e)
        }

        // Initialize the required headers for communication with the server
        if (apiKey == null || brandId == null || baseUrl == null) {
            // Without all three values no Retrofit client is built, so the service stops here.
            stopSelf()
            return
        }

        val settings = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE)

        // A cached user agent takes priority; only when none is stored is one built from brand,
        // key, version and device id.
        userAgent = settings.getString("USER_AGENT", null)

        if (userAgent == null) {
            userAgent = FulfillmentKitUtil.getUserAgent(this, brandId, apiKey, versionName, versionCode, FulfillmentKitUtil.getDeviceId(this), "GooglePlay")
        }

        val httpClient = OkHttpClient.Builder()

        // The interceptor adds the user agent to every request this client sends.
        httpClient.addInterceptor(UserAgentInterceptor(userAgent!!))

        // The returned instance is ignored here; pushData later reads it from the retrofit field.
        getClient(baseUrl, httpClient.build())
    }

    /**
     * The Rx callbacks run on the main thread, so this job thread must block until the chain calls
     * finishWork; returning early would end the job before the push finishes. On interruption the
     * flag is restored and the method returns without waiting.
     */
    override fun onHandleWork(intent: Intent) {
        val latch = CountDownLatch(1)
        workLatch = latch
        fetchAppEvents()
        try {
            latch.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * The query runs on the io scheduler and its result is delivered on the main thread. On
     * success the list is kept for deletion, serialized and stored as a fragment before issue
     * events are fetched; on error the whole run ends and nothing is pushed.
     */
    internal fun fetchAppEvents() {
        db.userDao().fetchAllAppEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<AppEvents>> {
                    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

                    }

                    override fun onSuccess(appEvents: List<AppEvents>) {
                        appEventsList = appEvents
                        val gson = jsonString
                        val json = gson.toJson(appEvents)
                        // An empty list serializes to "[]", which getJSONFormat turns into an
                        // empty fragment.
                        appEventsData = getJSONFormat("app_events", json)

                        fetchIssueEvents()
                    }

                    override fun onError(e: Throwable) {
                        finishWork()
                    }
                })
    }

    /**
     * Same pattern as fetchAppEvents, for issue events; it runs only after app events succeed.
     */
    internal fun fetchIssueEvents() {
        db.userDao().fetchAllIssueEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<IssueEvents>> {
                    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

                    }

                    override fun onSuccess(issueEvents: List<IssueEvents>) {
                        issueEventsList = issueEvents
                        val gson = jsonString
                        val json = gson.toJson(issueEvents)
                        issueEventsData = getJSONFormat("issue_events", json)

                        fetchVerticalEvents()
                    }

                    override fun onError(e: Throwable) {
                        finishWork()
                    }
                })
    }

    /**
     * Last fetch in the chain; its success builds the full payload and starts the push.
     */
    internal fun fetchVerticalEvents() {
        db.userDao().fetchAllVerticalEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<VerticalEvents>> {
                    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

                    }

                    override fun onSuccess(verticalEvents: List<VerticalEvents>) {
                        verticalEventsList = verticalEvents
                        val gson = jsonString
                        val json = gson.toJson(verticalEvents)
                        verticalEventsData = getJSONFormat("vertical_events", json)

                        pushData(JSONFormat)                }

                    override fun onError(e: Throwable) {
                        finishWork()
                    }
                })
    }

    /**
     * Sends the JSON as an application/json body through pushAnalyticsEvents; enqueue runs the
     * call asynchronously and reports through the callback below.
     */
    fun pushData(analyticsJson: String) {
        Log.d(LOG_TAG, "Json push : $analyticsJson")

        val service = retrofit!!.create(BackendService::class.java)
        val jsonString = RequestBody.create(MediaType.parse("application/json"), analyticsJson)
        val result = service.pushAnalyticsEvents(jsonString)

        result.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Only status 200 counts as success. Any other code, even another 2xx, keeps the
                // rows and ends the run.
                if (response.isSuccessful && response.code() == 200) {
                    Log.d(LOG_TAG, "DATA Pushed SUCCESSFUL")

                    deleteEventsPushed()
                } else {
                    Log.d(LOG_TAG, "DATA Push FAIL" + response.code())
                    finishWork()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d(LOG_TAG, "DATA Push FAIL")
                finishWork()
            }
        })
    }

    /**
     * Observable.just emits the database once on the io scheduler, and each fetched row is deleted
     * by its occured_at value. finishWork runs only after all three loops.
     */
    @SuppressLint("CheckResult")
    fun deleteEventsPushed() {
        val observable = Observable.just(db)
        observable.subscribeOn(Schedulers.io())
                .subscribe { database ->
                    if (appEventsList != null) {
                        for (i in appEventsList!!.indices) {
                            database.userDao().deleteDataFromAppEvents(appEventsList!![i].occured_at)
                        }
                    }

                    if (issueEventsList != null) {
                        for (i in issueEventsList!!.indices) {
                            database.userDao().deleteDataFromIssueEvents(issueEventsList!![i].occured_at)
                        }
                    }

                    if (verticalEventsList != null) {
                        for (i in verticalEventsList!!.indices) {
                            database.userDao().deleteDataFromVerticalEvents(verticalEventsList!![i].occured_at)
                        }
                    }
                    finishWork()
                }
    }

    /**
     * Joins the three fragments, drops the trailing comma and wraps the result in braces. For
     * example, with app and vertical data but no issues it gives {"app_events":
     * [...],"vertical_events": [...]}; with no data at all it gives "{}".
     */
    internal val JSONFormat: String
        get() {
            var JSONData = appEventsData + issueEventsData + verticalEventsData

            if (JSONData.isNotEmpty() && JSONData[JSONData.length - 1] == ',') {
                JSONData = JSONData.substring(0, JSONData.length - 1)
            }

            JSONData = "{$JSONData}"

            return JSONData
        }

    /**
     * Gson writes an empty list as "[]" (length 2), so only a non-empty array becomes a "key":
     * array, fragment with its trailing comma; anything shorter yields "".
     */
    internal fun getJSONFormat(key: String, data: String): String {
        var data = data
        if (data.length > 2) {
            data = "\"$key\": $data,"
        } else {
            data = ""
        }

        return data
    }

    /**
     * Builds the client only on the first call; later calls return the existing instance and
     * ignore their arguments.
     */
    fun getClient(baseUrl: String, httpClient: OkHttpClient): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(httpClient)
                    .baseUrl(baseUrl)
                    .build()
        }
        return retrofit!!
    }

    private val jsonString: Gson
        get() {
            return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        }

    companion object {
        /**
         * JobIntentService expects the same job id for every enqueue of this service class.
         */
        private const val UNIQUE_JOB_ID = 42
        /**
         * These fragments live in the companion, so every instance shares them; each fetch writes
         * its own before JSONFormat reads all three.
         */
        private var issueEventsData = ""
        private var appEventsData = ""
        private var verticalEventsData = ""

        /**
         * Entry point for callers: queues the intent so onHandleWork runs on a background thread.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, AnalyticsDataPushService::class.java, UNIQUE_JOB_ID, intent)
        }
    }
}
