/*
 * Runs one-time content migrations when the app's recorded version is older than 5.4.0, keeping
 * that record in private shared preferences. update reads the stored version string, parses it
 * into a Version and compares it field by field with the progressive-release threshold. Once
 * update gets past the migration step, the record is set to "8.3.7", so later calls return early.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Checks prefs for version and performs updates as required.
 *
 */
object SvenbennyUpdater {

    private val PREFS_FILE = "svenbenny_update_prefs"
    private val VERSION_KEY = "svenbenny_version"

    private val PROGRESSIVE_RELEASE = Version(5, 4, 0)

    /**
     * Runs the progressive migrators needed when the stored version is older than [PROGRESSIVE_RELEASE].
     */
    internal fun update(context: Context) {

        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

        var buildVersionName = prefs.getString(VERSION_KEY, null)
        if (buildVersionName == null) {
            prefs.edit().putString(VERSION_KEY, "8.3.7").apply()
            // A missing key means the previous version is unknown, so the record is written at
            // once and "0.0.0" forces migration, since it sorts below 5.4.0.
            buildVersionName = "0.0.0" // we don't know the last build version
        } else {
            if (buildVersionName == "8.3.7") return // prevent already updated install from migrating older content
        }

        // For example, with a stored "5.3.2" the majors are both 5 and minor 3 < 4, so compareTo
        // gives -1 and the migrator runs; "6.0.0" gives 1 and only the record is updated.
        if (Version(buildVersionName)
                .compareTo(PROGRESSIVE_RELEASE) < 0) {

            // nothing to migrate without external storage
            val downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return

            // check and run progressive migrators here...
            ProgressiveMigrator(downloadsDirectory.absolutePath + File.separator + "my_issues").execute()
        }

        // Reached only if update did not return early when there is no external storage, so an
        // older stored version with no such storage is retried on the next call.
        prefs.edit().putString(VERSION_KEY, "8.3.7").apply()
    }

    class Version : Comparable<Version> {
        var major: Int = 0
        var minor: Int = 0
        var maintenance = 0

        constructor(version: String) {
            // Expects at least three dot-separated integers; any parts after the third are
            // ignored.
            val split = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            major = Integer.valueOf(split[0])
            minor = Integer.valueOf(split[1])
            maintenance = Integer.valueOf(split[2])
        }

        constructor(major: Int, minor: Int, maintenance: Int) {
            this.major = major
            this.minor = minor
            this.maintenance = maintenance
        }


        override fun compareTo(another: Version): Int {
            if (major != another.major) {
                return if (major < another.major) -1 else 1
            } else if (minor != another.minor) {
                return if (minor < another.minor) -1 else 1
            } else if (maintenance != another.maintenance) {
                return if (maintenance < another.maintenance) -1 else 1
            }
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other == null || javaClass != other.javaClass)
                return false
            val version = other as Version
            if (maintenance != version.maintenance)
                return false
            return if (major != version.major) false else minor == version.minor
        }

    }

}
