/*
 * Obtains a GCM registration id while the reader activity is alive and hands it to
 * FulfillmentService. When a MibReaderActivity starts and Play Services is usable, it loads a
 * cached id from shared preferences, starts registration and binds the service. Registration
 * either runs a background task that asks GoogleCloudMessaging for a new id and caches it, or
 * sends the known id through the bound binder. A failed backend call is retried after a delay. The
 * service connection triggers registration again, waiting for the app config if the service has
 * none yet, and regID is written from both the main thread and the background task.
 */
package com.alvavex.designd.messaging.gcm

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
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Singleton that receives activity lifecycle callbacks; the private constructor means the
 * companion instance is the only way to reach it.
 */
class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {
    private var activity: MibReaderActivity? = null
    private var regID: String? = null
    var binder: FulfillmentService.FulfillmentBinder? = null
    private var isServiceBound = false
    /**
     * Reader activities that called bindService and have not been unbound yet; isServiceBound
     * tracks whether this set is non-empty after a stop.
     */
    private val boundActivities = HashSet<Activity>()
    private var isInitialized: Boolean = false

    /**
     * Retry path posted after a failed backend call: it reloads the cached id only when the
     * in-memory one is empty, then resends without starting a new GCM registration.
     */
    private val registerRunnable = Runnable {
        if (activity == null) {
            LogUtils.e(TAG, "Context was null when trying to register gcm id")
            return@Runnable
        }

        if (TextUtils.isEmpty(regID)) {
            regID = registrationId
            if (TextUtils.isEmpty(regID)) {
                LogUtils.e(TAG, "Unable to get gcm id, abort registration")
                return@Runnable
            }
        }
        sendRegistrationIdToBackend()
    }

    /**
     * A user-recoverable problem shows the Play Services error dialog; either way, any result
     * other than SUCCESS skips setup for this start.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                LogUtils.d(TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    /**
     * An empty string means no usable cached id. If the stored version is 12 and the app is now
     * 13, it returns "" and forces a fresh registration. It dereferences activity, so it must only
     * run while one is set.
     */
    private val registrationId: String
        get() {
            val preferences = activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
            val registrationId = preferences.getString(PROPERTY_REG_ID, "")!!
            if (registrationId.length == 0) {
                LogUtils.d(TAG, "Registration not found.")
                return ""
            }
            val registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(activity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    /**
     * The task holds only a weak reference, so it does not keep the activity alive; if the
     * activity is collected first, the task does nothing.
     */
    private fun registerInBackground() {
        val task = RegistrationTask()
        task.activityRef = WeakReference(activity)
        task.execute()
    }

    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(regID)) {
            LogUtils.d(TAG, "Registration id was empty(" + regID + "), unable to register with backend.")
            return
        }
        // Without a bound service and binder this returns quietly; the service connection calls
        // register() again once the binder arrives.
        if (isServiceBound && binder != null) {
            binder!!.service.registerGCMId(regID!!, registerGCMIdListener)
        }
    }

    private val registerGCMIdListener= object: Listeners.RegisterGCMIdListener{
        override fun onSuccess() {
            LogUtils.d(TAG, "Successfully registered gcm id.")
        }
        override fun onFail() {
            LogUtils.d(TAG, "Failed to register gcm id.")
            // Schedules another attempt on the main looper 10000 ms later; each further failure
            // schedules one more.
            Handler(Looper.getMainLooper()).postDelayed(registerRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }


    /**
     * With no id yet, a new GCM id is requested in the background; otherwise the known id goes
     * straight to the backend.
     */
    fun register() {
        if(TextUtils.isEmpty(regID)){
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        if (activity is MibReaderActivity) {
            if (checkPlayServices(activity)) {
                // The activity must be set before the registrationId getter runs, because the
                // getter dereferences it.
                this.activity = activity
                regID = registrationId
                register()
                // register() runs before the bind, so its first backend send usually finds no
                // binder; onServiceConnected covers that case.
                activity.bindService(Intent(activity, FulfillmentService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
                boundActivities.add(activity)
                isServiceBound = true
                isInitialized = true
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is MibReaderActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (activity is MibReaderActivity) {
            // remove returns false for an activity that is not in the set, so unbindService runs
            // once per bound activity.
            if (boundActivities.remove(activity)) {
                activity.unbindService(serviceConnection)
                isServiceBound = boundActivities.isNotEmpty()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MibReaderActivity) {
            // Destroying a reader activity unregisters this callback, so later reader activities
            // no longer trigger registration through this path.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            this.activity = null
        }
    }

    private val serviceConnection = object :  ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = service as FulfillmentService.FulfillmentBinder
            // If the config is already there, registration starts at once.
            if (binder!!.service.isAppConfigReceived) {
                register()
            } else {
                // Registration waits until the app config has arrived.
                binder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        // The listener removes itself so it registers only once.
                        binder!!.service.removeAppConfigRequestListener(this)
                        register()
                    }
                })
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    /**
     * The in-memory id is always updated, but it is persisted only while an activity is available.
     * It is saved with the current app version so the getter can discard it after an upgrade.
     */
    internal fun storeRegistrationId(regId: String) {
        regID = regId
        if (activity == null) {
            return
        }
        val prefs = activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
        val appVersion = getAppVersion(activity!!)
        LogUtils.d(TAG, "Saving regId on app version " + appVersion)
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    /**
     * The JVM initialises this holder on first access, creating the single instance.
     */
    private object InstanceHolder{
        val instance = GcmManager()
    }

    private inner class RegistrationTask : AsyncTask<Void, Void, Void>() {
        var activityRef: WeakReference<MibReaderActivity?>? = null

        override fun doInBackground(vararg params: Void?): Void? {
            // If the activity is already gone, no registration is attempted.
            val context = activityRef!!.get() ?: return null

            val senderId: String = context.resources.getString(R.string.push_gcm_sender_id)
            val accountIds: MutableList<String> = ArrayList()

            // The sender id from resources is added once, and the list is passed to register as
            // varargs.
            if (!accountIds.contains(senderId)) {
                accountIds.add(senderId)
            }

            if (accountIds.isEmpty()) {
                LogUtils.e(TAG, "No senderIds available")
                return null
            }

            try {
                // Blocking network call; on IOException regID keeps its previous value.
                regID = GoogleCloudMessaging.getInstance(context).register(* accountIds.toTypedArray())
            } catch (e: IOException) {
                LogUtils.e(TAG, "Unable to register gcm", e)
            }

            // This sends from the background thread first and then caches the id.
            sendRegistrationIdToBackend()
            storeRegistrationId(regID!!)

            return null
        }
    }

    companion object {
        private const val TAG = "GcmManager"
        const val GCM_PREF = "gcm_pref_registration_id"
        private const val PROPERTY_APP_VERSION = "gcm_appVersion"
        const val PROPERTY_REG_ID = "gcm_registration_id"

        val instance: GcmManager by lazy{ InstanceHolder.instance}

        /**
         * Delay in milliseconds for postDelayed.
         */
        private const val REGISTER_RETRY_DELAY = 10000
        /**
         * Request code passed to the Play Services error dialog.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST: Int = 9000

        /**
         * Uses versionCode; failing to find the app's own package is rethrown unchecked.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: " + e)
            }

        }
    }
}
