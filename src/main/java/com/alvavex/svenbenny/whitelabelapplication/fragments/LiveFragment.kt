package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment

/**
 * Live screen: the web page of one of the app config's live windows.
 */
class LiveFragment : BaseWebFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mWebView = WebView(inflater.context)
        initWebView()
        val index = arguments?.getInt(INDEX_KEY) ?: 0
        activity?.title = arguments?.getString(NAME_KEY)
        mAppConfig?.liveWindowData?.getOrNull(index)?.live_url?.let { mWebView!!.loadUrl(it) }
        return mWebView
    }

    companion object {
        private const val INDEX_KEY = "index"
        private const val NAME_KEY = "name"

        fun newInstance(index: Int, name: String): LiveFragment {
            val fragment = LiveFragment()
            val args = Bundle()
            args.putInt(INDEX_KEY, index)
            args.putString(NAME_KEY, name)
            fragment.arguments = args
            return fragment
        }
    }
}
