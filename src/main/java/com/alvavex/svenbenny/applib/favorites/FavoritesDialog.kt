/*
 * Shows the bookmarked positions ("favorites") of the issue or PDF currently open, lets the user
 * jump to one, and lets them add the page on screen. onCreateDialog resolves mIssueID first.
 * onStart binds to FavoritesService, and onServiceConnected registers this dialog's Messenger as a
 * client, builds a cursor loader for mIssueID and restarts it. Loaded cursors are swapped into the
 * list adapter. While bound, add or remove notifications from the service make IncomingHandler
 * force a reload. onStop unregisters and unbinds, so the binding lasts only while the dialog is
 * started.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key for the loader, the duplicate check and the events posted on add: either the visible
     * PDF's path or the open issue's mibPath.
     */
    private var mIssueID: String? = null
    internal var mBound: Boolean = false
    internal var mFavoritesService: Messenger? = null
    /**
     * Sent as replyTo on both client messages. Its handler holds the dialog only weakly, so a
     * message still queued after the dialog is gone is dropped rather than keeping the dialog
     * reachable.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /**
     * Stays null until the service connects. onCreateLoader returns it unchecked, so the loader
     * must not be started before onServiceConnected sets it.
     */
    private var mCursorLoader: SQLiteCursorLoader? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            mBound = true
            // Registering with replyTo lets the service send favorite changes back to
            // IncomingHandler. A RemoteException is swallowed, and the loader is still set up.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
            }

            // The loader comes from the service's static instance, not from the binder.
            // restartLoader, rather than initLoader, makes every reconnection discard the previous
            // loader and call onCreateLoader again for the current loader.
            val service = FavoritesService.service!!
            mCursorLoader = service.createVerticalSQLiteCursorLoader(mIssueID!!)
            loaderManager.restartLoader(FavoritesDialog.VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the messenger makes onStop skip the unregister message. mCursorLoader is
            // kept.
            mFavoritesService = null
            mBound = false
        }
    }

    // Reloads the favorites list when the service reports an added or removed favorite.
    class IncomingHandler(dialog: FavoritesDialog) : Handler() {
        var dialog: WeakReference<FavoritesDialog>

        init {
            this.dialog = WeakReference(dialog)
        }

        override fun handleMessage(msg: Message) {
            // Returns silently once the dialog has been collected.
            val dialog = this.dialog.get() ?: return
            when (msg.what) {
                // Both changes are handled the same way: forceLoad reruns the query, and the
                // result arrives through onLoadFinished.
                FavoritesService.MSG_REMOVE_FAVORITE, FavoritesService.MSG_ADD_FAVORITE -> dialog.mCursorLoader!!.forceLoad()
                else -> super.handleMessage(msg)
            }
        }
    }

    private var mAdapter: FavoritesAdapter? = null

    /**
     * Ignores id and args and returns the loader built in onServiceConnected.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return mCursorLoader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        mAdapter!!.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor so the list stops using a cursor the loader is releasing.
        mAdapter!!.swapCursor(null)
    }

    companion object {

        val VFAV_LOADER_ID = 42

        fun newInstance(): FavoritesDialog {
            val dialog = FavoritesDialog()
            // Theme 0 keeps the default dialog theme, with the title bar removed.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return dialog
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.attributes.windowAnimations = R.style.BookmarksAnimationStyle
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Both fragments are looked up by tag strings from resources. A visible PDF fragment takes
        // priority over the issue fragment.
        val frFragment = fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title))
        val mviDetailFragment = frFragment as? ContentFragment

        val frFragment1 = fragmentManager!!.findFragmentByTag(resources.getString(R.string.pdf_content))
        val contentFragment = frFragment1 as? ShowPdfContentFragment

        if (contentFragment != null && contentFragment.isVisible) {
            mIssueID = contentFragment.pdfPath
        } else {
            val wrapper = mviDetailFragment?.mibIssue
            // With neither source available, the dialog dismisses itself. It still returns a
            // Dialog because onCreateDialog must, and mIssueID stays null in that case.
            if (mviDetailFragment == null || wrapper == null) {
                dismissAllowingStateLoss()
                return dialog
            }

            mIssueID = wrapper.mibPath
        }


        return dialog
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(activity, FavoritesService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. This is paired with unbindService in
        // onStop.
        activity!!.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unregisters the same messenger given in MSG_ADD_CLIENT. The send is skipped if the
        // service never connected.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
        }

        activity!!.unbindService(mConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.favorites_dialog, null)
        val bookmarksListView = view.findViewById<ListView>(R.id.bookmarksListView)
        // Maps the bookmark-name column onto the vertical_name view of each row. The adapter
        // starts with no cursor until the first load.
        val bookmarkNames = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val items = intArrayOf(R.id.vertical_name)

        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null, bookmarkNames, items, FavoritesDatabaseHelper.BOOKMARKS_MASK)
        bookmarksListView.adapter = mAdapter

        bookmarksListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter's cursor is moved to the clicked row, and its vertical number is
                // posted as a JumpEvent. The dialog then closes.
                val c = mAdapter!!.cursor
                c.moveToPosition(position)
                val verticalPosition = c.getInt(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

                val jumpEvent = JumpEvent()
                jumpEvent.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(jumpEvent)

                dismiss()
            }
        }

        val addFavoriteButton = view.findViewById<ImageView>(R.id.favorites_plus_button)
        addFavoriteButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Both pagers are searched in the activity window. If the PDF pager exists it is
                // used, and the issue pager is not consulted.
                val pagerFragment = activity!!.window.findViewById<View>(R.id.pager) as? IssueViewPager
                val pdfViewPager = activity!!.window.findViewById<View>(R.id.pdf_view_pager) as? PdfViewPager

                var vid: String? = null
                var name: String? = null
                var position: Int = 0
                var type: String
                var pageNumber = ""

                if (pdfViewPager != null) {
                    // Example: currentItem 4 gives vid "4", pageNumber "5", name "<fileName>, page
                    // 5" and position 4. The id is zero-based and the label one-based.
                    val pdfViewAdapter = pdfViewPager.adapter as PDFViewAdapter?
                    vid = pdfViewPager.getCurrentItem().toString()
                    pageNumber = (pdfViewPager.currentItem + 1).toString()
                    name = pdfViewAdapter!!.fileName + ", page " + pageNumber
                    position = pdfViewPager.currentItem
                    type = "pdf"

                } else {
                    // Assumes the issue pager exists whenever the PDF pager does not. If no
                    // fragment is found for the current item, vid stays null.
                    val pagerAdapter = pagerFragment!!.adapter as IssueViewerAdapter
                    val fragment = pagerAdapter.getFragment(pagerFragment.currentItem)
                    if (fragment != null) {
                        vid = fragment.verticalId
                        name = fragment.verticalName
                        position = fragment.position
                    }
                    type = "issue"
                }


                val service = FavoritesService.service!!
                // A null vid ends the click with no effect. An existing favorite shows a toast and
                // stops. Otherwise the activity is told to record the favorite before the steps
                // below run.
                if (service.isVerticalFavorite(mIssueID, vid ?: return)) {
                    Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                    return
                }

                (activity as AlvaVexActivity).onFavoriteAdded(mIssueID!!, vid, name!!, position, 2, type, true, false)



                if(pdfViewPager != null)
                {
                    // After an add, the PDF pager's adapter is notified so its pages are
                    // refreshed.
                    val pdfAdapter = pdfViewPager.adapter as PDFViewAdapter
                    pdfAdapter.notifyDataSetChanged()
                }

                // Broadcasts the new favorite on the EventBus with the issue id, vertical id and
                // position used for the add.
                val favoriteEvent = FavoriteEvent()
                favoriteEvent.mType = 1
                favoriteEvent.mIssueID = mIssueID
                favoriteEvent.mVerticalID = vid
                favoriteEvent.mVerticalPosition = position
                EventBus.getDefault().post(favoriteEvent)

                // Logs an "Add bookmark" analytics row. The issue id is derived from mIssueID, and
                // PushEventInDB writes the row to the database.
                var verticalEvents: VerticalEvents = VerticalEvents()


                var alvavexAnalytics: AlvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
                verticalEvents.analytics_event_id = alvavexAnalytics.getEventId("Add bookmark")

                verticalEvents.vertical_id = vid!!
                verticalEvents.issue_id = IssueIdFromPath.getIssueID(mIssueID)

                PushEventInDB.getInstance().insertInDB(activity, verticalEvents)

            }

        })

        return view
    }
}
