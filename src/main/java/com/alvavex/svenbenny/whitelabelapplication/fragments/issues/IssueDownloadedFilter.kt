/*
 * FileFilter that accepts a file only when MIBDownloadService reports an issue downloaded at its
 * path, shared as one stateless instance.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService

import java.io.File
import java.io.FileFilter

internal class IssueDownloadedFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        // Passes the absolute path with three false flags and zero.
        return MIBDownloadService.isIssueDownloaded(pathname.absolutePath, false, false, false, 0)
    }

    companion object {
        val downloadedFilter = IssueDownloadedFilter()
    }
}
