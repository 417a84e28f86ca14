/*
 * Retrofit callback for updating Amazon purchases: every HTTP response, error statuses included,
 * goes to onRequestSuccess with its status code, and only transport failures call onRequestFail.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FulfillmentServiceUpdateAmazonPurchasesClosure(private val listener: Listeners.AmazonUpdateListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        listener.onRequestSuccess(response.code())
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.onRequestFail()
    }
}
