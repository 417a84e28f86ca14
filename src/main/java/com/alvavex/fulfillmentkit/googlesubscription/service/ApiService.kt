/*
 * Declares the Retrofit endpoints. accessToken posts form fields to exchange a refresh token for
 * an Auth. subscriptionDetails reads a subscription's state, passing that token as a query
 * parameter. Each method returns an unexecuted Call. Paths are relative, so they resolve against
 * the base URL the ApiService was built with.
 */
package com.alvavex.fulfillmentkit.googlesubscription.service

import com.alvavex.fulfillmentkit.googlesubscription.model.Auth
import com.alvavex.fulfillmentkit.googlesubscription.model.Subscription

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    //Url for obtaining access token
    @FormUrlEncoded
    @POST("o/oauth2/token")
    fun accessToken(
        @Field("grant_type") grant_type: String,
        @Field("client_id") clientId: String,
        @Field("refresh_token") refreshToken: String
    ): Call<Auth>

    //Method to get subscription details
    @GET("androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}")
    fun subscriptionDetails(
        @Path("packageName") packageName: String,
        @Path("subscriptionId") subscriptionId: String,
        @Path("token") purchaseToken: String,
        @Query("access_token") accessToken: String
    ): Call<Subscription>

}
