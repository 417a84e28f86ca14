/*
 * Builds a new Retrofit instance on each call, bound to the given base URL, with Gson converting
 * JSON request and response bodies.
 */
package com.alvavex.fulfillmentkit.googlesubscription.client

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {

        //Get retrofit instance
        fun getClient(baseUrl: String): Retrofit {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

    }

}
