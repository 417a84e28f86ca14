package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Help screen: the demo MIB shipped in the assets.
 */
class HelpFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.help_title)
        val frame = FrameLayout(inflater.context)
        frame.id = R.id.help_content
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.help_content, ContentFragment.newInstance((activity as AlvaVexActivity).demoMIBPath, false))
                    .commit()
        }
        return frame
    }
}
