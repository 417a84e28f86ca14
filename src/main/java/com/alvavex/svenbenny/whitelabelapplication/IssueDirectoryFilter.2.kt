package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

/**
 * This class is a [FileFilter] used to filter files for valid downloaded issues.
 */
internal object IssueDirectoryFilter : FileFilter {
    override fun accept(file: File): Boolean {
        return file.exists() && file.isDirectory && File(file.path + File.separator + "issue.xml").exists()
    }
}
