/*
 * Retrofit callback that relays a social-login data post to an optional listener: a 2xx response
 * calls onSuccess, while an error status or a transport failure calls onFail.
 */
package com.alvavex.svenbenny.serviceplus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FulfillmentServicePostUserSocialLoginDataClosure(private val listener: Listeners.PostUserSocialLoginDataListener?) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener?.onFail()
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {

        // With a null listener the outcome is dropped.
        if (listener != null) {
            if (response.isSuccessful) {
                listener.onSuccess()
            } else {
                listener.onFail()
            }
        }
    }
}
