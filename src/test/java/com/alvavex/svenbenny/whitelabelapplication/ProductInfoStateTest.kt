package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An issue's state as entitlement and downloads change it. */
@RunWith(RobolectricTestRunner::class)
class ProductInfoStateTest {
    private val app = RuntimeEnvironment.getApplication()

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
}
