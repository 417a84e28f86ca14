package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Looper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Old issue folders brought up to the current layout. */
@RunWith(RobolectricTestRunner::class)
class MigratorsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun progressiveMigratorMarksAnOldIssuesVerticalsDownloaded() {
        val issueDir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/7")
        File(issueDir, "verticals/cover").mkdirs()
        File(issueDir, "issue.xml").writeText("<issue/>")
        SvenbennyUpdater.update(app)
        val marker = File(issueDir, "verticals/cover/.downloaded")
        waitFor { marker.exists() }
        assertTrue(marker.exists())
    }

    /** Serves a zip of the issue's XML files, in byte ranges as Pinch asks for them. */
    private fun issueServer(zip: ByteArray) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path?.startsWith("/v5/issues/7/content") != true) return MockResponse().setResponseCode(404)
                val range = request.getHeader("Range")!!.removePrefix("bytes=").split("-")
                val from = if (range[0].isEmpty()) maxOf(0, zip.size - range[1].toInt()) else range[0].toInt()
                val to = if (range[0].isEmpty()) zip.size - 1 else minOf(range[1].toInt(), zip.size - 1)
                return MockResponse().setResponseCode(206).setBody(Buffer().write(zip.copyOfRange(from, to + 1)))
            }
        }
        start()
    }

    @Test
    fun elMorroMigratorMovesAnOldIssueFolderIntoTheLibrary() {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("issue.xml"))
                it.write("<issue><issue-guid>guid-7</issue-guid></issue>".toByteArray())
                it.putNextEntry(ZipEntry("verticals/cover/vertical.xml"))
                it.write("<vertical/>".toByteArray())
            }
        }.toByteArray()
        val server = issueServer(zip)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Robolectric.buildService(FulfillmentService::class.java).create().get().appConfigReceived = true
        val db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("elMorro.sqlite").apply { parentFile!!.mkdirs() }, null)
        db.execSQL("create table issue (slug text, issueGUID text, title text)")
        db.execSQL("insert into issue values ('7', 'guid-7', 'Old issue')")
        db.close()
        val oldDir = File(activity.getExternalFilesDir(null), "MIBs/.guid-7")
        File(oldDir, "verticals/cover").mkdirs()
        File(oldDir, "verticals/cover/page.jpg").writeText("jpeg")
        val library = File(activity.filesDir, "library").apply { mkdirs() }.path + File.separator

        val migrator = ElMorroMigrator(activity, library)
        ElMorroMigrator::class.java.getDeclaredField("urlTemplate").apply { isAccessible = true }.set(migrator, server.url("/").toString())
        migrator.migrate()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val moved = File(library, "7")
        waitFor { File(moved, "verticals/cover/vertical.xml").exists() && !activity.getDatabasePath("elMorro.sqlite").exists() }
        server.shutdown()

        assertTrue(File(moved, "verticals/cover/page.jpg").exists())
        assertTrue(File(moved, "issue.xml").exists())
        assertFalse(oldDir.exists())
        assertEquals(ProductInfo.STATE_READY, activity.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE).getInt("7", -1))
    }
}
