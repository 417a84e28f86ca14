/*
 * Holds an access token and an expiry value, filled by Gson.
 */
package com.alvavex.fulfillmentkit.googlesubscription.model

data class Auth(val access_token: String?, val expires_in: Long)
