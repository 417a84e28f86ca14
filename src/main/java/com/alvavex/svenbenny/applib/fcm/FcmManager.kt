/*
 * Keeps the device's FCM registration token and sends it to the backend through a bound
 * FulfillmentService, driven by the lifecycle of AlvaVexActivity screens. When such an activity
 * starts and Play Services are available, the manager remembers it, reads a cached token from
 * shared preferences, registers and binds the service; once the service connects and its AppConfig
 * is available, registration runs again. A missing token is fetched from FirebaseInstanceId on an
 * AsyncTask, cached with the app's version code, and then sent; a cached token is dropped when the
 * version code changes. Failed backend calls retry after a delay, and a lost network posts a
 * connectivity event so that onEvent registers again later.
 */
package com.alvavex.svenbenny.applib.fcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.iid.FirebaseInstanceId
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

/**
 * Handles fcm registration.
 */
class FcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Current token; null or empty means it must be read from prefs or fetched before anything can
     * be sent to the backend.
     */
    var mRegID: String? = null

    /**
     * Most recently started AlvaVexActivity that passed the Play Services check; it is the Context
     * for prefs, resources and connectivity checks, and is cleared when an AlvaVexActivity is
     * destroyed.
     */
    private var mActivity: Activity? = null

    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast assumes FulfillmentService returns a FulfillmentBinder from onBind.
            mBinder = iBinder as FulfillmentService.FulfillmentBinder

            // Without the config, registration is deferred to a one-shot listener.
            if (mBinder!!.getService().isAppConfigReceived) {
                // AppConfig is available now, try to register for notification with the backend
                register()
            } else {
                // We can't proceed without the AppConfig, add a listener.
                mBinder!!.getService().addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        // Stop listening now regardless of the result
                        mBinder!!.getService().removeAppConfigRequestListener(this)
                        register()
                    }
                })

            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // With the binder cleared, sendRegistrationIdToBackend falls back to the connectivity
            // path instead of calling the service.
            mBinder = null
        }
    }
    internal var mBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * True while at least one activity in mBoundActivities holds a binding; it is checked together
     * with mBinder before the service is called.
     */
    private var isServiceBound = false

    /**
     * Set once an activity has started and bound; until then onEvent ignores connectivity events.
     */
    private var mInitialized = false
    private var mAppboyIsInitialized = false
    /**
     * Activities that called bindService, so that onActivityStopped unbinds only those, and each
     * one once.
     */
    private val mBoundActivities = HashSet<Activity>()

    /**
     * Retry body posted from onFail: reloads the token from prefs only when mRegID is empty, then
     * sends it; it never fetches a new token from Firebase.
     */
    private val mRegisterRunnable = object : Runnable {
        override fun run() {
            if (mActivity == null) {
                LogUtils.e(LOG_TAG, "Context was null when trying to register fcm id")
                return
            }
            if (TextUtils.isEmpty(mRegID)) {
                mRegID = registrationId
                if (TextUtils.isEmpty(mRegID)) {
                    LogUtils.e(LOG_TAG, "Unable to get fcm id, abort registration")
                    return  // registration not found.
                }
            }

            sendRegistrationIdToBackend()
        }
    }

    private val mRegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onSuccess() {
            LogUtils.d(LOG_TAG, "Successfully registered fcm id.")
        }

        override fun onFail() {
            LogUtils.d(LOG_TAG, "Failed to register fcm id.")
            // Retries after REGISTER_RETRY_DELAY, 10 * 1000 = 10000 ms, on the main looper; each
            // further failure schedules another retry.
            Handler(Looper.getMainLooper()).postDelayed(mRegisterRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }

    // Register to receive network events
    init {
        // Registering in init lets the singleton receive NetworkConnectivityEvent through onEvent
        // for its whole lifetime.
        EventBus.getDefault().register(this)
    }

    /**
     * Returns the cached token only if it was stored under the current version code; for example,
     * a token stored with version 41 while the app now reports 42 yields "", which forces a fresh
     * fetch. Requires mActivity to be non-null.
     */
    val registrationId: String
        get() {
            val activity = mActivity
            val prefs = activity!!.getSharedPreferences(
                GCM_PREF,
                Context.MODE_PRIVATE
            )
            val registrationId = prefs.getString(PROPERTY_REG_ID, "")
            if (registrationId!!.length == 0) {
                LogUtils.d(LOG_TAG, "Registration not found.")
                return ""
            }
            // Check if app was updated; if so, the stored registration ID is not used.
            val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(activity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(LOG_TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    // Check device for Play Services APK.
    private fun checkPlayServices(activity: Activity): Boolean {
        // Any result other than SUCCESS keeps this activity from registering; recoverable errors
        // show the Play Services dialog with request code 9000.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(
                    resultCode,
                    activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            } else {
                LogUtils.d(LOG_TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    /**
     * Inner class so that it can read and write the manager's mRegID and mActivity.
     */
    private inner class RegisterIdTask : AsyncTask<Void, Void, Void?>() {

        var activityRef: WeakReference<Activity>? = null

        override fun doInBackground(vararg params: Void): Void? {
            val contextRef = activityRef
            // Skips the fetch once the starting activity has been collected; the WeakReference
            // keeps the task from holding it alive.
            if (contextRef!!.get() == null) {
                return null
            }

            // The token read here may be null or empty; sendRegistrationIdToBackend then logs and
            // returns, but storeRegistrationId still stores the value.
            mRegID = FirebaseInstanceId.getInstance().token

            // If Localytics push is enabled, pass the registration id to Localytics.
            if (mActivity != null) {
                val resources = mActivity!!.resources
                // Both brand flags must be true and the token non-empty before Localytics receives
                // it.
                if (resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)) {
                    if (resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                        if (!TextUtils.isEmpty(mRegID)) {
                            Localytics.setPushRegistrationId(mRegID)
                        }
                    }
                }
            }

            LogUtils.e(LOG_TAG, "register id available=" + mRegID)
            // Sent first, then storeRegistrationId caches it with the current version code so that
            // a later start can skip the fetch.
            sendRegistrationIdToBackend()
            storeRegistrationId(mRegID)
            return null
        }

    }

    private fun registerInBackground() {
        val task = RegisterIdTask()
        task.activityRef = WeakReference<Activity>(mActivity)
        task.execute()
    }

    /**
     * Calls the service only when FCM push is enabled and the service is bound with a live binder.
     * Otherwise, when offline, it posts an event asking for a broadcast receiver, and onEvent
     * registers once a connected event arrives; when online but unbound, nothing is sent here and
     * onServiceConnected sends later.
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(LOG_TAG, "Registration id was empty(" + mRegID + "), unable to register with backend.")
            return
        }
        LogUtils.d(LOG_TAG, "fcm Registration id is=" + mRegID!!)
        if (AlvaVexActivity.isFcmPushEnabled && isServiceBound && mBinder != null) {
            mBinder!!.getService().registerGCMId(mRegID!!, mRegisterGCMIdListener)
        } else if (mActivity != null) {
            if (!NetworkUtils.isConnectionAvailable(mActivity!!)) {
                // We'll start a broadcast listener.  Will register when a connection is established.
                val event = NetworkConnectivityEvent()
                event.setStartBroadcastReceiver(true)
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Gets registration id if not available, calls registration
     */
    internal fun register() {
        // An empty token means a fetch from Firebase; otherwise the known token is sent right
        // away.
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * mActivity is set first because registrationId and register read it. bindService connects
     * asynchronously, so the register call here cannot use this new binding, and
     * onServiceConnected registers again once it arrives.
     */
    override fun onActivityStarted(activity: Activity) {
        if (activity is AlvaVexActivity) {
            if (checkPlayServices(activity)) {
                mActivity = activity
                // Reloads from prefs on every start, replacing any in-memory token with "" if the
                // version code changed.
                mRegID = registrationId
                register()
                activity.bindService(
                    Intent(activity, FulfillmentService::class.java),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
                mBoundActivities.add(activity)
                isServiceBound = true
                mInitialized = true
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // Only shows the Play Services dialog again if needed; no registration happens on
            // resume.
            checkPlayServices(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // remove returns false for activities that never bound, so unbindService is skipped
            // for them.
            if (mBoundActivities.remove(activity)) {
                activity.unbindService(mServiceConnection)
                // Stays true while other started activities still hold a binding.
                isServiceBound = mBoundActivities.isNotEmpty()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // After this, lifecycle events of other activities no longer reach this manager until
            // it is registered again.
            activity.application
                .unregisterActivityLifecycleCallbacks(this)
            mActivity = null
        }
    }

    /**
     * Updates mRegID even without an activity; only the prefs write is skipped in that case.
     */
    fun storeRegistrationId(regId: String?) {
        mRegID = regId
        val activity = mActivity ?: return
        val prefs = activity.getSharedPreferences(
            GCM_PREF,
            Context.MODE_PRIVATE
        )
        val appVersion = getAppVersion(activity)
        LogUtils.d(LOG_TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()

    }

    /**
     * EventBus callback for connectivity changes; registration is retried when a connection is
     * reported after the first successful start.
     */
    fun onEvent(event: NetworkConnectivityEvent) {
        if (mInitialized && event.hasConnection) {
            register()
        }
    }

    companion object {

        // fcm constants

        private val LOG_TAG = "FcmManager"

        @Volatile
        private var sManager: FcmManager? = null

        /**
         * Lazily created singleton using double-checked locking on the class, with the volatile
         * field making the new instance visible to other threads; it never returns null despite
         * the nullable type.
         */
        val instance: FcmManager?
            get() {
                if (sManager == null) {
                    synchronized(FcmManager::class.java) {
                        if (sManager == null) {
                            sManager = FcmManager()
                        }
                    }
                }
                return sManager
            }

        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private val REGISTER_RETRY_DELAY = 10 * 1000
        val GCM_PREF = "gcm_pref_registration_id"
        val PROPERTY_REG_ID = "gcm_registration_id"
        private val PROPERTY_APP_VERSION = "gcm_appVersion"

        /**
         * Version code of the installed package, used to invalidate cached tokens after an update;
         * a failed lookup of the app's own package becomes a RuntimeException.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                    .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // should never happen
                throw RuntimeException("Could not get package name: $e")
            }

        }
    }
}
