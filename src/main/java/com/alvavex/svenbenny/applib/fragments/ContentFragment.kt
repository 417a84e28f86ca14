/*
 * Builds the reading view for one issue, given its path in the fragment arguments. It works out
 * which vertical page to open on, either from a one-shot start position or from the page saved on
 * the last run. It then restores or parses the issue, lines up the retained PlaylistPlayer with
 * that issue, and hands everything to MIBKit to create the view. onResume and onStop write the
 * current page back to the shared preferences, and the next onCreateView reads it from there.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.File
import org.xml.sax.SAXException

class ContentFragment : BaseFragment() {

    /**
     * Other classes can read the parsed issue but only this fragment sets it. It stays null until
     * onCreateView has restored or parsed it.
     */
    var mibIssue: MIBIssue? = null
        private set
    private var mMibPath: String? = null

    private var mMibUrl: String? = null
    private var mPlaylistPlayer: PlaylistPlayer? = null
    var readMibBackwards: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments
        // Arguments must exist, which newInstance guarantees. A missing path yields no view at
        // all, and the lifecycle writes in onStop and onResume are then skipped because view is
        // null.
        mMibPath = args!!.getString(PATH_KEY)
        mMibUrl = args.getString(URL_KEY)
        if (mMibPath == null) {
            return null
        }
        readMibBackwards = args.getBoolean(READ_MIB_BACKWARDS_KEY)

        val sharedPreferences =
            activity!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val startPositionSharePrefs =
            activity!!.getSharedPreferences(START_POSITION_PREFERENCE, Context.MODE_PRIVATE)
        // A start position stored under the issue's own path is used once. It is removed at once
        // so later openings fall back to the last-run position. -1 means no entry.
        var startVerticalPosition: Int = startPositionSharePrefs.getInt(mMibPath, -1)
        if (startVerticalPosition != -1) {
            startPositionSharePrefs.edit().remove(mMibPath).apply()
        } else {
            // For example, if the current path is "/x/issue/" and the stored one is "/x/issue",
            // the stored path becomes "/x/issue/" and the two compare equal.
            var storedKey = sharedPreferences.getString(ISSUE_KEY, "")
            //The provided mibPath may or may not end with a trailing slash. Ensure that the stored path
            //has the trailing slash exactly when the current path has it.
            if (mMibPath!!.endsWith(File.separator)) {
                if (!storedKey!!.endsWith(File.separator)) {
                    storedKey += File.separator
                }
            } else {
                if (storedKey!!.endsWith(File.separator)) {
                    storedKey = storedKey.substring(0, storedKey.length - 1)
                }
            }
            //If not present in the start position preference, check if this is the stored key from the last run.
            // if it is then use the vertical preference.
            startVerticalPosition =
                if (mMibPath == storedKey) sharedPreferences.getInt(VERTICAL_KEY, 0) else 0
        }

        val mibKit = MIBKit()

        //When the fragment is being recreated, use the stored MIB Issue.
        if (savedInstanceState != null) {
            mibIssue = savedInstanceState.getParcelable(ISSUE_KEY)
        }
        // Parsing happens only when nothing came from the saved state. A SAXException leaves the
        // issue null, so the null check below returns no view.
        if (mibIssue == null) {
            try {
                mibIssue = IssueParser.parse(mMibPath, resources)
            } catch (e: SAXException) {
                e.printStackTrace()
            }

        }
        if (mibIssue == null) {
            return null
        }

        val fm = fragmentManager
        // The player lives in a retained fragment, so it survives recreation. Its id is the hash
        // of the path, and a mismatch means it still holds another issue's media. In that case it
        // is destroyed, re-tagged and refilled with this issue's playlist. When the id matches,
        // the playlist is left alone.
        val rf = RetainFragment.findOrCreateRetainFragment<PlaylistPlayer>(fm!!, AlvaVexActivity.PLAYLIST_PLAYER_TAG)
        mPlaylistPlayer = rf.retainObject as PlaylistPlayer?
        if (mPlaylistPlayer != null) {
            if (mPlaylistPlayer!!.id != mMibPath!!.hashCode()) {
                mPlaylistPlayer!!.destroy()
                mPlaylistPlayer!!.id = mMibPath!!.hashCode()
                mPlaylistPlayer!!.clearPlaylist(true)
                for (item in mibIssue!!.getPlaylistMedia()) {
                    mPlaylistPlayer!!.append(item)
                }
            }
        }

        // Posted only after mibIssue is set, so subscribers can read it.
        EventBus.getDefault().post(MIBIssueAvailableEvent())

        val service = FulfillmentService.getService()
        // Stays empty when no FulfillmentService is available.
        var userAgent = ""
        if (service != null) {
            userAgent = service.userAgent
        }

        LogUtils.d(LOG_TAG, "args: $args")
        // The host activity must be an AlvaVexActivity, or this cast fails.
        return mibKit.createIssueView(
            this,
            (activity as AlvaVexActivity?)!!,
            startVerticalPosition,
            mibIssue!!,
            mMibUrl,
            userAgent,
            readMibBackwards
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Restores the open state of the scrubber drawer recorded in onSaveInstanceState.
            // this.view is already set here because onCreateView has returned.
            if (savedInstanceState.getBoolean(SCRUBBER_VISIBLE)) {
                val scrubberDrawer = this.view!!.findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer
                scrubberDrawer?.animateOpen()
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        disableTitle()
        showPullToRefresh(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            // The safe cast skips saving when the layout has no ScrubberDrawer under that id.
            val scrubberDrawer = this.view!!.findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
            if (scrubberDrawer != null) {
                outState.putBoolean(SCRUBBER_VISIBLE, scrubberDrawer.isOpened)
            }
        }
        // Keeping the issue in the saved state lets recreation skip reparsing the file.
        outState.putParcelable(ISSUE_KEY, mibIssue as Parcelable?)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Records the pager's current page, the path, the URL and the direction. The
        // start-position logic in onCreateView reads these on the next run. The view must contain
        // an IssueViewPager with id pager.
        val sharedPreferences =
            activity!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (sharedPreferences != null && mMibPath != null && view != null) {
            sharedPreferences.edit()
                .putInt(
                    VERTICAL_KEY,
                    (view!!.findViewById<View>(R.id.pager) as IssueViewPager).currentItem
                )
                .putString(ISSUE_KEY, mMibPath)
                .putString(URL_KEY, mMibUrl)
                .putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards)
                .apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // Writes the same record as onStop, so the stored page is refreshed on each resume as
        // well.
        val sharedPreferences =
            activity!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (sharedPreferences != null && mMibPath != null && view != null) {
            sharedPreferences.edit()
                .putInt(
                    VERTICAL_KEY,
                    (view!!.findViewById<View>(R.id.pager) as IssueViewPager).currentItem
                )
                .putString(ISSUE_KEY, mMibPath)
                .putString(URL_KEY, mMibUrl)
                .putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards)
                .apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        val CONTENT_TYPE = "cont_type"
        private val PATH_KEY = "MIBPath"
        val URL_KEY = "MIBUrl"
        val READ_MIB_BACKWARDS_KEY = "readMibBackwards"
        val ISSUE_NAME = "issueName"
        /**
         * Serves as both a preference key and a saved-state key.
         */
        val ISSUE_KEY = "issue"
        private val LOG_TAG = "ContentFragment"
        private val SCRUBBER_VISIBLE = "scrubberVisible"
        val VERTICAL_KEY = "vertical"
        /**
         * Name of the shared-preferences file that holds the last-run page, path, URL and
         * direction.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.ContentFragment"
        /**
         * Preferences file of one-shot start positions, keyed by issue path.
         */
        val START_POSITION_PREFERENCE = "StartingPosition"

        fun newInstance(mibPath: String?, readMibBackwards: Boolean): ContentFragment {
            // Same as the three-argument form, with no URL.
            return newInstance(mibPath, null, readMibBackwards)
        }

        fun newInstance(
            mibPath: String?,
            mibUrl: String?,
            readMibBackwards: Boolean
        ): ContentFragment {
            // PATH_KEY is private, so this factory is the way shown here to supply the path that
            // onCreateView requires.
            val args = Bundle()
            args.putString(PATH_KEY, mibPath)
            args.putString(URL_KEY, mibUrl)
            args.putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards)
            val fragment = ContentFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
