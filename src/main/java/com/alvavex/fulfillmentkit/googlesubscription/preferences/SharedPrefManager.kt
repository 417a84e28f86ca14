/*
 * Stores one Auth in a private SharedPreferences file through a single shared instance. saveAuth
 * turns the relative expires_in into an absolute time, so the expires_in that getAuth returns is a
 * timestamp in milliseconds, not a duration. clear removes every stored key.
 */
package com.alvavex.fulfillmentkit.googlesubscription.preferences

import android.content.Context

import com.alvavex.fulfillmentkit.googlesubscription.model.Auth

class SharedPrefManager private constructor(private val context: Context) {

    fun getAuth(): Auth {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        // When nothing is stored, this yields a null token and an expiry of 0.
        return Auth(
            sharedPreferences.getString("accessToken", null),
            sharedPreferences.getLong("expiresIn", 0)
        )
    }

    fun saveAuth(auth: Auth) {

        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.apply {
            putString("accessToken", auth.access_token)
            // Example: expires_in 3600 saved at time T stores T + 3,600,000.
            putLong("expiresIn", System.currentTimeMillis() + (1000 * auth.expires_in))
        }.apply()

    }

    fun clear() {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()

    }

    companion object {

        private const val SHARED_PREF_NAME = "shared_pref"

        private var instance: SharedPrefManager? = null

        /**
         * Synchronized, so concurrent first calls create only one instance, which keeps the first
         * Context it is given.
         */
        @Synchronized
        fun getInstance(context: Context): SharedPrefManager {
            if (instance == null) {
                instance = SharedPrefManager(context)
            }
            return instance!!
        }
    }
}
