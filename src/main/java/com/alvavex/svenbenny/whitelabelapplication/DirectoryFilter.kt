package com.alvavex.svenbenny.whitelabelapplication

import java.io.File
import java.io.FileFilter

/**
 * This class is a [FileFilter] used to filter files for directories.
 */
internal object DirectoryFilter : FileFilter {
    /**
     * Accepts only directories; plain files and other entries are rejected.
     */
    override fun accept(file: File): Boolean {
        return file.isDirectory
    }
}
