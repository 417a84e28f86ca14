/*
 * Holds the base URLs and OAuth form values, and builds ApiService instances. Each getAPIService
 * call builds a new Retrofit for the given base URL.
 */
package com.alvavex.fulfillmentkit.googlesubscription.utils

import com.alvavex.fulfillmentkit.googlesubscription.client.ApiClient
import com.alvavex.fulfillmentkit.googlesubscription.service.ApiService

object ApiUtils {

    const val AUTHORIZATION_URL = "https://accounts.google.com/"
    const val SUBSCRIPTION_URL = "https://www.googleapis.com/"

    //Replace this with a valid client_id and refresh_token
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val REFRESH_TOKEN =
        "YOUR_REFRESH_TOKEN"

    /**
     * Sent as grant_type, so accessToken exchanges REFRESH_TOKEN for a new access token.
     */
    const val GRANT_TYPE = "refresh_token"

    //Function to get ApiService instance
    fun getAPIService(baseUrl: String): ApiService {
        return ApiClient.getClient(baseUrl).create(ApiService::class.java)
    }

}
