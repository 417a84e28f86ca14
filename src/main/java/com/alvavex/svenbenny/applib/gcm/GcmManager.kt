/*
 * Registers the device for Google Cloud Messaging push and passes the registration id to a bound
 * FulfillmentService. A single instance acts as activity lifecycle callbacks. When an
 * AlvaVexActivity starts and Play services are available, it loads a cached id from shared
 * preferences, calls register() and binds the service, whose connection calls register() again
 * once the app config is present. register() either fetches a new id on a background task or sends
 * the known id to the backend. Failed sends retry after a delay, connectivity events from EventBus
 * trigger another attempt, and a cached id is reused only under the app version it was saved with.
 */
package com.alvavex.svenbenny.applib.gcm

import android.app.Activity
import android.app.Application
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
import android.content.ComponentName

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging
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

import java.io.IOException
import java.lang.ref.WeakReference

/**
 * The constructor is private, so the object comes only from instance. The init block subscribes it
 * to the default EventBus so onEvent receives NetworkConnectivityEvent posts.
 */
class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; sendRegistrationIdToBackend
     * sends nothing while it is null.
     */
    internal var mBinder: FulfillmentService.FulfillmentBinder? = null
    private var mRegID: String? = null
    /**
     * True while at least one activity in mBoundActivities holds a binding to the service.
     */
    private var isServiceBound = false
    /**
     * Set after the first start with Play services available; until then onEvent ignores
     * connectivity changes.
     */
    private var mInitialized: Boolean = false
    private var mActivity: Activity? = null
    private var mAppboyIsInitialized = false
    /**
     * Records which activities called bindService, so onActivityStopped unbinds each one once and
     * never unbinds an activity that did not bind.
     */
    private val mBoundActivities = HashSet<Activity>()

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Dereferences mActivity, so callers must set it first. Returns an empty string when no id is
     * stored or when the stored version differs, e.g. saved under versionCode 41 while the app is
     * now 42, which forces a fresh registration; a missing version key reads as Integer.MIN_VALUE
     * and so also counts as stale.
     */
    private val registrationId: String
        get() {
            val prefs = mActivity!!.getSharedPreferences(GcmManager.GCM_PREF, Context.MODE_PRIVATE)
            val id = prefs.getString(GcmManager.PROPERTY_REG_ID, "")!!
            if (id.isEmpty()) {
                LogUtils.d(GcmManager.LOG_TAG, "Registration not found.")
                return ""
            }

            val registeredVersion = prefs.getInt(GcmManager.PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(mActivity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(GcmManager.LOG_TAG, "App version changed.")
                return ""
            }

            return id
        }

    /**
     * onSuccess only logs, so retries stop there; onFail schedules mRegisterRunnable on the main
     * looper after REGISTER_RETRY_DELAY.
     */
    private val mRegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {

        override fun onSuccess() {
            LogUtils.d(GcmManager.LOG_TAG, "Successfully registered gcm id.")
        }

        override fun onFail() {
            LogUtils.d(GcmManager.LOG_TAG, "Failed to register gcm id.")

            Handler(Looper.getMainLooper()).postDelayed(mRegisterRunnable, GcmManager.REGISTER_RETRY_DELAY.toLong())
        }
    }
    /**
     * Retries only the send step: it reloads the cached id when mRegID is empty and gives up if
     * that is still empty, without starting a new background registration.
     */
    private val mRegisterRunnable = object : Runnable {
        override fun run() {
            if (mActivity == null) {
                LogUtils.e(GcmManager.LOG_TAG, "Context was null when trying to register gcm id")
                return
            }

            if (TextUtils.isEmpty(mRegID)) {
                mRegID = registrationId
            }

            if (!TextUtils.isEmpty(mRegID)) {
                sendRegistrationIdToBackend()
            } else {
                LogUtils.e(GcmManager.LOG_TAG, "Unable to get gcm id, abort registration")
            }
        }
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBinder = service as FulfillmentService.FulfillmentBinder

            // If the config is already there, register at once; otherwise a one-shot listener
            // removes itself before registering, so each listener triggers register only once.
            if (mBinder!!.service.isAppConfigReceived) {
                register()
            } else {
                mBinder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        mBinder!!.service.removeAppConfigRequestListener(this)

                        register()
                    }
                })
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBinder = null
        }
    }

    /**
     * With no id yet, a background registration runs and sends the id when it finishes; with an
     * id, it is sent straight away.
     */
    internal fun register() {
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Sending needs push enabled, a bound service and a binder. Otherwise, with no network, it
     * posts an event with startBroadcastReceiver set so connectivity is watched and onEvent can
     * retry. With a network but no binder it does nothing, because onServiceConnected calls
     * register later. It returns silently when mActivity is null.
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(GcmManager.LOG_TAG, "Registration id was empty(" + mRegID + "), unable to register with backend.")
            return
        }

        if (AlvaVexActivity.isPushEnabled() && isServiceBound && mBinder != null) {
            mBinder!!.getService().registerGCMId(this.mRegID!!, mRegisterGCMIdListener)
        } else {
            if (!NetworkUtils.isConnectionAvailable(mActivity ?: return)) {
                val event = NetworkConnectivityEvent()
                event.startBroadcastReceiver = true
                EventBus.getDefault().post(event)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is AlvaVexActivity) {
            if (checkPlayServices(activity)) {
                // mActivity must be set before reading registrationId, because the getter
                // dereferences it.
                mActivity = activity
                mRegID = registrationId

                // This runs before bindService, so the first send usually finds no binder; the
                // connection callback calls register again once bound.
                register()

                activity.bindService(Intent(activity, FulfillmentService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
                mBoundActivities.add(activity)
                isServiceBound = true

                mInitialized = true
            }
        }
    }

    /**
     * The result is ignored; this only shows the resolution dialog again while the problem
     * persists.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // remove returns false for an activity that never bound, which prevents an unbind call
            // without a matching bind.
            if (mBoundActivities.remove(activity)) {
                activity.unbindService(mServiceConnection)
                isServiceBound = mBoundActivities.isNotEmpty()
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this)
            // Clearing it makes the retry runnable, sendRegistrationIdToBackend and
            // storeRegistrationId stop before touching an activity.
            mActivity = null
        }
    }

    /**
     * Any result other than SUCCESS returns false; recoverable errors show a dialog with request
     * code PLAY_SERVICES_RESOLUTION_REQUEST so the result can be matched later.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (availability != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(availability)) {
                GooglePlayServicesUtil.getErrorDialog(availability, activity, GcmManager.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show()
            } else {
                LogUtils.d(GcmManager.LOG_TAG, "This device is not supported.")
            }
            return false
        }

        return true
    }

    private fun registerInBackground() {
        val task = RegisterTask()
        // A weak reference keeps the task from holding the activity; doInBackground stops if it
        // has been collected.
        task.activityRef = WeakReference(mActivity)
        task.execute()
    }

    /**
     * mRegID is updated even when there is no activity to persist to; the stored id is paired with
     * the current versionCode for the check in registrationId.
     */
    internal fun storeRegistrationId(regId: String?) {
        mRegID = regId
        if (mActivity == null) {
            return
        }

        val prefs = mActivity!!.getSharedPreferences(GcmManager.GCM_PREF, Context.MODE_PRIVATE)
        val appVersion = getAppVersion(mActivity!!)
        LogUtils.d(GcmManager.LOG_TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(GcmManager.PROPERTY_REG_ID, regId)
        editor.putInt(GcmManager.PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    private inner class RegisterTask : AsyncTask<Void, Void, Void?>() {

        var activityRef: WeakReference<Activity>? = null

        override fun doInBackground(vararg params: Void?): Void? {
            val context = activityRef!!.get() ?: return null

            var senderId = context.resources.getString(R.string.push_gcm_sender_id)

            val senderIds = ArrayList<String>()
            // The list gets the sender id only when push is enabled; otherwise it stays empty and
            // the task stops below.
            if (AlvaVexActivity.isPushEnabled() && !senderIds.contains(senderId)) {
                senderIds.add(senderId)
            }

            if (senderIds.isEmpty()) {
                LogUtils.e(GcmManager.LOG_TAG, "No senderIds available")
                return null
            }

            try {
                val gcm = GoogleCloudMessaging.getInstance(context)
                // A blocking network call; on IOException mRegID keeps its earlier value, so an
                // empty id makes the send below return early.
                mRegID = gcm.register(*senderIds.toTypedArray())

                // The id goes to Localytics only when both brand flags are true.
                if (context.resources.getBoolean(R.bool.brand_localytics_push_enabled)
                        && context.resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                    Localytics.setPushRegistrationId(mRegID)
                }

            } catch (e: IOException) {
                LogUtils.e(GcmManager.LOG_TAG, "Unable to register gcm", e)
            }

            // Both calls run on the background thread, sending first and then persisting the id.
            sendRegistrationIdToBackend()
            storeRegistrationId(mRegID)
            return null
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    fun onEvent(event: NetworkConnectivityEvent) {
        // Registration is retried only after initialization and only on events that report a
        // connection.
        if (mInitialized && event.hasConnection) {
            register()
        }
    }

    companion object {

        /**
         * Volatile with the double-checked lock in instance, so the object is created once and
         * other threads see it fully built.
         */
        @Volatile
        private var sManager: GcmManager? = null
        val GCM_PREF = "gcm_pref_registration_id"
        private val PROPERTY_APP_VERSION = "gcm_appVersion"
        val PROPERTY_REG_ID = "gcm_registration_id"
        private val LOG_TAG = "GcmManager"
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        /**
         * 10 000 ms, i.e. 10 seconds between a failed send and the retry.
         */
        private val REGISTER_RETRY_DELAY = 1000 * 10

        val instance: GcmManager?
            get() {
                if (sManager == null) {
                    synchronized(GcmManager::class.java) {
                        if (sManager == null) {
                            sManager = GcmManager()
                        }
                    }
                }

                return sManager
            }

        /**
         * A NameNotFoundException is rethrown as a RuntimeException, so callers never receive a
         * fallback version.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

        }
    }
}
