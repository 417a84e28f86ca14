/*
 * Retrofit callback verifying a Google purchase, where any HTTP response counts as a completed
 * request and only transport failures call onRequestFail.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FulfillmentServiceVerifyGooglePurchaseClosure(private val listener: Listeners.VerifyGooglePurchaseListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // Only status 200 and 201 count as verified, so 204 or 404 gives false.
        val verified = response.code() == 200 || response.code() == 201
        listener.onRequestSuccess(verified)
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.onRequestFail()
    }
}
