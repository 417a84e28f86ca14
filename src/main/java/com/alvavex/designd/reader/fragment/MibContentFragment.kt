/*
 * Shows one parsed MIB issue in a pager view, picks the page it opens on, keeps the host
 * activity's audio playlist in step with the issue, and stores the reading position when the
 * fragment stops. newInstance puts the path, URL and user agent into the arguments, and
 * onCreateView reads them back. onCreateView takes the issue from saved instance state if it is
 * there, otherwise it parses it from disk, and finishes the activity when there is no path or no
 * issue. The start page is a one-shot value from START_POSITION_PREFERENCE if one exists.
 * Otherwise it is the page that onStop saved in PREFERENCE_FILE, but only when that page belongs
 * to this same path.
 */
package com.alvavex.designd.reader.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import org.xml.sax.SAXException
import java.io.File

class MibContentFragment : Fragment() {

    lateinit private var mibPath: String
    private var mibUrl: String? = null
    private var userAgent: String? = null
    /**
     * Public read, private write; stays null until onCreateView gets an issue from saved state or
     * the parser.
     */
    var mibIssue: MIBIssue? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bundle = arguments
        // Without a path there is nothing to show, so the host activity is finished and no view is
        // returned.
        if (!bundle!!.containsKey(PATH_KEY)) {
            activity?.finish()
            return null
        }

        var vertical = 0
        val base = MIBKit()
        mibPath = bundle.getString(PATH_KEY)!!
        mibUrl = bundle.getString(URL_KEY)
        userAgent = bundle.getString(USER_AGENT_KEY)

        // Only SAXException is caught here; a failed parse leaves mibIssue null, which the check
        // below handles.
        try {
            // Prefer the issue saved in the instance state, otherwise parse it from disk
            val savedIssue = savedInstanceState?.getParcelable<MIBIssue>(ISSUE_KEY)
            if (savedIssue == null) {
                mibIssue = IssueParser.parse(mibPath, resources)
            } else {
                mibIssue = savedIssue
            }
        } catch (ex: SAXException) {
            Log.e(TAG, "Unable to parse issue: " + ex.toString(), ex)
        }

        if (mibIssue == null) {
            Log.e(TAG, "Issue is null, exiting")
            activity?.finish()
            return null
        }

        val prefs = activity!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val startPrefs = activity!!.getSharedPreferences(START_POSITION_PREFERENCE, Context.MODE_PRIVATE)
        // -1 means no one-shot start position was stored for this path.
        vertical = startPrefs.getInt(mibPath, -1)

        if (vertical != -1) {
            // The entry is removed once read, so it applies to a single opening; later openings
            // fall back to the page saved in onStop.
            startPrefs.edit().remove(mibPath).apply()
        } else {
            var previousIssue = prefs.getString(ISSUE_KEY, "")
            // Makes the stored path's trailing separator match mibPath's form, so "/a/issue/" and
            // "/a/issue" compare equal in either direction.
            if (mibPath.endsWith(File.separator)) {
                if (!previousIssue.endsWith(File.separator)) {
                    previousIssue += File.separator
                }
            } else if (previousIssue.endsWith(File.separator)) {
                previousIssue = previousIssue.substring(0, previousIssue.length - 1)
            }

            // The saved page is used only if the last issue stopped was this one; any other issue
            // starts at page 0.
            if (mibPath == previousIssue) {
                vertical = prefs.getInt(VERTICAL_KEY, 0)
            } else {
                vertical = 0
            }
        }
        activity!!.invalidateOptionsMenu()

        val audioPlaylistPlayer = (activity as MibReaderActivity).audioPlaylistPlayer
        if (audioPlaylistPlayer != null) {
            // The player id is the path's hash, so the playlist is rebuilt only when a different
            // issue is opened, and reopening the same issue leaves playback alone.
            if (audioPlaylistPlayer.getId() != mibPath.hashCode()) {
                audioPlaylistPlayer.destroy()
                audioPlaylistPlayer.setId(mibPath.hashCode())
                audioPlaylistPlayer.clearPlaylist(true)

                for (media in mibIssue!!.playlistMedia) {
                    audioPlaylistPlayer.append(media)
                }
            }
        }

        // Passes the chosen start position and the issue to the kit, which builds the displayed
        // view.
        return base.createIssueView(this, activity as MibReaderActivity, vertical, mibIssue!!, mibUrl, userAgent, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a recreated fragment reuse the parsed issue instead of parsing it again.
        outState.putParcelable(ISSUE_KEY, mibIssue)
    }

    override fun onStop() {
        super.onStop()
        val prefs = activity!!.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // view is null when onCreateView returned null; in that case only the path and URL are
        // written.
        val view = view
        if (view != null) {
            val pager = view!!.findViewById(R.id.pager) as IssueViewPager?
            if (pager != null) {
                // Read back in onCreateView under VERTICAL_KEY when the stored path matches.
                editor.putInt(VERTICAL_KEY, pager.currentItem)
            }
        }

        // Stored under the same key name as the instance-state parcelable, but in
        // SharedPreferences, as the path string that onCreateView compares.
        editor.putString(ISSUE_KEY, mibPath)
        editor.putString(URL_KEY, mibUrl)
        editor.apply()
    }

    companion object {

        /**
         * START_POSITION_PREFERENCE holds one-shot start pages keyed by issue path; onCreateView
         * reads and removes them.
         */
        const val PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.ContentFragment"
        const val START_POSITION_PREFERENCE = "StartingPosition"

        private const val TAG = "MibContentFragment"

        private const val PATH_KEY = "path"
        private const val URL_KEY = "url"
        private const val USER_AGENT_KEY = "user-agent"
        private const val ISSUE_KEY = "issue"
        private const val VERTICAL_KEY = "vertical"

        /**
         * The URL and user agent may be null; the path is required, or onCreateView finishes the
         * activity.
         */
        fun newInstance(mibPath: String, mibUrl: String? = null, userAgent: String? = null): MibContentFragment {
            val fragment = MibContentFragment()

            val args = Bundle()
            args.putString(PATH_KEY, mibPath)
            args.putString(URL_KEY, mibUrl)
            args.putString(USER_AGENT_KEY, userAgent)
            fragment.setArguments(args)

            return fragment
        }
    }
}
