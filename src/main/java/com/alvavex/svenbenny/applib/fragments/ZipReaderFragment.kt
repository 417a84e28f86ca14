/*
 * Displays locally extracted HTML content in a WebView. newInstance stores a content path in the
 * arguments. onCreate turns that path into a file URL, and onCreateView configures the WebView and
 * loads it. onResume, onStop and onSaveInstanceState store the folder part of that URL, recovered
 * by getPath, under ContentFragment.ISSUE_KEY. The inner WebViewClient keeps link navigation
 * inside this WebView and tracks the redirect and loading flags, while a long press toggles the
 * host activity's action bar.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R

/**
 * Shows locally extracted HTML content in a WebView.
 */

class ZipReaderFragment : BaseFragment() {

    lateinit var mWebView: WebView
    /**
     * redirect and loadingFinished are written only by ZipReaderWebViewClient; redirect marks a
     * navigation that began while the previous page was still loading.
     */
    internal var redirect = false
    /**
     * Set in onCreate, which runs before onCreateView and getPath read it.
     */
    internal var url: String? = null
    internal var loadingFinished = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.zip_reader, container, false)

        mWebView = root.findViewById(R.id.webview_zip_reader) as WebView
        // Clearing the cache, disk files included, makes pages load from the extracted files
        // instead of earlier cached copies.
        mWebView.clearCache(true)
        var settings:WebSettings = mWebView.settings

        if (Build.VERSION.SDK_INT >= 17) {
            settings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true)
        }


        settings.javaScriptEnabled = true

        // Scale 1 is the smallest allowed, so together with overview mode and the wide viewport
        // the page opens zoomed out to its full width.
        mWebView.setInitialScale(1)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.setSupportMultipleWindows(true)
        settings.allowContentAccess = true
        settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        mWebView.webViewClient = ZipReaderWebViewClient()
        mWebView.webChromeClient = WebChromeClient()

        // By this point onCreate has already checked the argument with !!, so url is non-null
        // here.
        mWebView.loadUrl(url)

        return root
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Without this, onPrepareOptionsMenu would not be called, and menuItemGroup would stay
        // visible.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        mWebView.setOnLongClickListener( object :View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                if(activity is AlvaVexActivity) {
                    (activity as AlvaVexActivity).toggleScrubberActionBar()
                }
                else if(activity is ContentReaderActivity) {
                    (activity as ContentReaderActivity).toggleActionBar()
                }

                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs.
                return false
            }
        });


        disableTitle()
        showPullToRefresh(false)
        // onActivityCreated runs after onCreateView, so the lateinit mWebView is already assigned
        // when the listener is set.
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = arguments!!.getString(CONTENT_PATH)

        // A plain folder path is turned into a file URL pointing at its index.html
        val test = url!!.substring(0,7)
        if(test != "file://"){
            url = "file://" + url + "index.html"
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // getPath yields null when the URL does not end in index.html, and that null is what gets
        // stored.
        outState.putString(ContentFragment.ISSUE_KEY, getPath(url!!))
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val pref = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE,
                Context.MODE_PRIVATE)
        // The view != null check means the path is stored only while the fragment has a view.
        if(pref != null && url != null  && view != null) {
            val editor = pref.edit()
            editor.putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        val pref = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE,
                Context.MODE_PRIVATE)
        if(pref != null && url != null  && view != null) {
            val editor = pref.edit()
            editor.putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
        }
    }

    // Strips the "file://" prefix and the trailing "index.html"; null if the URL doesn't end in index.html
    private fun getPath(url: String):String? {
        var path = url.substring(url.length-10, url.length)
        if (path == "index.html"){
            path = url.substring(0,url.length-10)
            path =  path.substring(7, path.length)
            return path
        }

        return null;
    }

    override fun showPullToRefresh(show: Boolean) {
        if (activity is AlvaVexActivity) {
            val activity = activity as AlvaVexActivity?
            activity!!.enablePullTORefresh(show)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Hides the activity's menuItemGroup while this fragment is shown.
        menu!!.setGroupVisible(R.id.menuItemGroup, false)
    }

    inner class ZipReaderWebViewClient : WebViewClient() {

        /**
         * Every link is loaded in this same WebView and reported as handled. A link followed
         * before the current page finished is flagged as a redirect.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            if (!loadingFinished) {
                redirect = true
            }

            loadingFinished = false
            view.loadUrl(urlNewString)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadingFinished = false
        }

        /**
         * With redirect set, loadingFinished stays false and only redirect is cleared, so the next
         * onPageFinished is the one that sets loadingFinished to true.
         */
        override fun onPageFinished(view: WebView, url:  String) {
            if (!redirect) {
                loadingFinished = true
            }

            if (!loadingFinished || redirect) {
                redirect = false
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }


        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

    }



    companion object {
        val TAG = "ZipReaderFragment"
        val CONTENT_PATH = "content_path"

        fun newInstance(contentPath: String): ZipReaderFragment {
            val fragment = ZipReaderFragment()
            val args = Bundle()
            args.putString(CONTENT_PATH, contentPath)
            fragment.arguments = args
            return fragment
        }
    }

}
