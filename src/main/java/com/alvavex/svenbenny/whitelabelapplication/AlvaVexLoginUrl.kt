/*
 * Maps the debug_use_beta_server string resource to a login server base URL, reading the resource
 * again on each call.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

class AlvaVexLoginUrl(private val mContext: Context) {

    fun getLoginUrl(): String {
        if (mContext.resources.getString(R.string.debug_use_beta_server) == "0") {
            return "https://publish.host.example/"
        } else if (mContext.resources.getString(R.string.debug_use_beta_server) == "1") {
            return "https://beta-publish.host.example/"
        } else if (mContext.resources.getString(R.string.debug_use_beta_server) == "2") {
            return "https://alpha-publish.host.example/"
        } else if (mContext.resources.getString(R.string.debug_use_beta_server) == "5") {
            return "https://staging-publish.host.example/"
        } else {
            // Any value other than "0", "1", "2" or "5" gets the same host as "5".
            return "https://staging-publish.host.example/"
        }
    }
}
