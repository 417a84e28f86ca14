package com.alvavex.svenbenny.applib.fragments

import com.alvavex.svenbenny.applib.AlvaVexActivity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Base of the screens that show a web page of the backend, with the app config at hand.
 */
abstract class BaseWebFragment : BaseFragment() {

    var mWebView: WebView? = null
    var mAppConfig: AppConfig? = null
    val mFulfillmentBinder: FulfillmentService.FulfillmentBinder?
        get() = (activity as? AlvaVexActivity)?.mFulfillmentBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAppConfig = FulfillmentService.getService()?.mAppConfig
    }

    open fun initWebView() {
        val webView = mWebView ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = createWebViewClient() ?: BaseWebViewClient()
    }

    open fun createWebViewClient(): WebViewClient? = BaseWebViewClient()

    open inner class BaseWebViewClient : WebViewClient()
}
