package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

/**
 * Filter used to get a list of downloaded issues.
 * This class is a [FileFilter] used to filter files for valid downloaded issues.
 */
internal object IssueDirectoryFilter : FileFilter {

    /**
     * Accepts only an existing directory that holds at least one of issue.xml, index.html, "0",
     * grid.json or data. Checks stop at the first match. Plain files and missing paths are
     * rejected.
     */
    override fun accept(pathname: File): Boolean {
        if (!pathname.exists() || !pathname.isDirectory) {
            return false
        }

        // Check if any of the known issue files exist inside of this directory.

        // Issue.xml
        var child = File(pathname.path + File.separator + "issue.xml")
        if (child.exists()) {
            return true
        }

        // index.html
        child = File(pathname.path + File.separator + "index.html")
        if (child.exists()) {
            return true
        }

        // zero file
        child = File(pathname.path + File.separator + "0")
        if (child.exists()) {
            return true
        }

        // grid.json
        child = File(pathname.path + File.separator + "grid.json")
        if (child.exists()) {
            return true
        }

        // data
        child = File(pathname.path + File.separator + "data")
        return child.exists()
    }
}
