package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * Headless fragment that can be used to retain data during the fragment lifecycle.
 * It automatically survives configuration changes.
 */
class RetainFragment<T> : Fragment() {

    var retainObject: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps retainObject alive across configuration changes instead of recreating the
        // fragment.
        retainInstance = true
    }

    companion object {

        /**
         * Adds a new [RetainFragment] or uses an already existing one with tag.
         */
        fun <T> findOrCreateRetainFragment(fm: FragmentManager, tag: String): RetainFragment<T> {
            var fragment = fm.findFragmentByTag(tag)
            if (fragment == null) {
                fragment = RetainFragment<T>()
                // commit() only schedules the add, so findFragmentByTag may not see this fragment
                // until the transaction has run.
                fm.beginTransaction().add(fragment, tag).commit()
            }
            // T is erased at runtime, so every caller using a given tag must ask for the same T.
            @Suppress("UNCHECKED_CAST")
            return fragment as RetainFragment<T>
        }
    }
}
