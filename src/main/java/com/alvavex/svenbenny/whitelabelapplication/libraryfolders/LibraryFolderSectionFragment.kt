package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Library with folders: the folder library and the downloaded issues, one tab each.
 */
class LibraryFolderSectionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issues_view, container, false)
        val pager = view.findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = LibraryFolderSectionAdapter(activity!!, childFragmentManager, LibraryViewFragment(), LibraryFolderDownloadedIssues())
        return view
    }

    override fun onResume() {
        super.onResume()
        IssueManager.instance!!.updateProductList(true)
    }
}
