/*
 * Lists the locally stored products from IssueManager in a multi-select list and, when the delete
 * menu item is picked, collects the checked ProductInfo rows into an ArchiveDialog. Confirming the
 * dialog handles each item in turn: it stops audio if the open ContentFragment shows that issue,
 * may remove that fragment, deletes the issue, clears the saved search entry and logs a delete
 * analytics event. After the loop it pops the back stack once. The preferences and editor live in
 * the companion so the nested dialog can reach them, which means onCreateView must have run before
 * the dialog confirms. The host activity is cast to AlvaVexActivity to set the archive action bar,
 * and pull-to-refresh is turned off in onActivityCreated and back on in onDetach.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.app.Dialog

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.ArchiveAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener

import de.greenrobot.event.EventBus

import java.lang.reflect.Field

class ArchiveFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; its checked positions are the selection that delete acts on.
     */
    private var mIssuesListView: AbsListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu to be called, which supplies the delete item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.archive_list_view, null)

        mIssuesListView = rootView.findViewById(R.id.archive_list) as AbsListView

        val activity = this.activity
        // Stored in companion fields so the nested ArchiveDialog, which has no fragment reference,
        // can clear the saved search entry.
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences!!.edit()
        val instance = IssueManager.getInstance()

        // Copies the manager's local products into a new list for the adapter; throws if the
        // manager or its list is null.
        val list = ArrayList(instance!!.localProducts!!)
        val productsAdapter = ArchiveAdapter(activity, 0, list as List<ProductInfo?>)
        // Multiple choice lets several rows stay checked at once for a single delete.
        mIssuesListView!!.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        mIssuesListView!!.adapter = productsAdapter
        mIssuesListView!!.onItemClickListener = this

        // Arguments false and true pause image loading only while the list is flung, not during a
        // normal scroll.
        mIssuesListView!!.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(), false, true))

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AlvaVexActivity).actionBarForRemoveIssues()

        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    override fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
        mIssuesListView!!.checkedItemPositions
    }

    override fun onDetach() {
        super.onDetach()
        // The field is only looked up below API 21, so on newer devices this step is skipped.
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField!!.set(this, null)
            } catch (e: Exception) {
                // A failure here is only logged and does not stop pull-to-refresh from being
                // re-enabled.
                LogUtils.e(ArchiveFragment.LOG_TAG, "Error setting mChildFragmentManager field", e)
            }

        }

        (activity as AlvaVexActivity).enablePullTORefresh(true)

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first leaves only the delete contextual menu's items while this fragment
        // supplies the menu.
        menu!!.clear()
        inflater!!.inflate(R.menu.delete_contextual_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item!!.itemId == R.id.delete) {
            // Walks every position from 0 to count-1 and keeps the checked ones in list order;
            // with 4 rows and rows 1 and 3 checked, selectedItems holds items 1 and 3.
            val count = mIssuesListView!!.count
            val checkedItemPositions = mIssuesListView!!.checkedItemPositions

            val selectedItems = ArrayList<ProductInfo>()
            for (i in 0 until count) {
                if (checkedItemPositions.get(i)) {
                    val item = mIssuesListView!!.getItemAtPosition(i) as ProductInfo
                    selectedItems.add(item)
                }
            }

            // With nothing checked no dialog appears, and the click goes on to the super call.
            if (!selectedItems.isEmpty()) {
                // Titles travel as resource ids and the products as a parcelable list in the
                // arguments bundle.
                val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, selectedItems)
                dialog.show(this.fragmentManager!!, null)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A nested class rather than an inner one, so it reads everything from its arguments and the
     * companion fields.
     */
    class ArchiveDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val items = arguments!!.getParcelableArrayList<ProductInfo>("items")
            // The host must be an AppCompatActivity; the confirm handler also casts it to
            // WhiteLabelActivity and AlvaVexActivity.
            val context = activity as AppCompatActivity

            val alert = AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->

                for (item in items!!) {
                    // Looks up the reading screen by the nowreading_title string used as its tag;
                    // as? yields null when it is absent or of another type.
                    val childFragment = context!!.supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment

                    //<editor-fold desc="stop audio playlist">
                    if (childFragment != null) {
                        // Stops audio only when the open issue's MIB path equals this item's
                        // issueDirectory; deleting two issues while a third is open posts no stop
                        // event.
                        if (!childFragment.isRemoving && childFragment.mibIssue != null && item.issueDirectory != null && item.issueDirectory == childFragment.mibIssue!!.getMIBPath()) {
                            val ae = AudioPlaylistEvent()
                            ae.mAction = "stop"
                            EventBus.getDefault().post(ae)
                        }
                    }//</editor-fold>
                    // When demoAvailabe is false, the reading fragment is removed whatever issue
                    // it shows; the commit is scheduled, not run at once.
                    if(!(context as WhiteLabelActivity).demoAvailabe) {
                        context.supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title))?.let { context.supportFragmentManager.beginTransaction().remove(it).commit() }
                    }
                    // Runs after the audio stop and the fragment removal for this item.
                    IssueManager.getInstance()!!.deleteIssue(item)

                    // The contains check means the synchronous commit runs only once per batch,
                    // because later items find the key already removed.
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }

                    val events = IssueEvents()
                    events.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Delete issue")
                    events.price = item.price
                    events.currency = item.currencyCode
                    events.product_id = item.id.toString()
                    // "subscriptions-api" is logged as a subscription; any other product type,
                    // null included, is logged as an issue.
                    if (item.productType == "subscriptions-api") {
                        events.analytics_type = "subscription"
                    } else {
                        events.analytics_type = "issue"
                    }
                    // One event row is written for each deleted item.
                    PushEventInDB.getInstance().insertInDB(context, events)

                }
                // Runs once after all items: a single back-stack pop, then the activity's back
                // button and archive flag are reset.
                context!!.supportFragmentManager.popBackStack()
                (context as AlvaVexActivity).enableActionBackButton(false)
                (context as AlvaVexActivity).setArchiveFragment(false)
            }).setNegativeButton(android.R.string.no, CancelButtonListener.cancelListener).create()
            return alert
        }

        companion object {

            /**
             * Packs the title, message and items under the keys that onCreateDialog reads back.
             */
            fun newInstance(title: Int, msg: Int, items: ArrayList<ProductInfo>): ArchiveDialog {
                val fragment = ArchiveDialog()

                val bundle = Bundle()
                bundle.putInt("title", title)
                bundle.putInt("msg", msg)
                bundle.putParcelableArrayList("items", items)

                fragment.arguments = bundle

                return fragment
            }
        }
    }

    /**
     * Offers the same delete flow from a contextual action mode and finishes the mode once the
     * dialog is shown.
     */
    private val mActionModeListener = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.delete_contextual_menu, menu)
            return true
        }

        // Returning false reports that the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            if (item.itemId == R.id.delete) {
                val count = mIssuesListView!!.count
                val checkedItemPositions = mIssuesListView!!.checkedItemPositions

                val selectedItems = ArrayList<ProductInfo>()
                for (i in 0 until count) {
                    if (checkedItemPositions.get(i)) {
                        val item1 = mIssuesListView!!.getItemAtPosition(i) as ProductInfo
                        selectedItems.add(item1)
                    }
                }

                if (!selectedItems.isEmpty()) {
                    val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, selectedItems)

                    dialog.show(this@ArchiveFragment.fragmentManager!!, null)

                    // Finishing the mode calls onDestroyActionMode, which pops the back stack.
                    mode.finish()
                }
            }

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // fragmentManager is null when the fragment is not attached, and then nothing is
            // popped.
            val fragMgr = this@ArchiveFragment.fragmentManager

            if (fragMgr != null) {
                fragMgr.popBackStack()
            }
        }

    }

    companion object {
        val LOG_TAG = "ArchiveFragment"

        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"

        /**
         * Shared by every instance; the last onCreateView to run sets them.
         */
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null


        /**
         * Handle to Fragment's private mChildFragmentManager; null on API 21 and above or when the
         * lookup fails.
         */
        private val sChildFragmentManagerField: Field?

        init {
            var f: Field? = null
            var needField = Build.VERSION.SDK_INT < 21
            if (needField) {
                try {
                    // Made accessible so onDetach can write the private field on this instance.
                    f = Fragment::class.java.getDeclaredField("mChildFragmentManager")
                    f!!.isAccessible = true
                } catch (e: NoSuchFieldException) {
                    LogUtils.e(ArchiveFragment.LOG_TAG, "Error getting mChildFragmentManager field", e)
                }

            }
            // Assigned once, after any lookup failure has been logged.
            sChildFragmentManagerField = f
        }
    }
}
