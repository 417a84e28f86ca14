package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager

class WhiteLabelApplication : MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance() works for anything started below. Calling it before onCreate
        // throws UninitializedPropertyAccessException.
        instance = this
        // activities must be registered for analytics
        registerActivityLifecycleCallbacks(AnalyticsManager.getInstance())
        // Localytics integration only when enabled in the resources
        if (getResources().getBoolean(R.bool.brand_localytics_key_enabled)) {

            // Runs only when the brand resource flag enables it.
            Localytics.autoIntegrate(this)
        }

    }

    companion object {


        /**
         * Singleton instance
         */
        private lateinit var instance: WhiteLabelApplication

        /**
         * Setter for a singleton instance
         *
         * @param application Application
         */
        private fun setInstance(application: WhiteLabelApplication) {
            this.instance = application
        }

        /**
         * Getter for a singleton instance
         *
         * @return WhiteLabelApplication instance
         */
        fun getInstance(): WhiteLabelApplication {
            // Throws UninitializedPropertyAccessException if called before onCreate has run.
            return this.instance
        }
    }

}
