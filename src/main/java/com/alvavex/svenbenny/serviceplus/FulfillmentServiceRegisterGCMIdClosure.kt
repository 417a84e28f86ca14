/*
 * Retrofit callback for GCM id registration with a required listener: status 200–299 calls
 * onSuccess, while any other status or a transport failure calls onFail.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FulfillmentServiceRegisterGCMIdClosure(private val listener: Listeners.RegisterGCMIdListener) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            listener.onSuccess()
        } else {
            listener.onFail()
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.onFail()
    }
}
