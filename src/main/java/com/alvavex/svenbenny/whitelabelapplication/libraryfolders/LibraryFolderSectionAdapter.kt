/*
 * Supplies a two-page pager: page 0 is a LibraryViewFragment and page 1 is a
 * LibraryFolderDownloadedIssues. The pages use fragments passed to the four-argument constructor,
 * or new instances when none were given. Titles come from the titles_array string resource by
 * position. isViewFromObject also records the fragment objects it sees in companion fields shared
 * by all instances.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.R

class LibraryFolderSectionAdapter : FragmentPagerAdapter {

    private val mActivity: Activity
    private val NUM_ITEMS = 2
    private var titles: Array<String>? = null
    var libFolderDownloadedIssues: LibraryFolderDownloadedIssues? = null
    var libraryFragment: LibraryViewFragment? = null

    /**
     * Delegates to the two-argument constructor, which loads the titles, and then stores the
     * supplied fragments.
     */
    constructor(mActivity: Activity, fm: FragmentManager, libraryViewFragment: LibraryViewFragment, libDownloadedIssues:
    LibraryFolderDownloadedIssues) : this(mActivity, fm){

        libraryFragment = libraryViewFragment
        libFolderDownloadedIssues = libDownloadedIssues
    }

    constructor(mActivity: Activity, fm: FragmentManager):super(fm){
        this.mActivity = mActivity
        titles = this.mActivity.resources.getStringArray(R.array.titles_array)
    }

    /**
     * Positions other than 0 and 1 yield null; getCount keeps the pager to those two.
     */
    override fun getItem(position: Int): Fragment? {
        return when (position) {

            0 -> {
                if (libraryFragment!= null){
                    libraryFragment
                }else{
                    LibraryViewFragment()
                }

            }

            1 -> {
                if(libFolderDownloadedIssues != null) {
                    libFolderDownloadedIssues
                } else {
                    LibraryFolderDownloadedIssues()
                }
            }

            else -> null
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    /**
     * Besides the base check, this stores each matching page fragment in the companion fields,
     * replacing the previous value.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        if(`object` is LibraryViewFragment){
            libFrag = `object`
        }else if(`object` is LibraryFolderDownloadedIssues){
            downloadedFrag = `object`
        }
        return super.isViewFromObject(view, `object`)
    }


    override fun getCount(): Int {
        return NUM_ITEMS
    }

    /**
     * titles_array must have at least NUM_ITEMS entries, or indexing it throws.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return titles!![position]
    }

    companion object {
        /**
         * Shared across all adapter instances and left null until isViewFromObject sees a matching
         * fragment.
         */
        var libFrag: LibraryViewFragment? = null
        var downloadedFrag : LibraryFolderDownloadedIssues? = null
    }

}
