/*
 * Shows the bookmarks saved for the issue or PDF open in the reader, and lets the user jump to one
 * or bookmark the current page. onCreateDialog picks the issue key. onStart binds to
 * FavoritesService, and the connection callback registers this dialog's Messenger as a client,
 * builds the cursor loader and restarts it. The loader's cursor feeds the list adapter created in
 * onCreateView. When the service reports an added or removed favorite, IncomingHandler forces the
 * loader to reload, so the list follows the service without a rebind.
 */
package com.alvavex.designd.favorites.dialog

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
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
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
     * Null until onCreateView runs. The loader callbacks use safe calls, so a cursor delivered
     * before the view exists is simply dropped.
     */
    private var mAdapter: FavoritesAdapter? = null
    /**
     * Issue key, either a PDF path or a mib path. Reading it before onCreateDialog sets it throws,
     * and the loader, the duplicate check and the events all read it.
     */
    private lateinit var mIssueID: String

    /**
     * Wraps the service binder. It is null while unbound, which is why every send goes through a
     * safe call.
     */
    internal var mFavoritesService: Messenger? = null
    /**
     * Built anew on each service connection. onCreateLoader returns it as is, so it has to be set
     * before restartLoader is called.
     */
    internal var mCursorLoader: SQLiteCursorLoader? = null

    internal var mBound: Boolean = false
    /**
     * Reply channel handed to the service. The handler keeps only a weak reference to the dialog.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    companion object {
        // Identifies this dialog's single loader within its LoaderManager.
        const val VFAV_LOADER_ID = 42

        fun newInstance(): FavoritesDialog {
            val bookmarksDialog = FavoritesDialog()
            // Theme 0 keeps the default dialog theme and removes only the title.
            bookmarksDialog.setStyle(STYLE_NO_TITLE, 0)
            return bookmarksDialog
        }
    }

    private val mConnection = object : ServiceConnection{
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            mBound = true

            // Sends MSG_ADD_CLIENT with replyTo set, so the service can push favorite changes
            // back. A RemoteException on send is swallowed.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService?.send(msg)
            } catch (e: RemoteException) {
            }

            // Takes the loader from the service's static instance rather than through the binder.
            // The `!!` throws if that instance is null.
            mCursorLoader = FavoritesService.service!!.createVerticalSQLiteCursorLoader(mIssueID)
            // restartLoader, unlike initLoader, discards any loader kept from an earlier
            // connection, so the freshly built one is used.
            loaderManager.restartLoader<Cursor>(VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Ignores id and args and returns the loader built on connection.
        return mCursorLoader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        mAdapter?.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor so the list stops reading a cursor the loader is releasing.
        mAdapter?.swapCursor(null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.attributes.windowAnimations = R.style.BookmarksAnimationStyle
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // These tags must match the ones the reader activity used when adding its fragments.
        var mibContentFragment = fragmentManager!!.findFragmentByTag("mib-content-fragment") as MibContentFragment?
        var pdfContentFragment = fragmentManager!!.findFragmentByTag("pdf-content-fragment") as ShowPdfContentFragment?
        if (pdfContentFragment != null && pdfContentFragment.isVisible) {
            // A visible PDF fragment takes precedence, and its path becomes the issue key.
            mIssueID = pdfContentFragment.pdfPath!!
        } else {
            if (mibContentFragment == null) {
                // With no reader fragment found, the dialog closes at once and mIssueID stays
                // unset. The state-loss variant avoids an exception if state is already saved.
                dismissAllowingStateLoss()
                return dialog
            }
            mIssueID = mibContentFragment.mibIssue!!.mibPath
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running. Each start binds again, paired
        // with the unbind in onStop.
        activity!!.bindService(Intent(activity, FavoritesService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unregisters the client while the binder is still usable. Unbinding first would leave the
        // service holding a Messenger to a stopped dialog.
        var msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
        }

        activity!!.unbindService(mConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_favorites, container, false)

        var listView = view.findViewById<View>(R.id.bookmarksListView) as ListView

        var from = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        var to = intArrayOf(R.id.vertical_name)
        // The cursor starts null, and only the bookmark name column is bound to the row's
        // vertical_name view.
        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null, from, to, FavoritesDatabaseHelper.BOOKMARKS_MASK)
        listView.adapter = mAdapter

        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                // Moves the adapter's cursor to the tapped row and reads its vertical number. For
                // example, tapping row 0 whose stored vertical number is 7 posts a JumpEvent with
                // 7.
                var cursor = mAdapter!!.cursor as Cursor
                cursor.moveToPosition(position)
                var position = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
                var jumpevent = JumpEvent()
                jumpevent.mVerticalPosition = position
                EventBus.getDefault().post(jumpevent)
                // Closes only after the jump has been posted.
                dismiss()
            }
        }

        var plusButton = view.findViewById<View>(R.id.favorites_plus_button) as ImageView
        plusButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Both pagers are looked up in the activity window, and the PDF pager wins when
                // present.
                var pagerView: IssueViewPager? = activity!!.window.findViewById(R.id.pager)
                var pdfViewPager = activity!!.window.findViewById<View>(R.id.pdf_view_pager)
                var verticalId: String? = null
                var verticalName: String? = null
                var verticalPos: Int? = null
                var pageMode: String? = null

                // For a PDF, the page index serves as both id and position, and the name uses a
                // 1-based page. For example, currentItem 4 gives id "4", position 4 and name
                // "<fileName>, page 5".
                if (pdfViewPager != null && pdfViewPager is PdfViewPager) {
                    var adapter = pdfViewPager.adapter as PDFViewAdapter
                    var page = (pdfViewPager as PdfViewPager).currentItem + 1
                    verticalId = pdfViewPager.currentItem.toString()
                    verticalName = adapter.fileName + ", page " + page
                    verticalPos = pdfViewPager.currentItem
                    pageMode = "pdf"
                } else {
                    // Issue mode takes the id, name and position from the visible page fragment.
                    // The `!!` throws if neither pager exists.
                    var adapter = pagerView!!.adapter as IssueViewerAdapter
                    var fragment = adapter.getFragment(pagerView!!.currentItem)!!
                    verticalId = fragment.getVerticalId()
                    verticalName = fragment.getVerticalName()
                    verticalPos = fragment.position
                    pageMode = "issue"
                }

                // Duplicates are detected per issue key and vertical id, and only a toast is shown
                // for them.
                if (FavoritesService.service!!.isVerticalFavorite(mIssueID, verticalId!!)) {
                    Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                } else {
                    // The activity does the storing. For any other activity type nothing is
                    // stored, yet the event and the analytics row below are still produced.
                    if (activity is MibReaderActivity) {
                        (activity as MibReaderActivity).onFavoriteAdded(mIssueID, verticalId, verticalName!!, verticalPos!!, 2, pageMode, true, false)
                    } else if (activity is ContentReaderActivity) {
                        (activity as ContentReaderActivity).onFavoriteAdded(mIssueID, verticalId, verticalName!!, verticalPos!!, 2, pageMode, true, false)
                    }
                    // Broadcasts the addition with issue, vertical and position to EventBus
                    // subscribers.
                    var fe = FavoriteEvent()
                    fe.mType = 1
                    fe.mIssueID = mIssueID
                    fe.mVerticalID = verticalId
                    fe.mVerticalPosition = verticalPos!!
                    EventBus.getDefault().post(fe)
                    /* publish an event to events tracker */
                    var be = VerticalEvents()
                    // Writes an analytics row whose issue id is derived from the path-style
                    // mIssueID.
                    be.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Add bookmark")
                    be.vertical_id = verticalId
                    be.issue_id = IssueIdFromPath.getIssueID(mIssueID)
                    PushEventInDB.getInstance().insertInDB(activity, be)
                }
            }
        })

        return view
    }

    /**
     * Nested class, not inner, holding the dialog weakly, so queued messages cannot keep a closed
     * dialog alive. Once the dialog is collected, messages are ignored.
     */
    class IncomingHandler(dialog: FavoritesDialog) : Handler() {
        var dialog: WeakReference<FavoritesDialog> = WeakReference(dialog)
        override fun handleMessage(msg: Message) {
            var dialog = dialog.get() ?: return
            when (msg.what) {
                // Add and remove are treated the same: the loader re-queries and onLoadFinished
                // swaps the new cursor in.
                FavoritesService.MSG_ADD_FAVORITE, FavoritesService.MSG_REMOVE_FAVORITE -> dialog.mCursorLoader!!.forceLoad()
                else -> super.handleMessage(msg)
            }
        }
    }
}
