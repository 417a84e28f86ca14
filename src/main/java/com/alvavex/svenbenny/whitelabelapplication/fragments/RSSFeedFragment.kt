/*
 * Shows an RSS feed as a list: the feed URL comes from the fragment arguments, and once the
 * activity is created it is downloaded and parsed off the main thread, then bound to the
 * RecyclerView. The refresh menu item runs the same fetch again. attachedActivity is set in
 * onAttach and cleared in onDetach, and it is checked before any toast or adapter work.
 * FetchFeedTask writes mFeedModelList on its worker thread and reads it back in onPostExecute, and
 * onDestroy cancels the task.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedListAdapter
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedModel
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedProvider

import java.io.IOException

import org.xmlpull.v1.XmlPullParserException

class RSSFeedFragment : BaseFragment() {

    val TAG = RSSFeedFragment::class.simpleName

    lateinit var mRecyclerView: RecyclerView

    lateinit var feedProgressBar: ProgressBar

    private var mFeedModelList: List<RssFeedModel>? = null
    private var urlLink: String? = null
    var attachedActivity: Activity? = null
    var fetchFeedTask : FetchFeedTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // arguments!! requires the fragment to be created with arguments. A missing key still
        // leaves urlLink null, which doInBackground reports as a failure.
        urlLink = arguments!!.getString(WhiteLabelActivity.RSS_FEED_URL)
        super.onCreate(savedInstanceState)
    }

    /**
     * Both onAttach overloads store the host, so attachedActivity is set whichever one the
     * framework calls.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            this.attachedActivity = context as Activity?
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.attachedActivity = activity
    }

    override fun onDetach() {
        super.onDetach()
        this.attachedActivity = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        changeActionBar(R.string.rss_feed_title)
        // container!! requires the fragment to be placed inside a parent view.
        var view = inflateView(R.layout.rss_feed_view, container!!, false)
        mRecyclerView = view.findViewById(R.id.rss_feed_recycler_view)
        feedProgressBar = view.findViewById(R.id.feed_progress_bar)

        return view

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Without this call onPrepareOptionsMenu would not run, and the refresh item would stay
        // hidden.
        setHasOptionsMenu(true)
        showPullToRefresh(false)
        if (attachedActivity != null) {
            // With no connection no task is started, so the progress bar is never shown and only
            // the toast appears.
            if(NetworkUtils.isConnectionAvailable(attachedActivity!!)) {
                fetchFeedTask = FetchFeedTask()
                fetchFeedTask!!.execute()
            } else {
                Toast.makeText(attachedActivity!!, attachedActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
            }
        }
        // The analytics event is recorded on every onActivityCreated, whether or not a fetch
        // started.
        var event = AppEvents()
        event.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu RSS")
        PushEventInDB.getInstance().insertInDB(getActivity(), event)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // This expects the inflated menu to contain R.id.refresh.
        val refreshItem = menu!!.findItem(R.id.refresh)
        refreshItem.setVisible(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (id == R.id.refresh) {
            if (attachedActivity != null)
            {
                if (NetworkUtils.isConnectionAvailable(attachedActivity!!)) {
                    // Each tap replaces fetchFeedTask, so onDestroy cancels only the most recent
                    // task.
                    fetchFeedTask = FetchFeedTask()
                    fetchFeedTask!!.execute()
                } else {
                    Toast.makeText(attachedActivity!!, attachedActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                }
            }
            return true
        } else
            return super.onOptionsItemSelected(item)
    }

    /**
     * The show argument is ignored: pull-to-refresh is always disabled, and the host must be an
     * AlvaVexActivity.
     */
    override fun showPullToRefresh(show: Boolean) {
        (attachedActivity as AlvaVexActivity).enablePullTORefresh(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fetchFeedTask != null) {
            // cancel(true) also interrupts the worker thread. A cancelled AsyncTask skips
            // onPostExecute, so no views are touched after destroy.
            fetchFeedTask?.cancel(true)
        }
    }

    inner class FetchFeedTask : AsyncTask<Void, Void, Boolean>() {

        override fun onPreExecute() {
            feedProgressBar.visibility = View.VISIBLE
        }

        /**
         * Returns false for an empty or null URL, or when download or parsing throws. It returns
         * true only after parse completes.
         */
        override fun doInBackground(vararg voids: Void): Boolean? {
            if (TextUtils.isEmpty(urlLink)) {
                return false
            }

            try {
                if (!urlLink!!.startsWith("http://") && !urlLink!!.startsWith("https://")) {
                    urlLink="http://" + urlLink
                }
                val rssFeedProvider =  RssFeedProvider()
                // This is assigned on the worker thread. AsyncTask makes it visible to
                // onPostExecute on the main thread.
                mFeedModelList = rssFeedProvider.parse(urlLink!!)
                return true
            } catch (e: IOException) {
            } catch (e: XmlPullParserException) {
            }

            return false
        }

        override fun onPostExecute(success: Boolean?) {
            // doInBackground never returns null, so success!! holds. If the fragment detached
            // first, neither branch runs and the progress bar stays visible.
            if (success!! && mFeedModelList != null && attachedActivity != null) {
                val adapter = RssFeedListAdapter(mFeedModelList!!, attachedActivity!!)
                // Each successful fetch builds a fresh adapter around the new list, replacing the
                // old one.
                mRecyclerView.layoutManager = LinearLayoutManager(attachedActivity)
                mRecyclerView.adapter = adapter
                feedProgressBar.visibility = View.GONE
            } else if (attachedActivity != null) {
                feedProgressBar.visibility = View.GONE
                Toast.makeText(attachedActivity!!, attachedActivity!!.resources.getString(R.string.fetch_feed_error), Toast.LENGTH_LONG).show()
            }
        }
    }
}
