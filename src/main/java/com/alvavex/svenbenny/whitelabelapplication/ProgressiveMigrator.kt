package com.alvavex.svenbenny.whitelabelapplication

import android.os.AsyncTask

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

/**
 * This class handles progression migration for this library.
 *
 * @param mLibraryPath The path to the library to migrate.
 */
internal class ProgressiveMigrator(private val mLibraryPath: String) :
    AsyncTask<Void, Void, Void>() {
    /**
     * Gets the local issue directories.
     *
     * @return An array of directories corresponding to locally downloaded issues, or null if this
     * library does not have any locally downloaded issues.
     */
    private val localIssueDirectories: Array<File>?
        get() {
            val libraryDir = File(mLibraryPath)
            return if (libraryDir.exists() && libraryDir.isDirectory) {
                // Null when the library folder is missing or the listing fails.
                libraryDir.listFiles(IssueDirectoryFilter)
            } else null
        }

    /**
     * Runs off the main thread and marks the downloaded verticals of every issue.
     */
    override fun doInBackground(vararg params: Void): Void? {
        val issueDirectories = localIssueDirectories ?: return null
        for (issueDir in issueDirectories) {
            createVerticalDownloadMarkers(issueDir)
        }
        return null
    }

    /**
     * Creates a vertical download marker for each of the verticals in the issue directory.
     *
     * @param issueDirectory The issue directory to create the verticals for.
     */
    protected fun createVerticalDownloadMarkers(issueDirectory: File) {
        val verticals = File(issueDirectory, "verticals")
        // Null when there is no verticals folder, in which case nothing is marked.
        val downloadedVerticals = verticals.listFiles(DirectoryFilter)
        if (downloadedVerticals != null) {
            for (vertical in downloadedVerticals) {
                try {
                    // Creates an empty marker file or updates its modification time, so running
                    // this again is harmless. A failure leaves that vertical unmarked.
                    FileUtils.touch(File(vertical, ".downloaded"))
                } catch (e: IOException) {
                    // ignore
                }
            }
        }
    }
}
