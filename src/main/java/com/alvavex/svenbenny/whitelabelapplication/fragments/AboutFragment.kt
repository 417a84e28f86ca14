package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * About screen: the app's name and version.
 */
class AboutFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.about_title)
        val context = inflater.context
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val view = TextView(context)
        view.gravity = android.view.Gravity.CENTER
        view.text = context.getString(R.string.about_text, context.getString(R.string.brand_app_name), version)
        return view
    }
}
