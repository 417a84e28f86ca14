package com.alvavex.svenbenny.applib

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import java.io.IOException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ShareActionProvider
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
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
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.DecompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.gcm.GcmManager
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.google.gson.GsonBuilder
import com.pkmmte.pkrss.Article
import de.greenrobot.event.EventBus
import rx.Observable
import java.io.File
import java.io.FileReader
import java.util.Date
import org.xml.sax.SAXException

/**
 * Base activity of the app: navigation drawer, toolbar, pull-to-refresh, the reader fragments,
 * grid navigation, favorites and the push/analytics helpers.
 */
open class AlvaVexActivity : AppCompatActivity(), FavoriteCallbacks, SemblePageNavigator, SwipeRefreshLayout.OnRefreshListener {

    @get:JvmName("drawerLayout")
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mDrawerList: ListView
    lateinit var pullToRefreshView: SwipeRefreshLayout
    var mDrawerListAdapter: DrawerListAdapter? = null
    var mDrawerToggle: ActionBarDrawerToggle? = null
    var mToolbar: Toolbar? = null
    @JvmField
    var mActionBarDrawable = ColorDrawable()
    var mHeaderView: View? = null
    var mShareMenuItem: MenuItem? = null
    var mFavoritesService: Messenger? = null
    var mMIBDecompressor: MIBDecompressor? = null
    @JvmField
    var isArchiveFragment = false
    var isDisableBackButton = false
    var demoMIBPath: String? = null
    open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    open var isFulfillmentServiceBound = false
    var mAdColonyEnabled = false
    var mAdMarvelEnabled = false
    var audioPlaylistPlayer: PlaylistPlayer? = null

    private var mServicesBound = false
    private var mDecompressDialog: DecompressDialogFragment? = null
    private var mCompressDialog: CompressDialogFragment? = null
    private var mGridContentPath: String? = null
    private var mConnectivityReceiver: BroadcastReceiver? = null
    private var mPendingLoadEvent: LoadNewMIBEvent? = null
    private val mGson = GsonBuilder()
            .registerTypeAdapter(Block::class.java, BlockDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeAdapter())
            .registerTypeAdapter(Rect::class.java, RectDeserializer())
            .registerTypeAdapter(Tags::class.java, TagsDeserializer())
            .create()

    private val mFulfillmentConnection = AlvaVexActivityMFulfillmentServiceConnectionClosure(this)

    private val mFavoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
        }
    }

    val mNavigationDrawerClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
        val item = parent.getItemAtPosition(position)
        if (item is Triple<*, *, *>) {
            switchVisibleFragment(item.second as String, item.third as Int) // a live window's row carries that window's index
        }
        mDrawerLayout.closeDrawer(Gravity.START)
    }

    @get:JvmName("userConsent")
    val userConsentForDataCollection: Observable<Boolean>
        get() = Observable.just(getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE).getBoolean(CONSENT_KEY, true))

    fun getUserConsentForDataCollection(): Observable<Boolean> = userConsentForDataCollection

    fun getMDrawerLayout(): DrawerLayout = mDrawerLayout

    fun getMActionBarDrawable(): ColorDrawable = mActionBarDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = applicationContext
        setContentView(R.layout.alvavex_activity)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerList = findViewById(R.id.left_drawer)
        pullToRefreshView = findViewById(R.id.pull_to_refresh)
        pullToRefreshView.setOnRefreshListener(this)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
        supportActionBar?.setBackgroundDrawable(mActionBarDrawable)

        val res = resources
        CONTENT_TAG = res.getString(R.string.nowreading_title)
        isFcmPushEnabled = res.getBoolean(R.bool.brand_firebase_push_enabled)
        sPushEnabled = res.getBoolean(R.bool.brand_push_enabled)
        mAdColonyEnabled = res.getBoolean(R.bool.adcolony_enabled)
        mAdMarvelEnabled = res.getBoolean(R.bool.admarvel_enabled)
        mMIBDecompressor = MIBDecompressor(this)
        RenderUtils.initRenderer(this)
        val retainFragment = RetainFragment.findOrCreateRetainFragment<PlaylistPlayer>(supportFragmentManager, PLAYLIST_PLAYER_TAG)
        audioPlaylistPlayer = retainFragment.retainObject
                ?: PlaylistPlayer(applicationContext, AlvavexMediaPlayer.NO_ID).also { retainFragment.retainObject = it }

        val pushManager: android.app.Application.ActivityLifecycleCallbacks? = when {
            isFcmPushEnabled -> FcmManager.instance
            sPushEnabled -> GcmManager.instance
            else -> null
        }
        if (pushManager != null) {
            application.unregisterActivityLifecycleCallbacks(pushManager)
            application.registerActivityLifecycleCallbacks(pushManager)
        }

        if (savedInstanceState == null) {
            AppRater.getInstance(this).incrementAppLaunchCount()
        }
        EventBus.getDefault().register(this)
    }

    override fun onStart() {
        super.onStart()
        sActive = true
        mServicesBound = bindService(Intent(this, FulfillmentService::class.java), mFulfillmentConnection, Context.BIND_AUTO_CREATE) and
                bindService(Intent(this, FavoritesService::class.java), mFavoritesConnection, Context.BIND_AUTO_CREATE)
        AnalyticsDataPushService.enqueueWork(this, Intent(this, AnalyticsDataPushService::class.java))
    }

    override fun onStop() {
        super.onStop()
        sActive = false
        if (mServicesBound) {
            unbindService(mFulfillmentConnection)
            unbindService(mFavoritesConnection)
            mServicesBound = false
        }
        mFavoritesService = null
        mFulfillmentBinder = null
        isFulfillmentServiceBound = false
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        mConnectivityReceiver?.let { unregisterReceiver(it) }
        mConnectivityReceiver = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mib_reader_menu, menu)
        mShareMenuItem = menu.findItem(R.id.shareActionItem)
        return true
    }

    private fun currentIssue() =
            (supportFragmentManager.findFragmentByTag(getString(R.string.nowreading_title)) as? ContentFragment)?.takeIf { it.isVisible }?.mibIssue

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val issue = currentIssue()
        menu.findItem(R.id.tocActionItem)?.isVisible = issue?.hasTOC() ?: false
        menu.findItem(R.id.playlistActionItem)?.isVisible = issue?.hasPlaylistMedia() ?: false
        menu.findItem(R.id.bookmarksActionItem)?.isVisible = issue?.isBookmarksEnabled ?: false
        menu.findItem(R.id.searchActionItem)?.isVisible = issue?.isSearchEnable() ?: false
        menu.findItem(R.id.shareActionItem)?.isVisible = issue != null && mFulfillmentBinder?.service?.mAppConfig?.isSharingEnabled == true
        (menu.findItem(R.id.shareActionItem)?.actionProvider as? ShareActionProvider)?.setShareIntent(issue?.let { shareIntent(it) })
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fm = supportFragmentManager
        when (item.itemId) {
            R.id.bookmarksActionItem -> FavoritesDialog.newInstance().show(fm, BOOKMARKS_TAG)
            R.id.tocActionItem -> currentIssue()?.let { TableOfContentFragment.newInstance(it).show(fm, TOC_TAG) }
            R.id.searchActionItem -> currentIssue()?.let { SearchTextFragment.newInstance(it, false).show(fm, SEARCH_TAG) }
            R.id.playlistActionItem -> {
                val fragment = PlaylistFragment.newInstance()
                audioPlaylistPlayer?.let { fragment.setPlayer(it) }
                fm.beginTransaction().add(R.id.content, fragment, PLAYLIST_TAG).addToBackStack(PLAYLIST_TAG).commit()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun onEventMainThread(event: AudioPlaylistEvent) {
        audioPlaylistPlayer?.handleEvent(event)
    }

    override fun onRefresh() {
        pullToRefreshView.isRefreshing = false
    }

    fun enablePullTORefresh(enable: Boolean) {
        pullToRefreshView.isEnabled = enable
    }

    fun setRefreshing(refreshing: Boolean) {
        pullToRefreshView.isRefreshing = refreshing
    }

    fun disableLayoutBehaviour() {
        (pullToRefreshView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
        pullToRefreshView.requestLayout()
    }

    fun enableLayoutBehaviour() {
        (pullToRefreshView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                resources.getDimensionPixelSize(R.dimen.toolbar_height)
        pullToRefreshView.requestLayout()
    }

    fun getToolbarTitle(): TextView? = findViewById(R.id.toolbar_title)

    fun setArchiveFragment(archive: Boolean) {
        isArchiveFragment = archive
    }

    fun actionBarForRemoveIssues() {
        getToolbarTitle()?.setText(R.string.archive_title)
        enableActionBackButton(true)
    }

    fun enableActionBackButton(enable: Boolean) {
        isDisableBackButton = !enable
        supportActionBar?.setDisplayHomeAsUpEnabled(enable)
    }

    open fun fragVisibleStatus(): Boolean {
        for (tag in arrayOf(R.string.nowreading_title, R.string.non_mib_content_title, R.string.pdf_content, R.string.grid_content)) {
            val fragment = supportFragmentManager.findFragmentByTag(getString(tag))
            if (fragment != null && fragment.isVisible) {
                return true
            }
        }
        return false
    }

    open fun htmlContentPath(contentPath: String) {}

    open fun pdfContent(pdfPath: String, pdfName: String, pdfPageNo: Int) {}

    open fun switchVisibleFragment(name: String, index: Int) {
        supportFragmentManager.popBackStack(name, 0)
    }

    fun initAdColonyInterstitialAd(appId: String?, zoneId: String?) {
        // Ads load nothing here: no interstitial is ever ready.
    }

    fun initAdMarvelInterstitialAd() {
        // Ads load nothing here: no interstitial is ever ready.
    }

    /**
     * The bundled demo issue, if the app ships one in its assets: unpacked to [demoMIBPath] unless it is there already.
     */
    fun getDemoMibFromAssets(): String? {
        val name = assets.list("")?.firstOrNull { it.endsWith(".mib") } ?: return null
        demoMIBPath = File(filesDir, "demo" + File.separator + "demo").path
        val decompressor = mMIBDecompressor
        if (decompressor != null && !decompressor.isDecompressing && !File(demoMIBPath, "issue.xml").exists()) {
            copyMIBFromAssets(name)
            decompressor.extractMibToFolder(File(filesDir, name).path, demoMIBPath)
        }
        return name
    }

    /**
     * Reopens the issue that was read last, if it is still on the device.
     */
    fun loadPreviousMib(showIssuesIfNone: Boolean, showDemoIfNone: Boolean) {
        val prefs = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        val path = prefs.getString(ContentFragment.ISSUE_KEY, null)
        if (path != null && File(path, "issue.xml").exists()) {
            val event = LoadNewMIBEvent()
            event.mMIBPath = path
            event.mUrl = prefs.getString(ContentFragment.URL_KEY, null)
            event.mReadMibBackwards = prefs.getBoolean(ContentFragment.READ_MIB_BACKWARDS_KEY, false)
            onEventMainThread(event)
        } else if (showDemoIfNone && demoMIBPath != null && File(demoMIBPath, "issue.xml").exists()) {
            val event = LoadNewMIBEvent()
            event.mMIBPath = demoMIBPath
            onEventMainThread(event)
        } else if (showIssuesIfNone) {
            switchVisibleFragment(getString(R.string.issues_title), 0)
        }
    }

    private var shownVertical = -1

    fun onEventMainThread(event: VerticalSelectedEvent) {
        shownVertical = event.mPosition
        invalidateOptionsMenu()
    }

    /** What the reader's Share item shares, as designd's reader does: the page shown, by its name and brand, and its sharing URL. */
    private fun shareIntent(issue: MIBIssue): Intent? {
        val element = issue.verticalList.getOrNull(shownVertical) ?: return null
        val vertical = try {
            VerticalParser.parse(issue.getMIBPath() + "/verticals/" + element.getLink() + "/vertical.xml", resources.configuration.orientation, true,
                    RenderUtils.calcScaleFactor(resources.displayMetrics, IssueSize(issue.getIssueHeight(), issue.getIssueWidth())),
                    issue.getMIBPath(), issue.getIssueGUID())
        } catch (e: SAXException) {
            null
        }
        return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "${element.getName()} from ${issue.getBrand()}")
                .putExtra(Intent.EXTRA_TEXT, vertical?.sharingURL?.toString())
    }

    /**
     * Opens a MIB issue in the reader.
     */
    fun onEventMainThread(event: LoadNewMIBEvent) {
        val path = event.mMIBPath ?: return
        if (event.mStartVertical >= 0) {
            getSharedPreferences(ContentFragment.START_POSITION_PREFERENCE, Context.MODE_PRIVATE)
                    .edit().putInt(path, event.mStartVertical).apply()
        }
        val tag = getString(R.string.nowreading_title)
        val fm = supportFragmentManager
        if (fm.isStateSaved) {
            mPendingLoadEvent = event
            return
        }
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE) // the reader is the base that the other screens go over (switchVisibleFragment)
        fm.beginTransaction()
                .replace(R.id.content, ContentFragment.newInstance(path, event.mUrl, event.mReadMibBackwards), tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
        switchVisibleFragment(tag, 0)
    }

    override fun onPostResume() {
        super.onPostResume()
        mPendingLoadEvent?.let {
            mPendingLoadEvent = null
            onEventMainThread(it)
        }
    }

    fun onEventMainThread(event: MIBIssueAvailableEvent) {
        invalidateOptionsMenu()
    }

    fun onEventMainThread(event: ToggleMenuItemVisibilityEvent) {
        invalidateOptionsMenu()
    }

    open fun onEventMainThread(event: SwitchFragmentEvent) {
        switchVisibleFragment(event.fragment, 0)
    }

    open fun onEvent(event: InternalLinkEvent) {}

    /**
     * Shows the progress of an issue being unpacked.
     */
    open fun onEventMainThread(event: DecompressEvent?) {
        if (event == null) return
        if (event.isDone) {
            mDecompressDialog?.dismissAllowingStateLoss()
            mDecompressDialog = null
            return
        }
        if (event.isStarted && mDecompressDialog == null) {
            val dialog = DecompressDialogFragment()
            dialog.arguments = Bundle().apply { putInt(DecompressDialogFragment.MAX_KEY, event.mNumOfEntries) }
            dialog.show(supportFragmentManager, DECOMPRESS_DIALOG_TAG)
            supportFragmentManager.executePendingTransactions()
            mDecompressDialog = dialog
        }
        mDecompressDialog?.takeIf { it.dialog != null }?.setProgress(event.mProgress)
    }

    /**
     * Shows the progress of an issue being packed.
     */
    fun onEventMainThread(event: CompressEvent) {
        if (event.isDone) {
            mCompressDialog?.dismissAllowingStateLoss()
            mCompressDialog = null
            return
        }
        if (event.isStarted && mCompressDialog == null) {
            val dialog = CompressDialogFragment()
            dialog.arguments = Bundle().apply { putInt(CompressDialogFragment.MAX_KEY, event.mNumOfEntries) }
            dialog.show(supportFragmentManager, COMPRESS_DIALOG_TAG)
            supportFragmentManager.executePendingTransactions()
            mCompressDialog = dialog
        }
        mCompressDialog?.takeIf { it.dialog != null }?.setProgress(event.mProgress)
    }

    /**
     * Starts a connectivity receiver when asked to; it reports the connection once it is back.
     */
    fun onEventMainThread(event: NetworkConnectivityEvent) {
        if (!event.startBroadcastReceiver || mConnectivityReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (NetworkUtils.isConnectionAvailable(context)) {
                    unregisterReceiver(this)
                    mConnectivityReceiver = null
                    EventBus.getDefault().post(NetworkConnectivityEvent().apply { hasConnection = true })
                }
            }
        }
        mConnectivityReceiver = receiver
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun toggleScrubberActionBar() {
        val drawer = findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer?
        val actionBar = supportActionBar ?: return
        if (drawer != null) {
            if (!actionBar.isShowing || !drawer.isOpened) {
                drawer.animateOpen()
                actionBar.show()
                val pager = findViewById<View>(R.id.pager) as ViewPager?
                if (pager != null) {
                    findViewById<ScrubberView>(R.id.scrubber)?.setSelection(pager.currentItem)
                }
            } else {
                drawer.animateClose()
                actionBar.hide()
            }
        } else if (actionBar.isShowing) {
            actionBar.hide()
        } else {
            actionBar.show()
        }
    }

    /*
     * Grid (Semble) content
     */

    fun loadGridContent(tag: String, gridPath: String?, title: String) {
        val gridFile = File(gridPath, "grid.json")
        if (!gridFile.exists()) {
            return
        }
        mGridContentPath = gridPath
        getSharedPreferences(FONT_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        val appContent = FileReader(gridFile).use { mGson.fromJson(it, AppContent::class.java) }
        val singleton = GridAppContentSingleton.getInstance()
        singleton.appContent = appContent
        val startPage = appContent.appInfo?.startPage ?: return
        singleton.startPage = startPage
        startPage(startPage, 0, null, title)
    }

    fun startPage(pageId: String, transition: Int, article: Article?, title: String) {
        val pageInfo = getPageInfo(pageId) ?: return
        val content = getPageContentDirectory(pageId)
        val fontPrefs = getSharedPreferences(FONT_PREFS, Context.MODE_PRIVATE)
        if (fontPrefs.getString(FIRST_PAGE_DIRECTORY, null) == null) {
            fontPrefs.edit().putString(FIRST_PAGE_DIRECTORY, content.toString()).apply()
        }
        val fragment = when {
            article != null -> ArticleGridPageFragment.newInstance(pageId, content.toString(), transition, article)
            pageInfo.pageType == "GeckoPage" -> GridPageFragment.newInstance(pageId, content.toString(), transition)
            else -> return
        }
        val singleton = GridAppContentSingleton.getInstance()
        singleton.gridFragment = fragment
        val gridTag = getString(R.string.grid_content)
        val transaction = supportFragmentManager.beginTransaction()
        if (transition != 0) {
            val styles = PageTransition.getTransitionStyle(transition)
            transaction.setCustomAnimations(styles[0], styles[1])
            singleton.transitionType = styles
        }
        transaction.add(R.id.content, fragment, gridTag)
                .addToBackStack(gridTag)
                .commitAllowingStateLoss()
        getToolbarTitle()?.text = title
    }

    fun removeGridFragment(gridFragment: GridPageFragment, backPage: Boolean) {
        if (!gridFragment.isVisible) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        val styles = GridAppContentSingleton.getInstance().transitionType
        if (backPage && styles != null) {
            transaction.setCustomAnimations(styles[2], styles[3])
        }
        transaction.remove(gridFragment).commit()
        supportFragmentManager.popBackStack()
        gridFragCount = 0
    }

    override fun getGridContentDirectory(): File = File(mGridContentPath)

    override fun getPageId(targetId: String, sourcePageId: String): String? = getPageInfo(sourcePageId)?.links?.get(targetId)

    override fun isPageAvailable(pageId: String): Boolean = File(getPageContentDirectory(pageId), "page.json").exists()

    override fun hasBackLink(pageId: String): Boolean {
        val info = getPageInfo(pageId)
        return if (info != null && info.pageType == "PDFPage") true else getPage(pageId)?.hasBackLink() ?: false
    }

    override fun getPageContentDirectory(pageId: String): File = File(getGridContentDirectory(), pageId)

    override fun getPage(pageId: String): Page? {
        val file = File(getPageContentDirectory(pageId), "page.json")
        return if (file.exists()) FileReader(file).use { mGson.fromJson(it, Page::class.java) } else null
    }

    override fun getFirstPageWithTag(tag: String): String? {
        val grid = GridAppContentSingleton.getInstance().appContent?.grid ?: return null
        return grid.entries.firstOrNull { it.value.tags?.contains(tag) == true }?.key
    }

    override fun getPageInfo(pageId: String): PageInfo? = GridAppContentSingleton.getInstance().appContent?.grid?.get(pageId)

    /*
     * Favorites, through the favorites service
     */

    override fun onFavoriteAdded(issueID: String, verticalID: String, verticalName: String, verticalNum: Int,
                                 type: Int, issueContentType: String, isLocal: Boolean, readMibBackwards: Boolean) {
        val b = Bundle()
        b.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        b.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        b.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        b.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        b.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        b.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        b.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        b.putBoolean(FavoritesService.READ_MIB_BACKWARDS, readMibBackwards)
        sendToFavorites(FavoritesService.MSG_ADD_FAVORITE, b)
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        val b = Bundle()
        b.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        b.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        sendToFavorites(FavoritesService.MSG_REMOVE_FAVORITE, b)
    }

    private fun sendToFavorites(what: Int, data: Bundle) {
        val msg = Message.obtain(null, what)
        msg.data = data
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
        }
    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean =
            FavoritesService.service?.isVerticalFavorite(issueID, verticalID) ?: false

    override fun isIssueFavorite(issueID: String): Boolean = FavoritesService.service?.isIssueFavorite(issueID) ?: false

    /**
     * Navigation drawer rows: an icon, a title and a count of new items.
     */
    class DrawerListAdapter(context: Context, resource: Int, items: ArrayList<Triple<Int, String, Int>>)
        : ArrayAdapter<Triple<Int, String, Int>>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false)
            val item = getItem(position)!!
            row.tag = item.second
            row.findViewById<ImageView>(R.id.nav_drawer_icon).setImageResource(item.first)
            row.findViewById<TextView>(R.id.nav_drawer_title).text = item.second
            val count = row.findViewById<TextView>(R.id.nav_drawer_new_items)
            count.text = item.third.toString()
            count.visibility = if (item.third > 0) View.VISIBLE else View.GONE
            return row
        }
    }

    var gridContentPath: String? = null

    fun checkRateReviewPop(appConfig: AppConfig) {
        if (!appConfig.isRateReviewEnabled) return
        val rater = AppRater.getInstance(this)
        rater.setValues(appConfig.rateReviewMinDays, appConfig.rateReviewAppUseCount, appConfig.rateReviewAppEventCount)
        rater.rateUsPopCheck()
    }

    open fun newContentFragmentFromMIB(mibPath: String, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        val event = LoadNewMIBEvent()
        event.mMIBPath = mibPath
        event.mStartVertical = startPosition
        event.mReadMibBackwards = readMibBackwards
        onEventMainThread(event)
    }

    fun newContentFragmentFromMIB(mibPath: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        if (mibPath != null) newContentFragmentFromMIB(mibPath, -1, isSingleIssue, readMibBackwards)
    }

    fun newContentFragmentFromHTML(path: String) = htmlContentPath(path)

    fun newContentFragmentFromGrid(path: String) {
        gridContentPath = path
        loadGridContent(getString(R.string.grid_content), path, getString(R.string.issues_title))
    }

    @Throws(IOException::class)
    fun copyMIBFromAssets(path: String) {
        val target = File(filesDir, path)
        target.parentFile?.mkdirs()
        assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    companion object {
        const val PLAYLIST_PLAYER_TAG = "audioPlaylistPlayer"
        private const val DECOMPRESS_DIALOG_TAG = "decompress"
        private const val COMPRESS_DIALOG_TAG = "compress"
        private const val BOOKMARKS_TAG = "bookmarks"
        private const val TOC_TAG = "toc"
        private const val SEARCH_TAG = "search"
        private const val PLAYLIST_TAG = "playlist"
        private const val CONSENT_PREFS = "UserConsent"
        private const val CONSENT_KEY = "consent_given"
        private const val FONT_PREFS = "FontDirectory"
        private const val FIRST_PAGE_DIRECTORY = "FirstpageContentDirectory"

        var mAdColonyAppId: String? = null
        var mAdColonyZoneId: String? = null
        var mAdMarvelPartnerId: String? = null
        var mAdMarvelInterstitialSiteID: String? = null
        var mInterstitialFrequency = 0
        var isFcmPushEnabled = false
        private var sPushEnabled = false
        var gridFragCount = 0
        var PULLTOREFRESH_CALLED = false
        var pagerItemLastPos = 0
        var mContext: Context? = null
        var CONTENT_TAG: String? = null
        private var sActive = false

        fun isPushEnabled(): Boolean = sPushEnabled

        fun isMagActivityActive(): Boolean = sActive

        fun showAdsInterstitialAd() {
            // Ads load nothing here: there is never an interstitial to show.
        }
    }
}
