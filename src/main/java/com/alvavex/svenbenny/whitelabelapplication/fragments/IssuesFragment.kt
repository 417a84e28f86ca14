/*
 * Shows the issue library as a ViewPager whose pages come from IssuesFragmentAdapter. Pages are
 * chosen either by swiping under a tab strip or, when the category section is enabled, from a
 * bottom dialog of category names. onCreateView subscribes to the fulfillment service's
 * categories, passes them to the adapter and the dialog list, then restores the last page from
 * AlvaVexActivity.pagerItemLastPos or the static pagerPosition. The options menu wires a
 * SearchView that filters products through IssueManager, and the query is kept in the companion
 * across recreation. EventBus events open an IssuePreviewFragment, and a banner ad view follows
 * the fragment's pause, resume and destroy calls.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.admarvel.android.ads.AdMarvelUtils
import com.admarvel.android.ads.AdMarvelView
import com.admarvel.android.ads.AdSize
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment
import com.alvavex.svenbenny.whitelabelapplication.views.IssueViewPager

import de.greenrobot.event.EventBus

import java.util.ArrayList
import java.util.HashMap

/**
 * The host activity must be an AlvaVexActivity, and a WhiteLabelActivity for logout, because
 * showPullToRefresh and deleteAllAccessedIssues cast activity to those types.
 */
class IssuesFragment : BaseFragment() {

    /**
     * Copied from the app config in onCreateView; the logout item is shown only when this equals 1
     * and mLogoutEnabled is true.
     */
    private var mLogoutType: Int = 0
    /**
     * Read from R.bool.enable_category_section in onCreate; when true, the swipeable tab strip is
     * replaced by the category dialog and paging is disabled.
     */
    private var showNewCategory: Boolean = false
    var mPager: IssueViewPager? = null
    var categoryTxt: Button? = null
    var categoryTypeTxt: TextView? = null
    /**
     * Latest Categories emitted by the fulfillment service; null until the subscription in
     * onCreateView delivers.
     */
    var categories: Categories? = null
    /**
     * Labels for the category dialog, rebuilt by initCategoryList. A dialog row position is used
     * directly as the pager index, so the order must match the adapter's pages.
     */
    var categoryList: ArrayList<String>? = null
    private var mAdapter: IssuesFragmentAdapter? = null
    private var mAdMarvelBannerLayout: RelativeLayout? = null
    private var mAdMarvelView: AdMarvelView? = null
    /**
     * Read from R.bool.admarvel_enabled; gates banner setup and the pause, resume and destroy
     * calls on the ad view.
     */
    internal var mAdMarvelEnabled = false
    /**
     * Keeps "1.0" when the package lookup in initBannerAds throws NameNotFoundException.
     */
    private var mAppVersion = "1.0"
    private var mTargetParams: MutableMap<String, Any>? = null
    /**
     * Pager index restored from the bundle in onCreate and used only for the first category title.
     * It is separate from the companion pagerPosition, which tracks the live selection.
     */
    var pagerPos = 0
    private var mSearchMenuItem: MenuItem? = null // SearchView Menu option
    private var mSearchView: SearchView? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mLogoutMenuItem: MenuItem? = null
    private var mLogoutEnabled: Boolean = false

    /**
     * True only after onPrepareOptionsMenu has found the search item and while its action view is
     * expanded.
     */
    val isSearchOpen: Boolean
        get() = mSearchMenuItem != null && mSearchMenuItem!!.isActionViewExpanded

    /**
     * Runs every time the menu is prepared, so it re-caches the search and logout items and
     * recomputes their visibility from the current connection and config. The reader action items
     * found in the same menu are always hidden on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        mSearchMenuItem = menu!!.findItem(R.id.search)
        mLogoutMenuItem = menu.findItem(R.id.logout_user)

        var searchMenu = menu.findItem(R.id.searchActionItem)
        var shareMenu = menu.findItem(R.id.shareActionItem)
        var tocMenu = menu.findItem(R.id.tocActionItem)
        var playAudioMenu = menu.findItem(R.id.playlistActionItem)
        var bookMarkMenu = menu.findItem(R.id.bookmarksActionItem)
        var logoutMenu = menu.findItem(R.id.logoutActionItem)
        var refreshMenu = menu.findItem(R.id.refresh)

        // Search is offered only when the brand flag is set and a connection exists at preparation
        // time; otherwise the item is hidden and disabled.
        if (mSearchMenuItem != null) {
            // search is enabled per brand and needs a connection
            val isActivated: Boolean = resources.getBoolean(R.bool.brand_search_enabled)
            if (isActivated && NetworkUtils.isConnectionAvailable(activity!!)) {
                mSearchView = mSearchMenuItem!!.actionView as SearchView

                if (mSearchView != null) {
                    mSearchMenuItem!!.setOnActionExpandListener(mOnActionExpandListener)

                    mSearchView!!.setOnQueryTextListener(mOnQueryTextListener)
                    mSearchView!!.queryHint = getResources().getText(R.string.issues_search_hint)

                    // A non-empty query kept from before recreation reopens the search view and
                    // resubmits it with submit = true. That runs onQueryTextSubmit and reapplies
                    // the product filter, after which focus is dropped from the field.
                    if (mSearchedstring != null && mSearchedstring!!.isNotEmpty()) {
                        mSearchMenuItem!!.expandActionView()
                        mSearchView!!.setQuery(mSearchedstring, true)
                        mSearchView!!.clearFocus()
                    }

                }

                mSearchMenuItem!!.isVisible = true
                mSearchMenuItem!!.isEnabled = true
            } else {
                mSearchMenuItem!!.isVisible = false
                mSearchMenuItem!!.isEnabled = false
            }
        }

        // Logout shows only for config logoutType 1 with logout enabled; both values come from
        // onCreateView, so the item stays hidden when the service or config was null.
        if (mLogoutMenuItem != null) {
            if (mLogoutEnabled && mLogoutType == 1) {
                mLogoutMenuItem!!.isVisible = true
            } else {
                mLogoutMenuItem!!.isVisible = false
            }

        }

        // Safe calls because any of these items may be absent from the menu.
        searchMenu?.setVisible(false)
        shareMenu?.setVisible(false)
        tocMenu?.setVisible(false)
        playAudioMenu?.setVisible(false)
        bookMarkMenu?.setVisible(false)
        logoutMenu?.setVisible(false)
        refreshMenu?.setVisible(false)
    }

    /**
     * Only the logout item is handled here. It is consumed, returning true, even when the
     * initial-page flag is off, in which case nothing else happens.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item!!.itemId == R.id.logout_user) {
            if (getResources().getBoolean(R.bool.app_enable_initial_page)) {
                // Iterates a copy, so deleteIssue changing IssueManager's list during the loop
                // does not affect the iteration.
                val localProductList = ArrayList(IssueManager.instance!!.localProducts!!)

                if (localProductList.size > 0) {
                    deleteAllAccessedIssues(localProductList)
                }

                // Both session-token entries are cleared before the login dialog flow is restarted
                // on the current activity.
                mLoginPreferences!!.removeSessionTokenKey()
                mLoginPreferences!!.removeSessionToken()

                AlvaVexLoginDialogInterface.instance!!.init(activity!!)
            }

            return true
        }

        return super.onOptionsItemSelected(item)

    }


    /**
     * Every keystroke and every submit calls filterProducts, so the list narrows live; submit also
     * drops focus. Returning true marks each event as handled.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.instance!!.filterProducts(query)

            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }

            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            IssueManager.instance!!.filterProducts(newText)

            return true
        }
    }

    private val mOnActionExpandListener = IssuesFragmentMOnActionExpandListenerClosure()


    /**
     * The adapter is created once per fragment instance with the child fragment manager, so it is
     * reused when the view is recreated. Its saved state and the pager index are restored from the
     * bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        mAdapter = IssuesFragmentAdapter(activity!!, childFragmentManager)

        if (savedInstanceState != null && savedInstanceState.containsKey(ADAPTER_STATE_KEY)) {
            // Restores the parcelable written by onSaveInstanceState, passing no class loader.
            mAdapter!!.restoreState(savedInstanceState.getParcelable(ADAPTER_STATE_KEY), null)
        }

        showNewCategory = resources.getBoolean(R.bool.enable_category_section)

        if (savedInstanceState != null && savedInstanceState.containsKey(SaveViewPagerPosition)) {
            pagerPos = savedInstanceState.getInt(SaveViewPagerPosition, 0)
        }

    }

    /**
     * Requires the view to exist, since mPager is set in onCreateView. The query is also written
     * to the static mSearchedstring, so it outlives this instance even without a bundle restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        outState.putParcelable(ADAPTER_STATE_KEY, mAdapter!!.saveState())
        outState.putInt(SaveViewPagerPosition, mPager!!.currentItem)

        if (mSearchView != null) {
            mSearchedstring = mSearchView!!.query.toString()
            if (mSearchedstring != null) {
                outState.putString(SEARCH_STRING_STATE_KEY, mSearchedstring)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        changeActionBar(R.string.issues_title)
        mLoginPreferences = LoginPreferences(activity!!.applicationContext)

        // The editor is kept in the companion so deleteAllAccessedIssues can clear the stored
        // searched data.
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences!!.edit()

        if (savedInstanceState != null) {
            // Bundle.getString returns null when the key is missing, which clears any older static
            // query.
            mSearchedstring = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)
        }

        val view = inflater.inflate(R.layout.issues_view, container, false)
        mPager = view.findViewById(R.id.viewPager) as IssueViewPager

        mAdMarvelBannerLayout = view.findViewById(R.id.ad_marvel_banner_layout) as RelativeLayout
        // Stays hidden until a usable banner config is found below; INVISIBLE still reserves its
        // layout space.
        mAdMarvelBannerLayout!!.visibility = View.INVISIBLE

        mAdMarvelEnabled = resources.getBoolean(R.bool.admarvel_enabled)

        mPager!!.adapter = mAdapter

        val pagerStrip = view.findViewById(R.id.tab_strip) as PagerTabStrip
        pagerStrip.setTabIndicatorColorResource(R.color.brand_color)

        val customTitle = view.findViewById(R.id.custom_title) as RelativeLayout
        categoryTxt = view.findViewById(R.id.categories_txt) as Button
        categoryTypeTxt = view.findViewById(R.id.category_type_txt) as TextView

        // Tab mode allows swiping and shows the tab strip. Category mode hides the strip, shows
        // the custom title, and changes pages only through the dialog.
        if (!showNewCategory) {
            mPager!!.setPagingEnabled(true)
            pagerStrip.visibility = View.VISIBLE
            customTitle.visibility = View.GONE
        } else {

            // The cast requires the pager's parent to supply margin layout params.
            val constraintLayout = mPager!!.layoutParams
                    as ViewGroup.MarginLayoutParams
            constraintLayout.topMargin = 0

            // disable swiping between pages
            mPager!!.setPagingEnabled(false)
            pagerStrip.visibility = View.GONE
            customTitle.visibility = View.VISIBLE

            // Shows the restored page's title at once. Until categories arrive, the dialog list
            // holds only the three fixed entries.
            setCategoryTitle(mAdapter!!.getPageTitle(pagerPos))
            initCategoryList(null)

            categoryTxt!!.setOnClickListener { categoryAlert() }
        }

        // When the service is null, no categories, banner or logout config are loaded.
        val fulfillmentService = FulfillmentService.service

        if (fulfillmentService != null) {
            // The result arrives asynchronously. The guard drops it if the fragment was detached
            // or its view destroyed in the meantime, because the code below touches views.
            fulfillmentService.categories
                    .compose(RxUtils.applySchedulers<Categories>())
                    .subscribe({ categories ->
                        if (!isAdded || this@IssuesFragment.view == null) return@subscribe
                        mAdapter!!.setCategories(categories)
                        this@IssuesFragment.categories = categories
                        initCategoryList(categories)

                        // In category mode, a saved position from AlvaVexActivity wins, and an
                        // index past the last page falls back to 0. Example: with 5 pages and
                        // pagerItemLastPos 7, 4 < 7 selects page 0; with pagerItemLastPos 3, page
                        // 3 is selected.
                        if (showNewCategory && AlvaVexActivity.pagerItemLastPos > 0) {
                            if (mAdapter!!.count - 1 < AlvaVexActivity.pagerItemLastPos) {
                                mPager!!.setCurrentItem(0, false)
                            } else {
                                mPager!!.setCurrentItem(AlvaVexActivity.pagerItemLastPos, false)
                            }
                            setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))

                        } else {
                            // Otherwise the static pagerPosition, updated by onPageSelected, is
                            // restored with the same bounds check.
                            if (pagerPosition > 0) {
                                if (mAdapter!!.count - 1 < pagerPosition) {
                                    mPager!!.setCurrentItem(0, false)
                                } else {
                                    mPager!!.setCurrentItem(pagerPosition, false)
                                }
                                setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))

                            } else {
                                if (pagerPosition > 0) {
                                    mPager!!.setCurrentItem(pagerPosition, false)
                                    setCategoryTitle(mAdapter!!.getPageTitle(mPager!!.currentItem))
                                }
                            }
                        }


                    }, { error -> error.printStackTrace() })

            // The tablet or phone banner site id is chosen by device type. The banner is shown and
            // loaded only when the config, the partner id and the matching site id are all
            // non-null.
            if (mAdMarvelEnabled) {
                if (MIBUtils.isTablet(activity!!)) {
                    if (fulfillmentService.mAppConfig != null && fulfillmentService.mAppConfig!!.adMarvelPartnerId != null && fulfillmentService.mAppConfig!!.adMarvelTabBannerSiteId != null) {
                        mAdMarvelBannerLayout!!.visibility = View.VISIBLE
                        // Called Admarvel banner ads for tablet
                        initBannerAds(fulfillmentService.mAppConfig!!.adMarvelPartnerId, fulfillmentService.mAppConfig!!.adMarvelTabBannerSiteId)
                    }
                } else {

                    if (fulfillmentService.mAppConfig != null && fulfillmentService.mAppConfig!!.adMarvelPartnerId != null && fulfillmentService.mAppConfig!!.adMarvelSmartPhoneBannerSiteId != null) {
                        mAdMarvelBannerLayout!!.visibility = View.VISIBLE

                        // Called Admarvel banner ads for smart phone

                        initBannerAds(fulfillmentService.mAppConfig!!.adMarvelPartnerId, fulfillmentService.mAppConfig!!.adMarvelSmartPhoneBannerSiteId)
                    }

                }
            }
            if (fulfillmentService.mAppConfig != null) {
                mLogoutEnabled = fulfillmentService.mAppConfig!!.isLogoutEnabled
                mLogoutType = fulfillmentService.mAppConfig!!.logoutType
            }

        }

        // onCreateView can run several times per instance while unregistering happens only in
        // onDestroy, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        return view


    }


    /**
     * Initializes the ad SDK and builds an auto-height banner view. It then requests an ad
     * targeted with the app version, and attaches the view to the banner layout only when an ad is
     * received.
     */
    private fun initBannerAds(partnerId: String?, bannerSiteId: String?) {
        try {
            val pInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
            mAppVersion = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // An empty map, so no third-party network URLs are configured.
        val thirdPartyUrls = HashMap<AdMarvelUtils.SDKAdNetwork, String>()
        AdMarvelUtils.initialize(activity as Activity?, thirdPartyUrls)


        // Create an AdMarvelView
        mAdMarvelView = AdMarvelView(activity, AdSize.HEIGHT_AUTO)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // Set the view's parameters to relative layout params
        mAdMarvelView!!.layoutParams = params

        mAdMarvelView!!.setTextBorderColor(Color.parseColor("#000000"))
        mAdMarvelView!!.setBackgroundColor(Color.parseColor("#726d6d"))
        mAdMarvelView!!.setTextFontColor(Color.parseColor("#00FF00"))
        mAdMarvelView!!.setTextBackgroundColor(Color.parseColor("#726d6d"))
        try {
            val pInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
            mAppVersion = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Targeting carries only the APP_VERSION key with the looked-up version name.
        mTargetParams = HashMap<String, Any>()
        mTargetParams!!.put("APP_VERSION", mAppVersion)

        mAdMarvelView!!.requestNewAd(mTargetParams, partnerId, bannerSiteId)

        // Set the listener.
        mAdMarvelView!!.setListener(object : AdMarvelView.AdMarvelViewListener {
            override fun onClickAd(adMarvelView: AdMarvelView, s: String) {}

            override fun onAdUnloaded(adMarvelView: AdMarvelView) {}

            override fun onRequestAd(adMarvelView: AdMarvelView) {

            }

            // Removing before adding lets a repeated onReceiveAd re-attach the same view.
            // removeView does nothing when the view is not a child, and addView throws if the view
            // already has a parent.
            override fun onReceiveAd(adMarvelView: AdMarvelView) {

                mAdMarvelBannerLayout!!.clearFocus()
                adMarvelView.focus()
                mAdMarvelBannerLayout!!.removeView(adMarvelView as View)
                mAdMarvelBannerLayout!!.addView(adMarvelView as View)

            }

            override fun onFailedToReceiveAd(adMarvelView: AdMarvelView, i: Int, errorReason: AdMarvelUtils.ErrorReason) {

            }

            override fun onExpand(adMarvelView: AdMarvelView) {

            }

            override fun onClose(adMarvelView: AdMarvelView) {

            }
        })
    }

    /**
     * Handles a preview event that was posted sticky before this view existed; onEventMainThread
     * removes it, so it is handled only once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val previewEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java)
        if (previewEvent != null) {
            onEventMainThread(previewEvent)

        }

    }

    /**
     * Each return to the foreground re-enables pull-to-refresh and asks IssueManager to refresh
     * the product list.
     */
    override fun onResume() {
        super.onResume()

        showPullToRefresh(true)
        IssueManager.instance!!.updateProductList(true)

        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.resume(activity)
            }
        }

    }

    /**
     * Saves the page in the activity-wide static so a later instance can restore it in category
     * mode. It is reset to 0 when isMagActivityActive is false.
     */
    override fun onStop() {
        super.onStop()
        if (AlvaVexActivity.isMagActivityActive()) {
            AlvaVexActivity.pagerItemLastPos = mPager!!.currentItem
        } else {
            AlvaVexActivity.pagerItemLastPos = 0
        }
    }

    /**
     * Pairs with the registration in onCreateView. The ad view is destroyed only when ads are
     * enabled and a view was built.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.destroy()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        if (mAdMarvelEnabled) {
            if (mAdMarvelView != null) {
                mAdMarvelView!!.pause(activity)
            }
        }
    }

    /**
     * Runs ElMorroMigrator on every attach whenever the service exists; storagePath must then be
     * non-null.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val fulfillmentService = FulfillmentService.service

        if (fulfillmentService != null) {
            ElMorroMigrator(context!!, fulfillmentService.storagePath!!).migrate()
        }
    }



    /**
     * Adds the listener here, after onCreateView has set mPager.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE, so pull-to-refresh is enabled only while
                // the pager is not dragging or settling.
                showPullToRefresh(state == 0)
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(position: Int) {
                // Writes the static, so the value is shared by every instance and read back when
                // categories load.
                pagerPosition = position
            }
        })
    }

    override fun showPullToRefresh(enabled: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. The sticky event is
     * removed first so it is consumed once. The filter depends on the current tab: all issues,
     * entitlements, a category's constraint, or FILTER_ENTITLED by default. mOnlyThisProduct
     * forces FILTER_ONLY_FOCUSED.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null) {
            var previewFragment: IssuePreviewFragment?

            if (!event.mOnlyThisProduct) {
                // Used only for the type checks below, which pick the filter passed to the
                // preview.
                val pagerFragment = mAdapter!!.getItem(mPager!!.currentItem)

                // default, used by the Downloads tab
                previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED, event.mProduct!!.id, event.mProduct!!.type)
                if (AllIssueFragment::class.java!!.isInstance(pagerFragment)) {
                    // "All Issues tab"
                    previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ALL, event.mProduct!!.id, event.mProduct!!.type)
                } else if (EntitlementsFragment::class.java!!.isInstance(pagerFragment)) {
                    // "My Issues tab"
                    previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED, event.mProduct!!.id, event.mProduct!!.type)
                } else if (pagerFragment is CategoryFragment) {
                    // Other Tabs
                    previewFragment = IssuePreviewFragment.newInstance(pagerFragment.getConstraint()!!, event.mProduct!!.id, event.mProduct!!.type)
                }
            } else {
                previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            }

            // Shown through the child fragment manager under the tag "preview".
            previewFragment?.show(childFragmentManager, "preview")
        }
    }

    /**
     * For each product, a stop event is posted if the now-reading ContentFragment is open on that
     * issue's directory. The fragment is removed unless a demo is available, then the issue is
     * deleted and stored searched data is cleared. The now-reading fragment must exist under its
     * title tag, or the non-null cast throws.
     */
    fun deleteAllAccessedIssues(downloads: List<ProductInfo>) {
        for (data in downloads) {
            val fragment = (fragmentManager!!.findFragmentByTag(
                    resources.getString(R.string.nowreading_title))) as ContentFragment

            if (!fragment.isRemoving) {
                if (fragment.mibIssue != null && data.issueDirectory != null) {
                    // Matching compares the product's issue directory with the open issue's
                    // mibPath; audio stops only for the issue being read.
                    if (data.issueDirectory == fragment.mibIssue!!.mibPath) {
                        val stopPlaylistEvent = AudioPlaylistEvent()

                        // The action string "stop" is what the playlist event carries to its
                        // subscriber.
                        stopPlaylistEvent.mAction = "stop"

                        EventBus.getDefault().post(stopPlaylistEvent)
                    }

                }
            }

            val wActivity = activity as WhiteLabelActivity
            if (!wActivity.demoAvailabe) {
                fragmentManager!!.beginTransaction().remove(fragmentManager!!.findFragmentByTag(
                        resources.getString(R.string.nowreading_title))!!).commit()
            }
            IssueManager.instance!!.deleteIssue(data)
            // The stored search entry is removed at most once; later iterations find it missing
            // and skip the commit.
            if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                mEditor!!.commit()
            }
        }
    }

    /**
     * The three fixed entries come first, in the order all, my, downloaded, followed by one name
     * per category in service order. Example: two categories give five rows, with row 3 being the
     * first category, which matches pager page 3. A null argument leaves only the three fixed
     * rows.
     */
    fun initCategoryList(categories: Categories?) {
        categoryList = ArrayList()
        categoryList!!.add(getString(R.string.all_issues_title))
        categoryList!!.add(getString(R.string.my_issues_title))
        categoryList!!.add(getString(R.string.downloaded_issues_title))
        if (categories != null) {
            for (category in categories.categories!!) {
                categoryList!!.add(category.name.toString())
            }
        }
    }

    /**
     * Builds a bottom-anchored dialog listing categoryList. Tapping row i moves the pager to page
     * i without animation, updates the title and closes the dialog.
     */
    fun categoryAlert() {
        val dialog = AlertDialog.Builder(
                activity, R.style.DialogSlideAnim).create()
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_categories, null)
        dialog.setView(v)

        //To Hide Dialog Title.
        dialog.setTitle(null)
        dialog.setMessage(null)
        val listView = v.findViewById(R.id.dialog_list_category) as ListView
        val cancelButton = v.findViewById(R.id.dialog_button_cancel) as TextView
        cancelButton.setTextColor(ContextCompat.getColor(activity!!, R.color.brand_text_color))

        //To Close Dialog When Click Cancel
        cancelButton.setOnClickListener(DismissClickListener(dialog))

        // categoryList must already be built; it is, because initCategoryList runs in onCreateView
        // before the click listener is set.
        val adapter = ArrayAdapter(activity, R.layout.custom_simple_list_item_1, categoryList)
        listView.adapter = adapter

        val divider = ColorDrawable(ContextCompat.getColor(activity!!, R.color.brand_text_color))
        listView.divider = divider
        // Dividers one pixel high in the brand text colour.
        listView.dividerHeight = 1

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
            mPager!!.setCurrentItem(position, false)
            setCategoryTitle(mAdapter!!.getPageTitle(position))
            dialog.dismiss()
        }

        // Show the dialog at the bottom with a transparent background.
        dialog.window.setGravity(Gravity.BOTTOM)
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * In landscape or on a tablet, the text is set at once. On a portrait phone, the code waits
     * for the next global layout so categoryTxt has a measured width, and removes the listener so
     * it runs once. Example: a 28-character title gets left gravity and a left margin of the
     * button width plus 90 pixels, so a 200-pixel button gives 290. A title of 19 characters is
     * centered with zero margin.
     */
    fun setCategoryTitle(title: CharSequence?) {
        val isTablet = MIBUtils.isTablet(context)
        val orientation = resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_LANDSCAPE || isTablet) {
            categoryTypeTxt!!.text = title
        } else {
            categoryTxt!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Below Jelly Bean only the older removeGlobalOnLayoutListener name exists;
                    // removeOnGlobalLayoutListener needs API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        categoryTxt!!.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    } else {
                        categoryTxt!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                    // title must be non-null here; the length test uses a threshold of 20
                    // characters.
                    if (title!!.length >= 20) {
                        categoryTypeTxt!!.gravity = Gravity.LEFT
                        val layoutParams = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        layoutParams.leftMargin = categoryTxt!!.width + 90
                        categoryTypeTxt!!.layoutParams = layoutParams
                    } else {
                        categoryTypeTxt!!.gravity = Gravity.CENTER
                        val layoutParams = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        layoutParams.leftMargin = 0
                        categoryTypeTxt!!.layoutParams = layoutParams
                    }
                    categoryTypeTxt!!.text = title
                }
            })

        }
    }

    /**
     * Static state shared by every instance for the life of the process: the live page index, the
     * search query, and the preferences handles.
     */
    companion object {
        internal val LOG_TAG = "IssuesFragment"
        private val ADAPTER_STATE_KEY = "adapter-state"
        private val SaveViewPagerPosition = "pager_position"
        var pagerPosition = 0
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        /* Key for storting searched data into shared preferences  */
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
        /* search item key */
        private val SEARCH_STRING_STATE_KEY = "search-string-state"
        /**
         * Outlives fragment recreation; onPrepareOptionsMenu uses it to reopen and rerun the last
         * search.
         */
        internal var mSearchedstring: String? = null
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null

    }
}
