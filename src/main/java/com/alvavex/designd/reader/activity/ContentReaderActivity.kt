/*
 * Opens reader content chosen by the content-type extra: a PDF fragment, an HTML zip fragment, or
 * a grid of pages described by grid.json in the content directory. For grid content,
 * loadGridContent parses the JSON into appContent with a Gson that has custom deserializers, then
 * startPage looks up each page's info and either adds a fragment to the back stack or hands a PDF
 * page to an external viewer. The navigator overrides answer link, tag and page lookups from that
 * same appContent map and from per-page directories under the grid path. Favorites are added or
 * removed by messages to a FavoritesService bound between onStart and onStop, while favorite
 * queries read FavoritesService.service directly. EventBus handlers, registered in onCreate and
 * unregistered in onDestroy, react to links, long presses and vertical selection; vertical
 * selection rebuilds the shared share intent from a screenshot of the current PDF vertical.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.FileProvider
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ShareActionProvider
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.designd.favorites.dialog.FavoritesDialog
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.InternalLinkEvent
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.nostra13.universalimageloader.core.ImageLoader
import com.pkmmte.pkrss.Article

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Date

import org.apache.commons.io.IOUtils

class ContentReaderActivity : AppCompatActivity(), ShareActionProvider.OnShareTargetSelectedListener,
    ExternalLinkHandler, SemblePageNavigator, FavoriteCallbacks {

    companion object {
        /**
         * Set to the activity in onCreate and cleared only in finish, so after a configuration
         * change it points at the newly created instance.
         */
        var instance: ContentReaderActivity? = null
        private const val TAG = "ContentReaderActivity"
        const val FILE_PATH = "file_path"
        const val FILE_NAME = "file_name"
        const val FILE_PAGE_POS = "file_page_pos"
        const val CONTENT_TYPE = "content-type"
        const val PDF_CONTENT_FRAGMENT_TAG = "pdf-content-fragment"
        const val HTML_CONTENT_FRAGMENT_TAG = "html-content-fragment"
        const val GRID_CONTENT_FRAGMENT_TAG = "Grid"
        /**
         * Reset to zero by removeGridFragment; no other member of this class reads or changes it.
         */
        var gridFragCount: Int = 0
        private const val GRID_CONTENT_PATH = "grid_content_path"
        private const val GRID_CONTENT_PAGE_ID = "grid_content_page_id"
        private const val PROVIDER_PACKAGE = "fileprovider"
        protected const val BOOKMARKS_TAG = "bookmarks"
    }

    // Shared intent used by the share action; its extras are replaced for each shared page
    protected val shareIntent: Intent? by lazy {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "image/*"
        intent
    }
    var contentPath: String? = null
    var contentName: String? = null
    /**
     * Always assigned from getIntExtra with a default of 0, so the non-null assertion in the PDF
     * branch of onCreate cannot fail.
     */
    var pagePosition: Int? = 0
    var contentType: String? = null

    /**
     * Id of the page most recently passed to startPage; saved in onSaveInstanceState so that,
     * after recreation, loadGridContent reopens this page instead of the grid's start page.
     */
    var gridContentPageId: String? = null
    var gridContentPath: String? = null
    /**
     * Stays -1 until a VerticalSelectedEvent arrives; it is used as the thumbnail file name and
     * the screenshot index when the share intent is built.
     */
    private var currentVertical = -1
    /**
     * Replaced with a fresh list on each call to pdfContentShareIntent, so each shared set holds
     * at most one image.
     */
    private var mUris: ArrayList<Uri>? = null
    protected var shareMenuItem: MenuItem? = null
    protected var shareActionProvider: ShareActionProvider? = null

    private var appContent: AppContent? = null
    /**
     * Used to parse both grid.json and every page.json; the registered adapters handle the
     * polymorphic Block, Date, Rect and Tags fields of those models.
     */
    private val mGson: Gson = GsonBuilder()
        .registerTypeAdapter(Block::class.java, BlockDeserializer())
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .registerTypeAdapter(Rect::class.java, RectDeserializer())
        .registerTypeAdapter(Tags::class.java, TagsDeserializer())
        .create()

    /**
     * Fragment built by the latest startPage call; set to null for PDF pages so that no fragment
     * transaction follows.
     */
    internal var gridContentFragment: Fragment? = null

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the favorite methods
     * skip sending while it is null.
     */
    private var favoritesServiceMessenger: Messenger? = null
    private var isFavoritesServiceBound: Boolean = false

    /**
     * Read from a boolean resource on each access; onOptionsItemSelected uses it to add the
     * favorites dialog as a back-stacked fragment or to show it as a normal dialog.
     */
    private val bookmarksFullscreen: Boolean
        get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

    /**
     * Assigned in onCreate before the delayed grid load is posted, which matters because startPage
     * reads it.
     */
    private lateinit var gridSharedPreferences: SharedPreferences

    /**
     * Created on the main thread with the activity, so the delayed grid load also runs on the main
     * thread; onDestroy removes its pending callbacks.
     */
    private val gridLoadHandler = Handler()

    private val favoritesConnection = object : ServiceConnection{
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesServiceMessenger = Messenger(service)
            isFavoritesServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            favoritesServiceMessenger = null
            isFavoritesServiceBound = false
        }
    }

    /**
     * Binds on every start; BIND_AUTO_CREATE creates the service if it is not already running, and
     * the connection callbacks then fill in the messenger.
     */
    override fun onStart() {
        super.onStart()
        val intent = Intent(applicationContext, FavoritesService::class.java)
        bindService(intent, favoritesConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // Unbinds only once onServiceConnected has set the flag.
        if(isFavoritesServiceBound){
            unbindService(favoritesConnection)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mib_reader)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val bar = supportActionBar
        // The action bar starts hidden; toggleActionBar shows it again on a long press.
        bar?.hide()
        val context = this@ContentReaderActivity
        RenderUtils.initRenderer(context)
        val intent = intent
        contentPath = intent.getStringExtra(FILE_PATH)
        contentName = intent.getStringExtra(FILE_NAME)
        pagePosition = intent.getIntExtra(FILE_PAGE_POS, 0)
        contentType = intent.getStringExtra(CONTENT_TYPE)

        instance = this
        ReviewerPreferences.getInstance(context)

        // On Jelly Bean and later, the layout flags let content draw behind the system bars; the
        // window fullscreen flag below hides the status bar on all versions.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // EventBus finds the onEvent and onEventMainThread methods of this class by their names;
        // the MainThread variants are delivered on the UI thread, which they need because they run
        // fragment transactions.
        EventBus.getDefault().register(this@ContentReaderActivity)
        gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)

        // Content types other than pdf, html and grid add no content at all.
        if (contentType == "pdf") {


            // Clears any back stack entry named with this tag, along with the entries above it,
            // before the fragment is added.
            supportFragmentManager.popBackStack(
                PDF_CONTENT_FRAGMENT_TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores the existing one, and adding again would create a duplicate.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(
                    R.id.content, ShowPdfContentFragment.newInstance(
                        contentPath, contentName,
                        pagePosition!!
                    ),
                    PDF_CONTENT_FRAGMENT_TAG
                )
                .commit()
        } else if (contentType == "html") {


            supportFragmentManager.popBackStack(
                HTML_CONTENT_FRAGMENT_TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            // contentPath is asserted non-null here, so an html launch without the file path extra
            // throws.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(
                    R.id.content, ZipReaderFragment.newInstance(contentPath!!),
                    HTML_CONTENT_FRAGMENT_TAG
                )
                .commit()
        } else if (contentType == "grid") {
            // After recreation, the saved path and page id take precedence over the launch extras,
            // so the reader returns to the page that was last open.
            if (savedInstanceState != null) {

                gridContentPath = savedInstanceState.getString(ContentReaderActivity.GRID_CONTENT_PATH)
                gridContentPageId = savedInstanceState.getString(ContentReaderActivity.GRID_CONTENT_PAGE_ID)
            } else {

                gridContentPath = contentPath
                gridContentPageId = null
            }
            val handler = gridLoadHandler
            // Loads one second later on the main thread; onDestroy cancels the load if the
            // activity is destroyed first.
            handler.postDelayed({ loadGridContent(gridContentPath) }, 1000)

        }
    }

    override fun onFavoriteAdded(
        issueID: String, verticalID: String, verticalName: String,
        verticalNum: Int, type: Int, issueContentType: String,
        isLocal: Boolean, readMibBackwards: Boolean
    ) {
        // Packs the favorite fields into a bundle and sends them to the bound service;
        // readMibBackwards is not included in the bundle.
        val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)

        val b = Bundle()
        b.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        b.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        b.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        b.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        b.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        b.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        b.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        msg.data = b

        //		Safe to send message regardless since messenger is null if service is not bound
        try {
            if (favoritesServiceMessenger != null) {
                favoritesServiceMessenger?.send(msg)
            }


        } catch (e: RemoteException) {

        }


        // type 2 is a vertical bookmark
        if (type == 2) {
            // The analytics event is posted whether or not the message reached the service.
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID
            EventBus.getDefault().post(event)
        }
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        // Only the issue and vertical ids are sent, which is all the service needs to find the
        // entry to remove.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)

        val b = Bundle()
        b.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        b.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = b

        try {
            if (favoritesServiceMessenger != null) {
                favoritesServiceMessenger?.send(msg)
            }


        } catch (e: RemoteException) {

        }
    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        // Reads the service's static reference rather than messaging it, and answers false when
        // there is no service instance.
        val favoritesService = FavoritesService.service
        return favoritesService?.isVerticalFavorite(issueID, verticalID) ?: false
    }

    override fun isIssueFavorite(issueID: String): Boolean {
        val favoritesService = FavoritesService.service
        return favoritesService?.isIssueFavorite(issueID) ?: false
    }

    fun shouldHideChrome(): Boolean {
        // Returns true only when a fragment with this tag exists, holds an issue, and that issue's
        // navigation type is LinksNoChrome; each missing piece yields false.
        val frag = supportFragmentManager.findFragmentByTag(
                "mib-content-fragment"
        ) as MibContentFragment? ?: return false
        val issue = frag.mibIssue ?: return false
        val type = issue.navigationType
        return type === MIBIssue.NavigationType.LinksNoChrome
    }

    fun onEvent(event: LongPressEvent) {
        // When chrome is hidden, only PDF image long presses still toggle the action bar; every
        // other long press is ignored.
        if (!event.isPdfImageLongPress && shouldHideChrome()) {
            return
        }
        toggleActionBar()
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister( this@ContentReaderActivity)
        gridLoadHandler.removeCallbacksAndMessages(null)
        // Vertical positions and the singletons are cleared only on a real exit, so a rotation
        // keeps reading positions and shared state.
        if (!isChangingConfigurations) {
            ReviewerPreferences.verticalPositions.clear()
            ReviewerPreferences.getVerticalPositions().clear()
            ReviewerPreferences
                .removeVerticalPositions()
            AlvaVexSingletonManager.getInstance().clearAll()
        }
    }

    override fun finish() {
        super.finish()
        instance = null
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Both values are null for non-grid content, and the restore branch in onCreate reads them
        // only for grid.
        outState?.putString(GRID_CONTENT_PATH, gridContentPath)
        outState?.putString(GRID_CONTENT_PAGE_ID, gridContentPageId)

        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {

        // An open start drawer takes the first back press, which only closes it.
        if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(Gravity.START)) {
            (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(Gravity.START)
            return
        }

        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        // Walks the back stack from the top down; for example, with 3 entries it checks indices 2,
        // 1 and 0. For each entry named with the grid_content string, it removes the fragment
        // tagged Grid and pops once before the normal back handling runs.
        var i = count
        while (i > 0) {

            val entry = fm.getBackStackEntryAt(i - 1)

            if (entry.name == resources.getString(R.string.grid_content)) {
                val fragment = fm
                    .findFragmentByTag(ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment?
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit()
                    fm.popBackStack()

                }
            }
            i--
        }
        super.onBackPressed()
    }

    fun toggleActionBar() {
        val drawer = findViewById(R.id.scrubber_drawer) as ScrubberDrawer?

        if (drawer != null) {
            // Opens the drawer and shows the bar if either one is hidden or closed, and closes
            // both only when both are showing.
            if (!supportActionBar!!.isShowing || !drawer.isOpened) {
               drawer.animateOpen()
                supportActionBar?.show()

                // make sure we have the correct selected spot
               val pager = findViewById(R.id.pager) as ViewPager?
                if (pager != null) {
                    (findViewById(R.id
                        .scrubber) as ScrubberView?)?.setSelection(pager.currentItem)
                }
            } else {
                drawer.animateClose()
                supportActionBar?.hide()
            }
        } else {
            // Without a scrubber drawer, only the action bar is toggled; the assertion throws if
            // no support action bar was set.
            if (supportActionBar!!.isShowing) {
                supportActionBar?.hide()
            } else {
                supportActionBar?.show()
            }
        }
    }


    fun onEventMainThread(event: LinkEvent) {
        // Both cases map the link id through the source page's link map; an event with any other
        // type, or with an unresolved link, does nothing.
        when (event.type) {
            // link to an article page
            -1 -> {
                val targetId = event.targetId
                val linkSourceId = event.sourcePageId
                var pageId: String? = null
                if (targetId != null && linkSourceId != null) {
                    pageId = getPageId(targetId, linkSourceId)
                }
                if (pageId != null) {
                    // Passing the article makes startPage build an ArticleGridPageFragment,
                    // whatever the page's type.
                    startPage(pageId, event.transition, event.article, false)
                }
            }
            // link to a vertical page
            2 -> {
                val targetId = event.targetId
                val linkSourceId = event.sourcePageId
                var pageId: String? = null
                if (targetId != null && linkSourceId != null) {
                    pageId = getPageId(targetId, linkSourceId)
                }
                if (pageId != null) {
                    startPage(pageId, event.transition, null, false)
                }
            }
        }
    }

    fun onEventMainThread(event: InternalLinkEvent) {
        // Opens the first page in the grid map whose tags contain the event's tag, and only logs
        // when no page matches.
        val id = getFirstPageWithTag(event.pageTag)
        if (id == null) {
            LogUtils.d(TAG, "Unable to find page with tag: " + event.pageTag)
        } else {
            startPage(id, event.transition, null, false)
        }
    }
    private fun loadGridContent(path: String?) {
        var reader: FileReader? = null
        gridContentPath = path
        // A missing grid.json makes the load return quietly, leaving appContent unset.
        val gridFile = File(path, "grid.json")
        if (!gridFile.exists()) {

            return
        }
        // Clears the same preferences file as gridSharedPreferences, so the startPage call below
        // records FirstpageContentDirectory anew for this grid.
        val sharedPreferences = getSharedPreferences("FontDirectory",  Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.commit()

        try {
            reader = FileReader(gridFile)
            appContent = mGson.fromJson(reader, AppContent::class.java)
            // A saved page id from recreation wins; otherwise the appInfo start page is used, and
            // the assertion throws if grid.json names none.
            if (gridContentPageId != null) {
                startPage(gridContentPageId!!, 0, null, true)
            } else {
                val startPageId = appContent!!.appInfo?.startPage
                startPage(startPageId!!, 0, null, true)

            }
        } catch (e: FileNotFoundException) {
            LogUtils.e(TAG, "Unable to load content ", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
    }

    override fun getGridContentDirectory(): File {
        // Throws if called before a grid path has been set, because the File constructor rejects a
        // null path.
        return File(gridContentPath)
    }
    /**
     * Resolves a link id through the source page's links map; for example, links {"a": "p7"} with
     * linkId "a" give "p7". The result is null when the page, its links or the key are missing.
     */
    override fun getPageId(linkId: String, sourcePageId: String): String? {
        val pageInfo = getPageInfo(sourcePageId)
        if (pageInfo == null) {

            return null
        } else {
            val links = pageInfo.links
            if (links == null) {

                return null
            }
            return links[linkId]
        }
    }
    override fun isPageAvailable(pageId: String): Boolean {
        // A page counts as available only when its page.json exists in the page's own directory.
        return File(getPageContentDirectory(pageId), "page.json").exists()
    }
    override fun hasBackLink(pageId: String): Boolean {
        val info = getPageInfo(pageId)
        // PDF pages always report a back link without reading any file; other pages parse
        // page.json, and a missing file gives false.
        return if (info != null && info.pageType == "PDFPage") {
            true
        } else {
            val page = getPage(pageId)
            page != null && page.hasBackLink()
        }
    }
    override fun getFirstPageWithTag(tag: String): String? {
        if (TextUtils.isEmpty(tag)) {
            return null
        }
        // The first match follows the grid map's iteration order; this throws if called before
        // loadGridContent has parsed the grid.
        for ((key, value) in appContent!!.grid!!) {
            val tags = value.tags

            if (tags != null && tags.contains(tag)) {
                return key
            }
        }
        return null
    }
    override fun getPageInfo(pageId: String): PageInfo? {
        // Asserts that appContent is loaded, so page lookups before the grid load throw rather
        // than return null.
        val infoMap = appContent!!.grid
        if (infoMap == null) {
            return null
        } else {
            return infoMap[pageId]
        }
    }
    override fun getPageContentDirectory(pageId: String): File {
        // Each page has its own directory, named by its id, directly under the grid content
        // directory.
        return File(getGridContentDirectory(), pageId)
    }
    override fun getPage(pageId: String): Page? {
        var reader: FileReader? = null
        try {
            // page.json is parsed again on each call and is not cached; a missing file is logged
            // and gives null.
            reader = FileReader(File(getPageContentDirectory(pageId), "page.json"))
            return mGson.fromJson<Page>(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(TAG, "getPage: Unable to find page.json", e)
            return null
        } finally {
            IOUtils.closeQuietly(reader)
        }
    }
    /**
     * Returns false only when the page id is not in the grid map; a PDF page returns true even
     * when no viewer can open it.
     */
    private fun startPage(pageId: String, transition: Int, article: Article?, isStartPage: Boolean): Boolean {
        gridContentPageId = pageId

        var content: File? = null
        content = getPageContentDirectory(pageId)
        // Records the directory of the first page started after the preferences were cleared, and
        // keeps it for later pages.
        if (gridSharedPreferences.getString("FirstpageContentDirectory", null) == null) {
            val editor = gridSharedPreferences.edit()
            editor.putString("FirstpageContentDirectory", content!!.toString())
            editor.commit()
        }



        val pageInfo = getPageInfo(pageId)
        if (pageInfo == null) {
            LogUtils.w(TAG, "startPage: Unable to get page info")
            return false
        }
        val type = pageInfo.pageType

        // An article takes precedence over the page type; after it, GeckoPage pages get a
        // GridPageFragment and PDFPage pages open in an external viewer.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(
                    pageId, content!!.toString(), transition, article
            )
        } else if (type == "GeckoPage") {
            gridContentFragment = GridPageFragment.newInstance(
                    pageId, content!!.toString(), transition )
        } else if (type == "PDFPage") {
            gridContentFragment = null

            val file = File(content, pageInfo.pdfFileName!!)
            val path = packageName + "." + "fileprovider" + file.path
            val fileUri = Uri.parse("content://$path")
            val i = Intent(Intent.ACTION_VIEW)
            i.setDataAndType(fileUri, "application/pdf")
            i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NO_HISTORY
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The viewer is launched only if some activity resolves the intent; otherwise nothing
            // is shown.
            if (i.resolveActivity(packageManager) != null) {
                this.startActivity(i)
            }
        }
        if (gridContentFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            // A transition of 0 means no custom animation. Any other value also stores the style
            // array in the singleton, so removeGridFragment can use entries 2 and 3 for the
            // backward animation.
            if (transition != 0) {
                val transitionType = PageTransition.getTransitionStyle(transition)
                transaction.setCustomAnimations(transitionType[0], transitionType[1])
                GridAppContentSingleton.getInstance().setTransitionType(
                        PageTransition.getTransitionStyle(transition)
                )
            }
            // For the start page, grid entries already on the back stack are popped up to and
            // including the one named Grid, so the new start page sits at the base of the grid
            // stack.
            if (isStartPage) {
                val count = fm.backStackEntryCount
                var i = count
                while (i > 0) {

                    val entry = fm.getBackStackEntryAt(i - 1)

                    if (entry.name == resources.getString(R.string.grid_content)) {

                        fm.popBackStack(
                                ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                    }
                    i--
                }
            }
            transaction.add(
                    R.id.content, gridContentFragment!!,
                    ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG
            )
            // Every grid page is back-stacked under Grid, which is the name the start-page pop and
            // onBackPressed look for.
            transaction.addToBackStack(ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG)
            // Allows state loss because this can run from the delayed handler after the activity
            // state has already been saved.
            transaction.commitAllowingStateLoss()
        }
        return true
    }

    fun removeGridFragment(gridFragment: GridPageFragment, backPage: Boolean) {
        // Acts only when the fragment is visible, so hidden or detached fragments keep their back
        // stack entry.
        if (gridFragment.isVisible()) {

            if (backPage) {
                // With backPage set and no stored transition, no remove transaction is committed;
                // only the back stack pop below runs.
                if (GridAppContentSingleton.getInstance().transitionType != null)
                    supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                    GridAppContentSingleton.getInstance().transitionType[2],
                                    GridAppContentSingleton.getInstance().transitionType[3]
                            )
                            .remove(gridFragment)
                            .commit()
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()

            }
            supportFragmentManager.popBackStack()
            gridFragCount = 0
        }
    }

    fun onEventMainThread(event: VerticalSelectedEvent) {
        // The share intent is rebuilt only after onCreateOptionsMenu has created the provider;
        // before that, only the position is stored.
        currentVertical = event.mPosition

        if (shareActionProvider != null) {

            pdfContentShareIntent()
            shareActionProvider?.setShareIntent(shareIntent)
        }
    }
    private fun pdfContentShareIntent() {
        // Does nothing unless the PDF fragment is present and visible, so for html and grid
        // content the share intent keeps its previous extras.
        mUris = ArrayList()

        val showPdfFragment = supportFragmentManager.findFragmentByTag(PDF_CONTENT_FRAGMENT_TAG) as? ShowPdfContentFragment

        val b = Bundle()
        if (showPdfFragment != null && showPdfFragment.isVisible()) {

            val screenShotPath = File(showPdfFragment.pdfPath + File.separator + "screenshots")
            // If the screenshots folder cannot be created, the method returns and the share intent
            // keeps its old extras.
            if (!screenShotPath.exists()) {
                if (!screenShotPath.mkdirs())
                    return
            }
            // The thumbnail is named by the vertical index; for example, pdfPath /x/doc and
            // vertical 3 give /x/doc/thumbnails/3. It is then loaded synchronously on the calling
            // thread.
            val screenShotThumbnailPath = showPdfFragment.pdfPath + "/thumbnails/" + currentVertical
            val screenshotFile = showPdfFragment
                .saveScreenShotToShare(
                    ImageLoader.getInstance()
                        .loadImageSync("file://" + screenShotThumbnailPath),
                    screenShotPath,
                    currentVertical
                )

            var imageUri: Uri
            // From Android N on, a FileProvider URI with the package name plus ".provider"
            // authority is used, because file URIs cannot be passed to other apps there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(this, this.packageName + ".provider", screenshotFile)
            } else {
                imageUri = Uri.fromFile(screenshotFile)
            }


            mUris!!.add(imageUri)
            b.putString(Intent.EXTRA_SUBJECT, showPdfFragment.pdfName)
            b.putString(Intent.EXTRA_TEXT, "http://reader.example")
            b.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            // Replaces every extra at once, so the previous page's stream does not stay attached.
            shareIntent!!.replaceExtras(b)
        }
    }

    override fun onExternalIntent(intent: Intent): Boolean {
        // Returns false for every intent, which passes handling of external links on to the
        // caller.
        return false
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.bookmarksActionItem) {
            val fm = supportFragmentManager
            val bookmarksDialog = FavoritesDialog.newInstance()
            if (bookmarksFullscreen) {
                // In fullscreen mode, the dialog is added as a back-stacked fragment, so the back
                // button removes it.
                fm.beginTransaction().add(bookmarksDialog, BOOKMARKS_TAG).addToBackStack(null)
                        .commitAllowingStateLoss()
            } else {
                bookmarksDialog.show(fm, BOOKMARKS_TAG)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mib_reader_menu, menu)

        shareMenuItem = menu!!
                .findItem(R.id.shareActionItem)
        shareActionProvider = MenuItemCompat
                .getActionProvider(shareMenuItem) as ShareActionProvider?

        pdfContentShareIntent()

        if (shareActionProvider != null) {
            shareActionProvider!!.setShareIntent(shareIntent)
            shareActionProvider!!.setOnShareTargetSelectedListener(this)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuItem = menu!!
                .findItem(R.id.bookmarksActionItem)
        if (menuItem != null) {
            // Forces the bookmarks item visible each time the menu is prepared, whatever the menu
            // resource says.
            menuItem.setVisible(true)
        }
        return super.onPrepareOptionsMenu(menu)
    }
    override fun onShareTargetSelected(
            source: ShareActionProvider, intent: Intent
    ): Boolean {


        // Returns false for every share target, and no extra work is done when one is chosen.
        return false
    }


}
