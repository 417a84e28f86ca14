package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An issue's state as entitlement and downloads change it. */
@RunWith(RobolectricTestRunner::class)
class ProductInfoStateTest {
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val tmp = TemporaryFolder()

    private fun newIssue() = ProductInfo(app).apply { id = 31; type = ProductInfo.TYPE_ISSUE }

    @Test
    fun entitlementMakesAnIssueDownloadableAndLosingItMakesItPurchasable() {
        val issue = newIssue()
        assertEquals(ProductInfo.STATE_READY_TO_PURCHASE, issue.state)
        issue.isEntitled = true
        assertEquals(ProductInfo.STATE_READY_TO_DOWNLOAD, issue.state)
        issue.isEntitled = false
        assertEquals(ProductInfo.STATE_READY_TO_PURCHASE, issue.state)
    }

    @Test
    fun failedDownloadClearsProgressAndIsRemembered() {
        val issue = newIssue()
        issue.isEntitled = true
        issue.state = ProductInfo.STATE_DOWNLOADING
        issue.setDownloadProgress(50, 100, ProductInfo.STATE_DOWNLOADING)
        issue.state = ProductInfo.STATE_DOWNLOAD_FAILED
        assertEquals(0L, issue.downloadProgress.first)
        assertEquals(0L, issue.downloadProgress.second)
        val prefs = app.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE)
        assertEquals(ProductInfo.STATE_DOWNLOAD_FAILED, prefs.getInt("31", -1))
    }

    @Test
    fun aPreviewIsReadyWhenItsPreviewVerticalsAreDownloadedWhileTheEntitledIssueIsNot() {
        val service = Robolectric.buildService(FulfillmentService::class.java).create().get()
        service.mAppConfig = Gson().fromJson("{\"preview_enabled\":true}", AppConfig::class.java)
        IssueManager.getInstance()!!.mFulfillmentBinder = service.onBind(Intent()) as FulfillmentService.FulfillmentBinder
        val dir = tmp.newFolder("31")
        dir.resolve("issue.xml").writeText("<issue><verticals><vertical link=\"cover\"/><vertical link=\"story\"/>" +
                "<vertical link=\"back\"/></verticals></issue>")
        for (link in listOf("cover", "story", "back")) dir.resolve("verticals/$link/thumbnails").mkdirs()
        dir.resolve("verticals/story/.downloaded").createNewFile()

        fun downloadedState(entitled: Boolean): Int {
            val issue = newIssue()
            issue.issueDirectory = dir.absolutePath
            issue.interactablePreviewEnable = true
            issue.verticalPreviewToIndex = 2
            issue.isEntitled = entitled
            issue.state = ProductInfo.STATE_DOWNLOADING
            IssueManager.getInstance()!!.fixDownloadState(issue)
            return issue.state
        }
        assertEquals(ProductInfo.STATE_READY, downloadedState(false))
        assertEquals(ProductInfo.STATE_DOWNLOADING_READY_TO_READ, downloadedState(true))
    }
}
