/*
 * Sets the configured User-Agent on each request passing through, replacing any existing value,
 * while keeping the original method and body.
 */
package com.alvavex.fulfillmentkit.util

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val mUserAgent: String) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val originalRequest = chain.request()
    val requestWithUserAgent = originalRequest.newBuilder()
      .header("User-Agent", mUserAgent)
      .method(originalRequest.method(), originalRequest.body())
      .build()
    return chain.proceed(requestWithUserAgent)
  }
}
