/*
 * Keeps one object of type T alive across configuration changes by holding it in a retained
 * fragment with no UI. Callers get the holder by tag through the companion, then read or write
 * retainObject.
 */
package com.alvavex.designd.util.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

class RetainFragment<T> : Fragment() {

    var retainObject: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    companion object {

        fun <T> findOrCreateRetainFragment(fm: FragmentManager, tag: String): com.alvavex.designd.util.fragment.RetainFragment<T> {
            @Suppress("UNCHECKED_CAST")
            var fragment: com.alvavex.designd.util.fragment.RetainFragment<T>? = fm.findFragmentByTag(tag) as com.alvavex.designd.util.fragment.RetainFragment<T>?
            if (fragment == null) {
                fragment = com.alvavex.designd.util.fragment.RetainFragment<T>()
                // commit() only schedules the add, so the new instance is returned at once and the
                // caller can use it before the transaction runs.
                fm.beginTransaction().add(fragment, tag).commit()
            }
            return fragment
        }
    }
}
