/*
 * Reacts to the search menu item. On expand it posts SearchEvent(true). On collapse it posts
 * SearchEvent(false), clears the product filter with null and resets IssuesFragment's searched
 * string. Both handlers return true so the action view is allowed to change state.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.view.MenuItem
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import de.greenrobot.event.EventBus

class IssuesFragmentMOnActionExpandListenerClosure internal constructor() : MenuItem.OnActionExpandListener {

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(true))
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(false))
        // Clear the filter.
        IssueManager.instance!!.filterProducts(null)
        IssuesFragment.mSearchedstring = null
        return true
    }
}
