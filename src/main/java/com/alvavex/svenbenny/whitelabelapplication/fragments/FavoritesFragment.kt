/*
 * Shows the user's saved favorites in a grid backed by a SQLite cursor, and lets the user open,
 * delete, download or buy the issue behind each one. On start the fragment binds to
 * FavoritesService. Once connected it registers its own Messenger, takes the service's cursor
 * loader and starts it, and the loader's cursors feed the adapter. Deleting from the multi-select
 * action mode sends one remove message per checked row and posts a FavoriteEvent. When a
 * MSG_REMOVE_FAVORITE message arrives back on the fragment's Messenger, IncomingHandler forces a
 * reload. A tap chooses a destination from the row's type and the files on disk, then posts the
 * matching EventBus event.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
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
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Toast

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent

import de.greenrobot.event.EventBus

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class FavoritesFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private var mAdapter: FavoritesAdapter? = null

    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * unregistering and unbinding.
     */
    internal var mBound: Boolean = false
    /**
     * Wraps the service binder; null until the connection callback runs, and null again after an
     * unexpected disconnect.
     */
    internal var mFavoritesService: Messenger? = null
    /**
     * Handed to the service as replyTo, so messages the service sends back arrive on
     * IncomingHandler on this thread.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /**
     * Adapter positions currently checked in the action mode; values, not indexes, are added and
     * removed.
     */
    private val positionsToDelete = ArrayList<Int>()

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            mFavoritesService = Messenger(service)
            mBound = true

            // Registers this fragment as a client; the same replyTo Messenger is sent again in
            // onStop to unregister.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger

            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
            }

            // Setup the loader
            val args = Bundle()
            // Stored before the loader calls below because onCreateLoader returns this field
            // instead of building a loader.
            mCursorLoader = FavoritesService.service!!.createAllSQLiteCursorLoader()
            try {
                // initLoader alone would reuse a loader already registered under this id, for
                // example from an earlier binding. restartLoader then discards it and calls
                // onCreateLoader again, so the loader just taken from the service is the one used.
                loaderManager.initLoader(IFAV_LOADER_ID, args, this@FavoritesFragment)
                loaderManager.restartLoader(IFAV_LOADER_ID, args, this@FavoritesFragment)
            } catch (ex: IllegalStateException) {
                // Logged instead of thrown, so a connection that arrives while the loader manager
                // cannot be used does not crash the app.
                LogUtils.e(LOG_TAG, "Unable to init loader", ex)
            }

        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }

    /**
     * Assigned only in onServiceConnected, so a loader can exist only after the service has
     * connected.
     */
    private var mCursorLoader: SQLiteCursorLoader? = null

    /**
     * Ignores the id and args and hands back the service-provided loader; calling initLoader
     * before mCursorLoader is set would fail here.
     */
    override fun onCreateLoader(arg0: Int, arg1: Bundle?): Loader<Cursor> {
        return mCursorLoader!!
    }

    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        mAdapter!!.swapCursor(cursor)
    }

    /**
     * Clears the adapter's cursor so it no longer refers to data the loader has released.
     */
    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {
        mAdapter!!.swapCursor(null)
    }

    /** Handler for messages received from FavoritesService  */
    class IncomingHandler(f: FavoritesFragment) : Handler() {

        /**
         * Held weakly so a queued message does not keep a destroyed fragment alive; messages that
         * arrive after it is collected are dropped.
         */
        var fragment: WeakReference<FavoritesFragment>

        init {
            fragment = WeakReference(f)
        }

        /**
         * Only MSG_REMOVE_FAVORITE is handled: forceLoad re-queries, and the new cursor reaches
         * the grid through onLoadFinished.
         */
        override fun handleMessage(msg: Message) {
            val favsFrag = fragment.get() ?: return
            when (msg.what) {
                FavoritesService.MSG_REMOVE_FAVORITE -> favsFrag.mCursorLoader!!.forceLoad()
                else -> super.handleMessage(msg)
            }
        }
    }

    /** Bind Activity to FavoritesService */
    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks run later, so
        // nothing here can use the service yet.
        activity!!.bindService(Intent(activity, FavoritesService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Without a connection there is no Messenger to send through, so nothing is unregistered.
        if (!mBound) {
            return
        }
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService!!.send(msg)
        } catch (e: RemoteException) {
        }

        // Detach existing connection
        activity!!.unbindService(mConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // Sets the action bar title before the view exists.
        changeActionBar(R.string.favorites_title)

        val root = inflater.inflate(R.layout.favorites_fragment, null)

        val gridView = root.findViewById<View>(R.id.favoritesGridView) as AbsListView

        // Create the adapter
        val from = arrayOf<String>(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val to = intArrayOf(R.id.vertical_name)
        // Starts with a null cursor, which is filled in onLoadFinished. The bookmark name column
        // is bound into the vertical_name view of each favorites_item.
        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null, from, to,
                FavoritesDatabaseHelper.BOOKMARKS_MASK)

        // Bind the adapter to the grid view
        gridView.adapter = mAdapter

        // Set the choice mode for the grid
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        // In CHOICE_MODE_MULTIPLE_MODAL a long press starts the action mode; while it is active,
        // taps toggle checks rather than calling onItemClick.
        gridView.setMultiChoiceModeListener(mChoiceListener)
        gridView.onItemClickListener = this

        return root
    }

    // Setup the CAB delete support
    private val mChoiceListener = object : AbsListView.MultiChoiceModeListener {
        // Keeps positionsToDelete in step with the grid. Example: check 2, check 5, uncheck 2
        // leaves [5], because remove takes the value, not an index.
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            if (checked) {
                positionsToDelete.add(position)
            } else {
                positionsToDelete.remove(position)
            }
        }

        // Clears positions left over from an earlier mode so they are not deleted together with
        // the new selection.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            val inflater = mode.menuInflater
            inflater.inflate(R.menu.delete_contextual_menu, menu)
            // Clear old positions
            positionsToDelete.clear()
            return true
        }

        // The list is not cleared here; the next onCreateActionMode clears it.
        override fun onDestroyActionMode(mode: ActionMode) {}

        // Delete runs before finish, while positionsToDelete still holds the checked rows.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            when (item.itemId) {
                R.id.delete -> {
                    deleteSelectedItems()
                    mode.finish()
                    return true
                }
                else -> return false
            }
        }

        // Returning false tells the framework the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

    /**
     * Every row is read from the adapter's current cursor. The reload triggered by the service
     * runs through the main-thread handler after this loop returns, so the cursor is not swapped
     * while the loop runs.
     */
    private fun deleteSelectedItems() {

        val gridView = view!!.findViewById<View>(R.id.favoritesGridView) as AbsListView

        val adapter = gridView.adapter as FavoritesAdapter
        val cursor = adapter.cursor
        for (position in positionsToDelete) {
            // Get the issue id
            cursor.moveToPosition(position)

            val issueID = cursor.getString(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
            val verticalID = cursor.getString(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
            val verticalNum = cursor.getInt(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

            // Create the message
            val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
            val data = Bundle()
            data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
            data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
            msg.data = data
            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
            }

            // Post FavoriteEvent
            val event = FavoriteEvent()
            event.mIssueID = issueID
            event.mVerticalID = verticalID
            event.mVerticalPosition = verticalNum
            EventBus.getDefault().post(event)
        }
    }

    /**
     * For an available issue the checks run in a fixed order, and the first match wins: video
     * directory, pdf, index.html, grid.json, the MIB already being read, and otherwise a new MIB
     * load. For an unavailable issue the user is sent to Issues to download or buy it.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        LogUtils.d(LOG_TAG, "Item clicked: $position")

        val gridView = this.view!!.findViewById<View>(R.id.favoritesGridView) as AbsListView

        // Get the issue id
        val adapter = gridView.adapter as FavoritesAdapter
        val cursor = adapter.cursor
        // Get info from db
        cursor.moveToPosition(position)

        // A value of 1 takes the open path; any other value takes the download/purchase path.
        val issueAvailable = cursor.getInt(cursor
                .getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE))

        if (issueAvailable == 1) {

            val verticalNum = cursor.getInt(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

            val issueId = cursor.getString(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))

            val favoriteName = cursor.getString(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))

            // A value of 1 makes MIB issues open at their last vertical instead of the saved one.
            val readMibBackwardsIndex = cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_READ_MIB_BACKWARDS)
            val readMibBackwards = cursor.getInt(readMibBackwardsIndex)

            var currentMIBPath: String? = null
            // Looks up the reading screen by its title tag, to tell whether the tapped issue is
            // already open there.
            val currentMagazineFragment = (fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment)!!
            val currentIssue = currentMagazineFragment.mibIssue
            if (currentIssue != null) {
                currentMIBPath = currentIssue.getMIBPath()
            }

            // issueId is used as a directory path, so these are files directly inside the issue's
            // directory.
            val indexFile = File(issueId, "index.html")

            val gridFile = File(issueId, "grid.json")

            val issueType = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
            // A video row whose directory does not exist falls through to the later checks; the
            // player gets the "data" folder inside it.
            if (issueType != null && issueType == "video" && File(issueId).exists()) {
                val intent = Intent(activity, MediaActivity::class.java)
                intent.putExtras(MediaActivity.createBundle("$issueId/data"))
                activity!!.startActivity(intent)
            } else if (issueType != null && issueType == "pdf") {

                // Only the part of the bookmark name before the first comma is passed as the URL;
                // a name "a,b" gives "a".
                val url = favoriteName.split(",")[0]
                EventBus.getDefault().post(OpenPdfContent(activity!!.resources.getString(R.string.pdf_content), issueId, url, verticalNum, false))
            } else if (indexFile.exists()) {
                val url = "file://$issueId/index.html"
                EventBus.getDefault().post(OpenHtmlContentEvent(activity!!.resources.getString(R.string.non_mib_content_title), url, false))
            } else if (gridFile.exists()) {
                EventBus.getDefault().post(OpenGridContent(activity!!.resources.getString(R.string.grid_content), File(issueId).path, false))
            } else if (issueId == currentMIBPath) {
                val jumpEvent = JumpEvent()

                // Backwards reading starts at the count of verticals in issue.xml; for example, a
                // count of 8 sets position 8.
                if (issueType == "mib" && readMibBackwards == 1) {
                    val savedIssuePath = currentMIBPath + "/issue.xml"
                    val verticalCount = IssueXmlParser.getVerticalsCount(File(savedIssuePath))
                    jumpEvent.mVerticalPosition = verticalCount
                } else {
                    jumpEvent.mVerticalPosition = verticalNum
                }
                EventBus.getDefault().post(jumpEvent)

                // This fragment is removed before the switch event is posted.
                fragmentManager!!.beginTransaction().remove(this).commit()
                EventBus.getDefault().post(
                        SwitchFragmentEvent(resources.getString(R.string.nowreading_title)))
            } else {
                // The read-backwards flag is set only in the backwards branch; otherwise the event
                // carries just the path and the saved vertical.
                val loadEvent = LoadNewMIBEvent()

                loadEvent.setMMIBPath(issueId)
                if (issueType == "mib" && readMibBackwards == 1) {
                    val savedIssuePath = issueId + "/issue.xml"
                    val verticalCount = IssueXmlParser.getVerticalsCount(File(savedIssuePath))
                    loadEvent.setMStartVertical(verticalCount)
                    loadEvent.setMReadMibBackwards(true)
                } else {
                    loadEvent.setMStartVertical(verticalNum)
                }
                EventBus.getDefault().post(loadEvent)
            }
        } else {
            // Switch to the Issues fragment
            EventBus.getDefault().post(
                    SwitchFragmentEvent(resources.getString(R.string.issues_title)))

            // The Issues switch is posted first, so the user lands there even when parsing the
            // number below fails.
            val issueDirPath = cursor.getString(cursor
                    .getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))

            // Get the issue number from the id
            var number: Long = 0
            try {
                // The number is the last path segment. "/x/issues/1234" gives "1234" and so 1234.
                // A path without a separator gives lastIndexOf -1, so the whole string is parsed.
                // Non-digits show a toast and stop.
                val mibNumberStartIndex = issueDirPath.lastIndexOf(File.separator) + 1
                val number_string = issueDirPath.substring(mibNumberStartIndex)
                number = java.lang.Long.parseLong(number_string)
            } catch (exp: NumberFormatException) {
                Toast.makeText(activity, R.string.favorite_download_failure_string, Toast.LENGTH_LONG).show()
                return
            }

            // When no product matches, the tap ends after the switch to Issues.
            val productInfo = IssueManager.getInstance()!!.productList.getProductItem(number, 0)
            if (productInfo == null) {
                return
            }
            // Download the issue
            if (productInfo.state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                val dialog = FavoriteDownloadAlertDialog.newInstance(R.string.favorites_download_title,
                        R.string.favorites_download_message, issueDirPath)
                dialog.show(fragmentManager!!, null)
            }
            // Purchase the issue
            if (productInfo.state == ProductInfo.STATE_READY_TO_PURCHASE) {
                EventBus.getDefault().post(PurchaseProductEvent(productInfo))
            }
        }
    }

    /**
     * Alert dialog to download a favorite
     */
    class FavoriteDownloadAlertDialog : DialogFragment() {

        /**
         * Reads the values newInstance stored. The arguments bundle is restored with the fragment,
         * so the dialog survives recreation.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val path = arguments!!.getString("path")

            return AlertDialog.Builder(activity as AppCompatActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->

                        // Switch to the Issues fragment
                        EventBus.getDefault().post(
                                SwitchFragmentEvent(resources.getString(R.string.issues_title)))

                        // Parses the issue number from the path the same way onItemClick does; an
                        // unparsable path closes the dialog without starting a download.
                        var number: Long
                        try {
                            val mibNumberStartIndex = path!!.lastIndexOf(File.separator) + 1
                            val number_string = path!!.substring(mibNumberStartIndex)

                            number = java.lang.Long.parseLong(number_string)

                            val advanced = IssueManager.getInstance()
                            advanced!!.startDownload(number)
                        } catch (exp: NumberFormatException) {
                            return@OnClickListener
                        }
                    }).setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, whichButton -> })
                    .create()
        }

        companion object {

            /**
             * Puts the title and message resource ids and the issue path into the arguments, where
             * onCreateDialog expects them under the same keys.
             */
            fun newInstance(title: Int, msg: Int, path: String): FavoriteDownloadAlertDialog {

                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putString("path", path)
                val dialog = FavoriteDownloadAlertDialog()
                dialog.arguments = args

                return dialog
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pull-to-refresh is turned off whenever this screen's activity is created.
        showPullToRefresh(false)
    }

    /**
     * Assumes the host is an AlvaVexActivity, since the cast is unconditional.
     */
    override fun showPullToRefresh(enabled: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    companion object {
        private val LOG_TAG = "FavoritesFragment"

        /**
         * The single id used by both initLoader and restartLoader, so the restart replaces the
         * loader that initLoader may have reused.
         */
        val IFAV_LOADER_ID = 43
    }
}
