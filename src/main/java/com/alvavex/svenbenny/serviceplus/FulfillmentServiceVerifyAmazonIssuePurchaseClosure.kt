/*
 * Retrofit callback verifying an Amazon issue purchase: a 2xx response passes its status code,
 * such as 201, to onRequestSuccess, while other statuses and transport failures call
 * onRequestFail.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FulfillmentServiceVerifyAmazonIssuePurchaseClosure(private val listener: Listeners.AmazonPurchaseIssueListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            listener.onRequestSuccess(response.code())
        } else {
            listener.onRequestFail()
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.onRequestFail()
    }
}
