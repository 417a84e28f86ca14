/*
 * Hosts a full-screen reader for one MIB issue. onCreate adds a MibContentFragment for the path in
 * the launching intent, and the activity then reacts to EventBus events from that content (taps,
 * long presses, vertical selection, internal links, playlist audio) by showing or hiding the
 * action bar and scrubber drawer and by opening TOC, bookmarks, playlist and search dialogs. The
 * selected vertical index, currentVertical, is shared state: it drives the share intent that
 * updateShareIntent rebuilds from a cached screenshot and the vertical's parsed XML, and the
 * analytics events posted on exit and on sharing. Favorite changes go to FavoritesService as
 * Messenger messages over a binding held from onStart to onStop.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.content.FileProvider
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ShareActionProvider
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.alvavex.designd.favorites.dialog.FavoritesDialog
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.playlist.dialog.PlaylistDialog
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.designd.util.fragment.RetainFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.xml.sax.SAXException

/**
 * Serves as the share target listener for the menu's ShareActionProvider and as the
 * FavoriteCallbacks used to add, remove and query favorites.
 */
open class MibReaderActivity : AppCompatActivity(), ShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks {

    companion object {
        private const val TAG = "MibReaderActivity"

        /**
         * Tag of the retained fragment that carries the PlaylistPlayer across configuration
         * changes, so audio is not recreated on rotation.
         */
        const val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        const val MIB_CONTENT_FRAGMENT_TAG = "mib-content-fragment"
        /**
         * Intent extra key for the issue path; onCreate dereferences it with !!, so launching
         * without it throws.
         */
        const val MIB_PATH = "mib-path"

        protected const val TOC_TAG = "toc"
        protected const val BOOKMARKS_TAG = "bookmarks"
        protected const val PLAYLIST_TAG = "playlist"
        protected const val SEARCH_TAG = "search"

        /**
         * Static reference set in onCreate and cleared in finish; it stays set after an onDestroy
         * that was not preceded by finish.
         */
        var instance: MibReaderActivity? = null
    }

    /**
     * Read from resources on every access, so a configuration-qualified boolean can switch between
     * fullscreen and dialog bookmarks after rotation.
     */
    private val bookmarksFullscreen: Boolean
        get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

    private val playlistFullscreen: Boolean
        get() = resources.getBoolean(R.bool.playlist_fullscreen)

    /**
     * Taken from the retained fragment in onCreate; onBackPressed destroys it and sets it to null
     * only when leaving the activity.
     */
    var audioPlaylistPlayer: PlaylistPlayer? = null

    protected var shareMenuItem: MenuItem? = null
    protected var shareActionProvider: ShareActionProvider? = null

    /**
     * -1 means no vertical has been selected yet; every reader bounds-checks it against the
     * issue's vertical list before indexing.
     */
    private var currentVertical = -1

    /**
     * Created on first access and then reused: updateShareIntent mutates its action, type and
     * extras in place, and the same object is handed to the ShareActionProvider and the chooser.
     */
    protected val shareIntent: Intent by lazy {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "image/jpeg"
        i
    }

    /**
     * Filled only when a vertical has a custom sharing file; mUris holds the content or file URIs
     * built from these entries.
     */
    private var mFiles: ArrayList<File>? = null
    private var mUris: ArrayList<Uri>? = null

    /**
     * Null until onServiceConnected runs, so favorite messages sent before the binding completes
     * are silently dropped by the safe call.
     */
    private var favoritesServiceMessenger: Messenger? = null
    private var isFavoritesServiceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mib_reader)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        // The action bar starts hidden; toggleScrubberActionBar and the scrubber event show it
        // later.
        actionBar?.hide()

        instance = this

        RenderUtils.initRenderer(this)

        ReviewerPreferences.getInstance(this)

        // On API 16+ the layout extends under the system bars; the window flag below hides the
        // status bar on all versions.
        if (Build.VERSION.SDK_INT >= 16) {
            val decorView = this.window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Registration must come before the content fragment is added so events it posts during
        // startup reach this activity.
        EventBus.getDefault().register(this)

        val childFragmentManager = supportFragmentManager
        val retainFragment = RetainFragment.findOrCreateRetainFragment<PlaylistPlayer>(childFragmentManager,
                PLAYLIST_PLAYER_TAG)
        // The retained object is null on first creation and non-null after a configuration change,
        // so a new player is built only once per activity session.
        audioPlaylistPlayer = retainFragment.retainObject as PlaylistPlayer?
        if (audioPlaylistPlayer == null) {
            audioPlaylistPlayer = PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID)
            retainFragment.retainObject = audioPlaylistPlayer
        }

        // Clears every file in the external cache directory, not only screenshots, so the first
        // updateShareIntent after creation always renders a fresh image.
        deleteVerticalScreenshots()

        // Clears a back-stack entry already registered under the content tag before adding a fresh
        // content fragment, so the fragment is tied to the current intent's path.
        supportFragmentManager.popBackStack(MIB_CONTENT_FRAGMENT_TAG, 1)
        supportFragmentManager.beginTransaction().
                add(R.id.content, MibContentFragment.newInstance(intent.getStringExtra(MIB_PATH)!!),
                        MIB_CONTENT_FRAGMENT_TAG)
                .addToBackStack(MIB_CONTENT_FRAGMENT_TAG)
                .commit()
    }

    override fun onStart() {
        super.onStart()
        // The binding is held only while visible; favoritesConnection flips
        // isFavoritesServiceBound when the service connects or disconnects.
        bindService(Intent(applicationContext, FavoritesService::class.java),
                favoritesConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        if (isFavoritesServiceBound) {
            unbindService(favoritesConnection)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)

        // On a configuration change the stored vertical positions and singletons are kept so the
        // recreated activity resumes where it was; only a real destroy clears them.
        if (!isChangingConfigurations) {
            ReviewerPreferences.verticalPositions.clear()
            ReviewerPreferences.getVerticalPositions().clear()
            ReviewerPreferences.removeVerticalPositions()
            AlvaVexSingletonManager.getInstance().clearAll()
        }

        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun finish() {
        super.finish()
        instance = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Bookmarks open either as a back-stacked fragment added without a container or as a
        // dialog, depending on the resource flag; the fullscreen path allows state loss on commit.
        if (item.itemId == R.id.bookmarksActionItem) {
            val fm = supportFragmentManager
            val favoritesDialog = FavoritesDialog.newInstance()
            if (bookmarksFullscreen) {
                fm.beginTransaction().add(favoritesDialog, BOOKMARKS_TAG).addToBackStack(null).commitAllowingStateLoss()
            } else {
                favoritesDialog.show(fm, BOOKMARKS_TAG)
            }
            return true
        } else if (item.itemId == R.id.tocActionItem) {
            val mibContentFragment = supportFragmentManager.findFragmentByTag(
                    MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
            val mibIssue = mibContentFragment.mibIssue
            // The TOC dialog opens only when the issue is loaded and has a TOC; otherwise the tap
            // is consumed with no effect.
            if (mibIssue?.getTOC() != null) {
                val dialog = TableOfContentFragment.newInstance(mibIssue)
                dialog.show(supportFragmentManager, TOC_TAG)
            }

            return true
        } else if (item.itemId == R.id.playlistActionItem) {
            // Fullscreen mode replaces the content area and joins the back stack, so Back returns
            // to the reader; dialog mode shares the same player instance.
            if (playlistFullscreen) {
                val fragment = PlaylistFragment.newInstance()
                fragment.setPlayer(audioPlaylistPlayer!!)
                supportFragmentManager.beginTransaction().add(R.id.content, fragment,
                        PLAYLIST_TAG).addToBackStack(PLAYLIST_TAG).commit()
            } else {
                val playlistDialog = PlaylistDialog.newInstance()
                playlistDialog.player = audioPlaylistPlayer
                playlistDialog.show(supportFragmentManager, PLAYLIST_TAG)
            }


            return true
        } else if (item.itemId == R.id.searchActionItem) {
            val mibContentFragment = supportFragmentManager.findFragmentByTag(
                    MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment

            val dialog = SearchTextFragment.newInstance(mibContentFragment.mibIssue, false)
            dialog.show(supportFragmentManager, SEARCH_TAG)
            // Posting a LongPressEvent routes back to onEvent(LongPressEvent), which toggles the
            // chrome unless the issue hides it.
            EventBus.getDefault().post(LongPressEvent())
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // An open navigation drawer consumes Back; nothing else runs, including analytics.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            return
        }

        val mibContentFragment = supportFragmentManager
                .findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?

        mibContentFragment?.let {
            val mibIssue = mibContentFragment.mibIssue
            // "App Exit" is posted only for an issue with a GUID; the article name is added only
            // when currentVertical indexes a real vertical, e.g. index 2 in a list of 5 adds the
            // third vertical's name, while -1 adds none.
            if (mibIssue?.getIssueGUID() != null) {
                val verticalList = mibIssue.verticalList
                var currentFragment: VerticalListElement? = null
                if (currentVertical >= 0 && currentVertical < verticalList.size) {
                    currentFragment = verticalList[currentVertical]
                }

                val analyticsEvent = AnalyticsEvent()
                analyticsEvent.mParameters["issue"] = mibIssue.getIssueGUID()

                if (currentFragment != null) {
                    analyticsEvent.mParameters["article"] = currentFragment.name
                }

                analyticsEvent.mEventDescription = "App Exit"
                EventBus.getDefault().post(analyticsEvent)
            }
        }

        // With overlays such as a fullscreen playlist on the stack, Back unwinds everything above
        // the first entry and stays in the activity.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate(supportFragmentManager.getBackStackEntryAt(0).name, 0)
        } else {
            // Leaving the activity releases the playlist player, since the retained fragment would
            // otherwise keep it alive.
            audioPlaylistPlayer?.destroy()
            audioPlaylistPlayer = null

            supportFragmentManager.popBackStackImmediate()
            super.onBackPressed()
        }
    }

    /**
     * True only when the loaded issue uses LinksNoChrome navigation; a missing fragment or issue
     * yields false, so chrome stays available.
     */
    fun shouldHideChrome(): Boolean {
        val mibContentFragment = supportFragmentManager.findFragmentByTag(
                MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment? ?: return false
        return mibContentFragment.mibIssue?.navigationType == MIBIssue.NavigationType.LinksNoChrome
    }

    /**
     * Handled on the posting thread; long presses toggle chrome whenever the issue allows chrome
     * at all.
     */
    fun onEvent(ignoredEvent: LongPressEvent) {
        if (shouldHideChrome()) {
            return
        }

        toggleScrubberActionBar()
    }

    fun onEvent(ignoredEvent: SingleTapEvent) {
        if (shouldHideChrome()) {
            return
        }

        val mibContentFragment = supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
        val drawer = findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer?
        val longPressOnly = drawer != null && (supportActionBar?.isShowing ?: false || drawer.isOpened)

        val mibIssue = mibContentFragment.mibIssue
        if (mibIssue != null && mibIssue.longPressOnly && !longPressOnly) {
            return
        }

        toggleScrubberActionBar()
    }

    /**
     * Brings the action bar and scrubber drawer into one state: if either is hidden both are
     * shown, and only when both are visible are both hidden.
     */
    private fun toggleScrubberActionBar() {
        val drawer = findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer?
        if (drawer != null) {
            if (!supportActionBar!!.isShowing() || !drawer.isOpened) {
                drawer.animateOpen()

                supportActionBar?.show()

                val pager = findViewById<View>(R.id.pager) as ViewPager?
                if (pager != null) {
                    // Syncs the scrubber's highlighted item with the page currently shown in the
                    // pager.
                    pager.let { findViewById<ScrubberView>(R.id.scrubber)?.setSelection(it.currentItem) }
                }
            } else {
                drawer.animateClose()
                supportActionBar?.hide()
            }
        } else {
            if (supportActionBar!!.isShowing()) {
                supportActionBar?.hide()
            } else {
                supportActionBar?.show()
            }
        }
    }

    /**
     * Runs on the main thread because the player drives media playback and its UI.
     */
    fun onEventMainThread(audioPlaylistEvent: AudioPlaylistEvent) {
        audioPlaylistPlayer?.handleEvent(audioPlaylistEvent)
    }

    /**
     * Stores the new index first, since updateShareIntent reads currentVertical to pick the
     * screenshot and the vertical XML.
     */
    fun onEventMainThread(verticalSelectedEvent: VerticalSelectedEvent) {
        currentVertical = verticalSelectedEvent.mPosition
        if (shareActionProvider != null) {
            updateShareIntent()
            shareActionProvider!!.setShareIntent(shareIntent)
        }
    }

    override fun onShareTargetSelected(source: ShareActionProvider, intent: Intent): Boolean {
        val mibContentFragment = supportFragmentManager.findFragmentByTag(
                MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
        // Without a loaded issue no analytics is posted; returning false in both paths leaves the
        // share launch to the provider.
        val mibIssue = mibContentFragment.mibIssue ?: return false

        val analyticsEvent = AnalyticsEvent()
        analyticsEvent.mEventDescription = "Article Shared"
        analyticsEvent.mParameters["issue"] = mibIssue.getIssueGUID()

        val verticalList = mibIssue.verticalList
        var currentFragment: VerticalListElement? = null
        if (currentVertical >= 0 && currentVertical < verticalList.size) {
            currentFragment = verticalList[currentVertical]
        }

        analyticsEvent.mParameters["article"] = currentFragment?.name ?: ""
        // The chosen target component is recorded in short "package/class" form as the share
        // method.
        analyticsEvent.mParameters["method"] = intent.component.flattenToShortString()

        EventBus.getDefault().post(analyticsEvent)

        return false
    }

    /**
     * Rebuilds shareIntent for currentVertical; it returns early with the intent untouched when
     * there is no fragment, issue, valid index or external cache directory.
     */
    protected fun updateShareIntent() {
        val mibContentFragment = supportFragmentManager.findFragmentByTag(
                MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment? ?: return
        val mibIssue = mibContentFragment.mibIssue ?: return
        val verticalFragmentIndex = currentVertical
        if (verticalFragmentIndex < 0 || verticalFragmentIndex > mibIssue.verticalList.size - 1) {
            return
        }

        val dir = externalCacheDir ?: return
        // Screenshots are cached per vertical index, e.g. currentVertical 3 maps to vertical_3.jpg
        // in the external cache, so revisiting a vertical reuses the existing image.
        val imagePath = "${dir.path}${File.separator}vertical_$verticalFragmentIndex.jpg"
        val f = File(imagePath)

        // Resets the action because a previous call may have set ACTION_SEND_MULTIPLE for a custom
        // sharing file.
        shareIntent.action = Intent.ACTION_SEND
        val metaData = Bundle()
        if (!f.exists()) {
            var out: FileOutputStream? = null
            try {
                val container = findViewById<FrameLayout>(R.id.issueViewFrame) ?: return
                // A zero-sized container makes createBitmap throw IllegalArgumentException, and a
                // large ARGB_8888 bitmap (4 bytes per pixel, about 8.3 MB for 1080x1920) may raise
                // OutOfMemoryError; both exit without changing the extras.
                val bitmap = Bitmap.createBitmap(container.width,
                        container.height,
                        Bitmap.Config.ARGB_8888)
                val c = Canvas(bitmap)

                // Lays out and draws the issue frame into the bitmap, then requests a fresh layout
                // and redraw so the on-screen view is restored.
                container.layout(0, 0, container.width, container.height)
                container.draw(c)

                out = FileOutputStream(f)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)

                container.requestLayout()
                container.invalidate()
            } catch (e: FileNotFoundException) {
                shareIntent.type = "plain/text"
            } catch (ignored: IllegalArgumentException) {
                return
            } catch (ignored: OutOfMemoryError) {
                return
            } finally {
                try {
                    out?.flush()
                    out?.close()
                } catch (e: IOException) {
                    shareIntent.type = "plain/text"
                }
            }
        }

        val issueSize = IssueSize(mibIssue.getIssueHeight(), mibIssue.getIssueWidth())
        val scaleFactor = RenderUtils.calcScaleFactor(resources.displayMetrics, issueSize)

        var vertical: Vertical? = null
        // The vertical's XML lives under the issue path at verticals/<link>/vertical.xml and is
        // parsed for the current orientation and display scale.
        val verticalPath = mibIssue.getMIBPath() + "/verticals/" + mibIssue.verticalList[currentVertical].getLink()
        try {
            vertical = VerticalParser.parse("$verticalPath/vertical.xml", resources.configuration.orientation,
                    true, scaleFactor, mibIssue.getMIBPath(), mibIssue.getIssueGUID())
        } catch (e: SAXException) {
        }

        if (vertical != null) {
            // A custom sharing file is sent together with the screenshot, if one exists, as a
            // multi-item share.
            if (!vertical.verticalCustomSharingURL.isNullOrEmpty()) {
                val filePath = vertical.verticalCustomSharingURL
                val file = File(filePath)
                mFiles = arrayListOf()
                mFiles!!.add(file)

                if (f.exists()) {
                    mFiles!!.add(f)
                }

                mUris = ArrayList()

                for (currentFile in mFiles!!) {
                    mUris!!.add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(this,
                                packageName + ".provider", currentFile)
                    } else {
                        Uri.fromFile(currentFile)
                    })
                }

                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                metaData.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)

            } else if (f.exists()) {
                mUris = arrayListOf(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(this,
                                    packageName + ".provider", f)
                        } else {
                            Uri.fromFile(f)
                        }
                )
                metaData.putParcelable(Intent.EXTRA_STREAM, mUris!![0])
            }
        }

        val verticalName = mibIssue.verticalList[currentVertical].getName()
        val brand = mibIssue.getBrand()
        val date = mibIssue.releasedAt
        // The subject reads "<vertical> from <brand>", with ", <date>" appended only when
        // releasedAt is non-null, e.g. "Intro from Weekly" when no date is set.
        metaData.putString(Intent.EXTRA_SUBJECT,
                "$verticalName from $brand${date?.let { ", $it" } ?: ""}")

        if (vertical != null) {
            // Uses the vertical's own sharing URL when present and falls back to a fixed URL
            // otherwise.
            if (vertical.sharingURL != null && vertical.sharingURL.toString().isNotEmpty()) {
                metaData.putString(Intent.EXTRA_TEXT, vertical.sharingURL.toString())
            } else {
                metaData.putString(Intent.EXTRA_TEXT, "http://sharing.example")
            }
        }

        // Replacing rather than merging extras drops any stream or text left over from a
        // previously shared vertical.
        shareIntent.replaceExtras(metaData)
    }

    private fun deleteVerticalScreenshots() {
        // Deletes every file directly in the external cache directory; a missing or unavailable
        // directory is skipped.
        val dir = externalCacheDir
        if (dir != null && dir.exists()) {
            for (f in dir.listFiles()) {
                f.delete()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mib_reader_menu, menu)

        shareMenuItem = menu.findItem(R.id.shareActionItem)
        // The provider is null when the menu item has no ShareActionProvider, in which case no
        // share intent or listener is attached.
        shareActionProvider = MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider?
        updateShareIntent()

        if (shareActionProvider != null) {
            shareActionProvider!!.setShareIntent(shareIntent)
            shareActionProvider!!.setOnShareTargetSelectedListener(this)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val mibContentFragment = supportFragmentManager.findFragmentByTag(MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment?
        val mibIssue: MIBIssue? = mibContentFragment?.mibIssue
        // Without any content fragment, mibIssue is null and every flag below is false, so all
        // four items are hidden.
        if (mibContentFragment != null && mibIssue == null) {
            // The content fragment has no issue, so the menu items are left unchanged.
            return super.onPrepareOptionsMenu(menu)
        }

        val hasToc = mibIssue?.hasTOC() ?: false
        val hasPlaylist = mibIssue?.hasPlaylistMedia() ?: false
        val hasBookmarks = mibIssue?.isBookmarksEnabled ?: false
        val hasSearch = mibIssue?.isSearchEnable() ?: false

        val tocItem = menu.findItem(R.id.tocActionItem)
        tocItem?.let {
            it.isVisible = hasToc
        }

        val playlistItem = menu.findItem(R.id.playlistActionItem)
        playlistItem?.let {
            it.isVisible = hasPlaylist
        }

        val bookmarksItem = menu.findItem(R.id.bookmarksActionItem)
        bookmarksItem?.let {
            it.isVisible = hasBookmarks
        }

        val searchItem = menu.findItem(R.id.searchActionItem)
        searchItem?.let {
            it.isVisible = hasSearch
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /*
     * Favorites service
     */

    private val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesServiceMessenger = Messenger(service)
            isFavoritesServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            favoritesServiceMessenger = null
            isFavoritesServiceBound = false
        }
    }

    override fun onFavoriteAdded(issueID: String, verticalID: String, verticalName: String, verticalNum: Int,
                                 type: Int, issueContentType: String, isLocal: Boolean, readMibBackwards: Boolean) {
        // The message carries issue and vertical IDs, name, number, type and locality; a
        // RemoteException from a dead service is swallowed.
        val message = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        data.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        data.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        data.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        data.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        message.data = data
        try {
            favoritesServiceMessenger?.send(message)
        } catch (e: RemoteException) {
        }

        // Analytics is posted only for favorites whose type equals 2, and is posted even if the
        // message was not delivered.
        if (type == 2) {
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID
            EventBus.getDefault().post(event)
        }
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        val message = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        message.data = data
        try {
            favoritesServiceMessenger?.send(message)
        } catch (e: RemoteException) {
        }

    }

    /**
     * Reads the service's static instance rather than the binding, so this answers false whenever
     * that instance is null.
     */
    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        return FavoritesService.service?.isVerticalFavorite(issueID, verticalID) ?: false
    }

    override fun isIssueFavorite(issueID: String): Boolean {
        return FavoritesService.service?.isIssueFavorite(issueID) ?: false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only getIntent is updated; MIB_PATH is read in onCreate alone, so a new intent does not
        // reload the content here.
        setIntent(intent)
    }

    /**
     * Only the "on" action (any case) is handled: it opens the scrubber drawer, the action bar and
     * the start navigation drawer, each only if not already open; other actions do nothing.
     */
    fun onEvent(scrubberEvent: ScrubberEvent) {
        val actionBar = supportActionBar

        val drawer = findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer?
        if (scrubberEvent.mAction.equals("on", ignoreCase = true)) {
            drawer?.let {
                if (!it.isOpened) {
                    it.animateOpen()
                }
            }

            actionBar?.let {
                if (!it.isShowing) {
                    it.show()
                }
            }

            if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
            }
        }
    }

    fun onEvent(event: InternalLinkEvent) {
        val destination = event.mDestination
        // Splits the destination on "/" and drops trailing empty parts, e.g. "toc/toggle/" becomes
        // ["toc", "toggle"]; destinations with fewer than two parts match no branch.
        val components = destination.split("/".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
        if (components.size > 1 && components[0].equals("scrubber", ignoreCase = true)) {
            val scrubberEvent = ScrubberEvent()
            scrubberEvent.mAction = components[1]
            onEvent(scrubberEvent)
        } else if (components.size > 1 && components[0].equals("share", ignoreCase = true)) {
            if (components[1].equals("open", ignoreCase = true)) {
                // The share link regenerates the intent for the current vertical and opens the
                // system chooser directly, bypassing the menu provider.
                updateShareIntent()
                startActivity(Intent.createChooser(shareIntent,
                        resources.getString(R.string.shareactionprovider_share_with_application)))
            }
        } else if (components.size > 1 && components[0].equals("toc", ignoreCase = true)) {
            val fm = supportFragmentManager
            val existingTocDialog = fm.findFragmentByTag(TOC_TAG)
            // "open" always opens; "toggle" opens only when no TOC dialog is present; "close", a
            // toggle with an existing dialog, and any other word remove the dialog if it exists.
            val openToc = components[1].equals("open", ignoreCase = true) ||
                    !components[1].equals("close", ignoreCase = true) &&
                            components[1].equals("toggle", ignoreCase = true) && existingTocDialog == null
            if (openToc) {
                val currentFragment = supportFragmentManager.findFragmentByTag(
                        MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
                val mibIssue = currentFragment.mibIssue
                if (mibIssue?.getTOC() != null) {
                    val dialog = TableOfContentFragment.newInstance(mibIssue)
                    dialog.show(supportFragmentManager, TOC_TAG)
                }
            } else {
                if (existingTocDialog != null) {
                    fm.beginTransaction().remove(existingTocDialog).commitAllowingStateLoss()
                }
            }
        } else if (components.size > 1 && components[0].equals("bookmarks", ignoreCase = true)) {
            val fm = supportFragmentManager
            val existingFavoritesDialog = fm.findFragmentByTag(BOOKMARKS_TAG)
            // Follows the same open, toggle and close rule as the TOC link, and opens bookmarks in
            // fullscreen or dialog form by the resource flag.
            val openBookmarks = components[1].equals("open", ignoreCase = true) ||
                    !components[1].equals("close", ignoreCase = true) &&
                            components[1].equals("toggle", ignoreCase = true) && existingFavoritesDialog == null
            if (openBookmarks) {
                val favoritesDialog = FavoritesDialog.newInstance()
                if (bookmarksFullscreen) {
                    fm.beginTransaction().add(favoritesDialog, BOOKMARKS_TAG).addToBackStack(null).commit()
                } else {
                    favoritesDialog.show(supportFragmentManager, BOOKMARKS_TAG)
                }
            } else {
                if (existingFavoritesDialog != null) {
                    fm.beginTransaction().remove(existingFavoritesDialog).commitAllowingStateLoss()
                }
            }
        } else if (components.size > 1 && components[0].equals("search", ignoreCase = true)) {
            // Only "open" is acted on for search; there is no close or toggle handling.
            if (components[1].equals("open", ignoreCase = true)) {
                val currentFragment = supportFragmentManager.findFragmentByTag(
                        MIB_CONTENT_FRAGMENT_TAG) as MibContentFragment
                val dialog = SearchTextFragment.newInstance(currentFragment.mibIssue, false)
                dialog.show(supportFragmentManager, SEARCH_TAG)
            }
        }
    }
}
