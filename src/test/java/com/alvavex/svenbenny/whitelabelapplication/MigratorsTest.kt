package com.alvavex.svenbenny.whitelabelapplication

import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Old issue folders brought up to the current layout. */
@RunWith(RobolectricTestRunner::class)
class MigratorsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun progressiveMigratorMarksAnOldIssuesVerticalsDownloaded() {
        val issueDir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/7")
        File(issueDir, "verticals/cover").mkdirs()
        File(issueDir, "issue.xml").writeText("<issue/>")
        SvenbennyUpdater.update(app)
        val marker = File(issueDir, "verticals/cover/.downloaded")
        val end = System.currentTimeMillis() + 5000
        while (!marker.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(marker.exists())
    }
}
