package com.alvavex.svenbenny.whitelabelapplication

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The library's product order and its filters: downloaded, entitled, category and search. */
@RunWith(RobolectricTestRunner::class)
class IssueManagerProductsTest {
    private lateinit var app: Application
    private lateinit var older: ProductInfo
    private lateinit var tieA: ProductInfo
    private lateinit var tieB: ProductInfo
    private lateinit var subscription: ProductInfo

    private fun issue(id: Long, position: Int, released: String, title: String, entitled: Boolean): ProductInfo {
        val json = """{"id":$id,"position":$position,"released_at":"$released","title":"$title","description":"Issue $id","isEntitled":$entitled,"product_identifiers":{}}"""
        val product = ProductInfo(app)
        product.addInfo(Gson().fromJson(json, ServicePlusIssue::class.java))
        return product
    }

    private fun ids(products: Iterable<ProductInfo>) = products.map { it.id }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        AlvaVexActivity.mContext = app
        IssueManager.getInstance()!!.productList.clear()
        older = issue(11, 2, "2020-01-01T00:00:00Z", "Winter walks", true)
        tieA = issue(12, 1, "2021-01-01T00:00:00Z", "Ocean special", false)
        tieB = issue(13, 1, "2021-01-01T00:00:00Z", "Ocean birds", false)
        subscription = ProductInfo(app).apply { id = 20; type = ProductInfo.TYPE_SUBSCRIPTION; title = "Yearly"; description = "" }
    }

    @Test
    fun libraryGridListsSubscriptionsFirstThenByPositionAndKeepsTies() {
        val products = IssueManager.getInstance()!!.productList
        products.addAll(listOf(tieB, older, subscription, tieA))
        assertEquals(listOf(20L, 11L, 12L, 13L), ids(IssueGridViewAdapter(app, products.data).getData()))
    }

    @Test
    fun offlineLibraryGridOrdersIssuesByNewestReleaseAndKeepsTies() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity.activeNetworkInfo).setConnectionStatus(NetworkInfo.State.DISCONNECTED)
        assertEquals(listOf(12L, 13L, 11L), ids(IssueGridViewAdapter(app, setOf(older, tieB, tieA)).getData()))
    }

    @Test
    fun searchFindsIssuesByTitle() {
        val manager = IssueManager.getInstance()!!
        manager.productList.addAll(listOf(older, tieA, tieB))
        manager.filterProducts("ocean")
        waitFor { manager.productList.filteredData.isNotEmpty() }
        assertEquals(listOf(12L, 13L), ids(manager.productList.filteredData))
    }

    @Test
    fun gridFiltersKeepEntitledOrDownloadedIssues() {
        tieB.state = ProductInfo.STATE_READY
        val adapter = IssueGridViewAdapter(app, setOf(older, tieA, tieB))
        adapter.filter.filter(IssueGridViewAdapter.FILTER_ENTITLED)
        waitFor { adapter.getData().size == 1 }
        assertEquals(listOf(11L), ids(adapter.getData()))
        adapter.filter.filter(IssueGridViewAdapter.FILTER_DOWNLOADED)
        waitFor { adapter.getData().singleOrNull()?.id == 13L }
        assertEquals(listOf(13L), ids(adapter.getData()))
    }

    @Test
    fun categoryFilterKeepsTheCategorysIssues() {
        val category = Gson().fromJson("""{"id":5,"name":"Sea","issue_ids":[12,13]}""", Category::class.java)
        val adapter = CategoryAdapter(app, setOf(older, tieA, tieB))
        adapter.filter.filter(category)
        waitFor { adapter.getData().size == 2 }
        assertEquals(listOf(12L, 13L), ids(adapter.getData()))
    }
}
