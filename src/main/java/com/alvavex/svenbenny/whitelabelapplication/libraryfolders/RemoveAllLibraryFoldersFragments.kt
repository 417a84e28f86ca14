/*
 * Walks a FragmentManager tree depth-first and dismisses every LibraryFolderViewDialog it finds,
 * recursing into each fragment's child manager so that dialogs nested inside other fragments close
 * too.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.support.v4.app.FragmentManager

class RemoveAllLibraryFoldersFragments {
    companion object {
        fun dismissAllLibraryDialogs(manager: FragmentManager?) {
            if (manager != null) {
                val fragments = manager.fragments ?: return
                for (it in fragments) {
                    if (it is LibraryFolderViewDialog) {
                        // Dismissing while allowing state loss lets this run even after the host's
                        // state has been saved, where a plain dismiss would throw.
                        it.dismissAllowingStateLoss()
                    }
                    val childFragmentManager = it.childFragmentManager
                    if (childFragmentManager != null) {
                        dismissAllLibraryDialogs(childFragmentManager)
                    }
                }
            }
        }
    }
}
