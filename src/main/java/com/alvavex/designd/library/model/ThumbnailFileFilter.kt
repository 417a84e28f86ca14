/*
 * Accepts only regular files whose names begin with the link plus "_stwt_00", ignoring case.
 */
package com.alvavex.designd.library.model

import java.io.File
import java.io.FileFilter

/**
 * Filters on files matching <code>/^link_stwt_00/i</code>
 */
class ThumbnailFileFilter(private val path: File, private val link: String?): FileFilter {

    override fun accept(pathname: File): Boolean {
        if(pathname.isFile) {
            // A null link builds the prefix "null_stwt_00".
            if(pathname.name.startsWith(link + "_stwt_00", ignoreCase = true)) {
                return true
            }
        }
        return false
    }

}
