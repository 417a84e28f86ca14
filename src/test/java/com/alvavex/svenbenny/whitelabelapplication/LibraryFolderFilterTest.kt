package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.database.DataSetObserver
import android.os.Looper
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryViewAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The folder library's search: issues at the top level and inside folders, found by name. */
@RunWith(RobolectricTestRunner::class)
class LibraryFolderFilterTest {

    private fun issue(id: Long, title: String) = ProductInfo(null).apply { this.id = id; type = ProductInfo.TYPE_ISSUE; this.title = title; description = "" }

    private fun search(adapter: LibraryViewAdapter, word: String): List<Any?> {
        var changed = false
        val observer = object : DataSetObserver() {
            override fun onChanged() {
                changed = true
            }
        }
        adapter.registerDataSetObserver(observer)
        adapter.filter.filter(word)
        val end = System.currentTimeMillis() + 5000
        while (!changed && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        adapter.unregisterDataSetObserver(observer)
        return generateSequence(0) { it + 1 }.map { adapter.getItem(it) }.takeWhile { it != null }.toList()
    }

    @Test
    fun searchFindsIssuesByNameAtTopLevelAndInsideFolders() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val inFolder = issue(12, "Ocean special")
        val topLevel = issue(11, "Winter walks")
        val beachDays = issue(13, "Beach days")
        val beachFood = issue(14, "Beach food")
        IssueManager.getInstance()!!.productList.apply { clear(); addAll(listOf(inFolder, topLevel, beachDays, beachFood)) }
        val folder = Gson().fromJson("""{"name":"Travel","id":1,"issue_ids":[12],"sub_folders":[]}""", Folders::class.java)
        val seasons = Gson().fromJson("""{"name":"Seasons","id":2,"issue_ids":[],"sub_folders":[
            {"name":"Spring","issue_ids":[],"sub_folders":[]},{"name":"Summer","issue_ids":[13,14],"sub_folders":[]}]}""", Folders::class.java)
        val adapter = LibraryViewAdapter(activity, mutableListOf(folder, topLevel, seasons))
        assertEquals(listOf<Any?>(inFolder), search(adapter, "ocean"))
        assertEquals(listOf<Any?>(topLevel), search(adapter, "WINTER"))
        // every match of a folder's second subfolder
        assertEquals(listOf<Any?>(beachDays, beachFood), search(adapter, "beach"))
    }
}
