package com.alvavex.svenbenny.applib.fragments

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * Base of the app's screens: action bar title and pull-to-refresh switches.
 */
abstract class BaseFragment : Fragment() {

    open fun showPullToRefresh(show: Boolean) {
        (activity as? AlvaVexActivity)?.enablePullTORefresh(show)
    }

    fun changeActionBar(titleRes: Int) {
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar ?: return
        actionBar.show()
        val title = (activity as? AlvaVexActivity)?.getToolbarTitle()
        if (title != null) {
            title.visibility = View.VISIBLE
            title.setText(titleRes)
        } else {
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setTitle(titleRes)
        }
    }

    fun disableTitle() {
        (activity as? AlvaVexActivity)?.getToolbarTitle()?.visibility = View.GONE
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    fun inflateView(layout: Int, container: ViewGroup, attachToRoot: Boolean): View =
            LayoutInflater.from(activity).inflate(layout, container, attachToRoot)
}
