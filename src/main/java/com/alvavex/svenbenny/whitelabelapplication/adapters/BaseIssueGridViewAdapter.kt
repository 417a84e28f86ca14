/*
 * Backs a RecyclerView grid of issue covers, with one header row at adapter position 0 followed by
 * one cell per entry of mFilteredData. Two TreeSets ordered by ProductInfoComparator hold the
 * state: set is the full catalogue, changed by put, replace, addAll, remove and clear under mLock,
 * while mFilteredData is what positions index into and is filled from set only at construction.
 * Subclasses supply filtering through a GenericFilter and receive results in onFilterResults.
 * Binding a cell sizes its cover frame from the RecyclerView width and column count, then wires
 * each button to an ItemViewHelper listener chosen by the item's state and content type.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import java.util.Comparator
import java.util.TreeSet

import net.niiranen.genericfilter.GenericFilter

/**
 * Filterable adapter implementation.
 */
abstract class BaseIssueGridViewAdapter<FilterType>(protected val mContext: Context, data: Set<ProductInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Full catalogue; because it is a TreeSet, membership, removal and duplicates are decided by
     * the comparator, not by equals, so two ProductInfo the comparator ranks equal count as one
     * entry.
     */
    val set = TreeSet<ProductInfo>(productInfoComparator)
    /**
     * The mutators of set synchronize on this object so that adds and removes from different
     * threads do not interleave.
     */
    protected val mLock = Any()
    /**
     * Must be assigned through setFilter before getFilter is called, otherwise the lateinit access
     * throws.
     */
    protected lateinit var mFilter: GenericFilter<FilterType>
    /**
     * Entries actually shown; adapter position p maps to the element at index p - 1 in comparator
     * order.
     */
    protected val mFilteredData = TreeSet<ProductInfo>(productInfoComparator)
    /**
     * Read as a divisor in onBindViewHolder, so it must be greater than zero.
     */
    protected var mNumColumns: Int
    protected val mDisplayImageOptions: DisplayImageOptions
    /**
     * Holds one boolean per issue id that decides whether that cell's badge is shown.
     */
    protected var mBadgePrefs: SharedPreferences
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    protected val mHandler: Handler
    var isSearchOpen = false
    lateinit var recyclerView: RecyclerView
    var headerView: View? = null
    var noDataView: RelativeLayout? = null

    /**
     * Exposes the filtered entries, not the full catalogue.
     */
    @Suppress("unused")
    fun getData() : Set<ProductInfo> {
        return mFilteredData
    }

    var numColumns: Int
        get() = mNumColumns
        set(columns) {
            // Cell widths and cover heights depend on the column count, so every bound cell is
            // redrawn.
            mNumColumns = columns
            notifyDataSetChanged()
        }

    override fun getFilter(): GenericFilter<FilterType> {
        return mFilter
    }

    fun setFilter(filter: GenericFilter<FilterType>) {
        mFilter = filter
    }

    /**
     * Adds to the full catalogue only; mFilteredData and the displayed cells are left unchanged,
     * and false means the comparator already found an equal entry.
     */
    fun put(info: ProductInfo): Boolean {
        synchronized(mLock) {
            return set.add(info)
        }
    }

    /**
     * Swaps in the new instance for an entry the comparator ranks equal, or simply adds it when
     * absent; the result is that of the final add.
     */
    fun replace(info: ProductInfo): Boolean {
        synchronized(mLock) {
            return if (!set.contains(info) || set.remove(info)) {
                set.add(info)
            } else false
        }
    }

    /**
     * Returns true if at least one element was new to set.
     */
    fun addAll(productInfoCollection: Collection<ProductInfo>): Boolean {
        synchronized(mLock) { return set.addAll(productInfoCollection) }
    }

    fun remove(productInfo: ProductInfo): Boolean {
        synchronized(mLock) { return set.remove(productInfo) }
    }

    /**
     * Empties only the catalogue; the filtered entries stay until filtering replaces them.
     */
    fun clear() {
        synchronized(mLock) { set.clear() }
    }

    // Add one because header
    override fun getItemCount(): Int {
        // Even with no entries the count is 1, so the header is still bound and the no-data view
        // still gets updated.
        return mFilteredData.size + 1
    }

    /**
     * Walks the sorted set because TreeSet has no index access; for position 3 it returns the
     * third element (index 2), and position 0 or a position past the end gives null.
     */
    fun getItem(position: Int): ProductInfo? {
        var i = 0
        for (info in mFilteredData) {
            if (i++ == position - 1) return info
        }
        return null
    }

    /**
     * Linear scan over the full catalogue, not the filtered one; a null key never matches.
     */
    fun getProductItem(key: Long?): ProductInfo? {
        for (info in set) {
            val id = info.id
            if (key != null && key == id) {
                return info
            }
        }
        return null
    }

    /**
     * Returns the first match in comparator order when several entries share a directory.
     */
    fun getProductItem(issueDirectory:String): ProductInfo? {
        for (info in set) {
            if (issueDirectory == info.issueDirectory){
                return info
            }
        }
        return null
    }

    /**
     * Ids equal positions, so an id follows the slot rather than the issue in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun headerView(hView:View?) {
        headerView = hView
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so onBindViewHolder can read the grid width; binding before attachment would hit
        // the uninitialized lateinit.
        this.recyclerView = recyclerView
    }

    /**
     * The header branch reuses the single headerView instance, which must be set through
     * headerView() before the header is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(layoutTemplate(), parent, false)
            BaseViewHolder(view)
        } else BaseHeaderViewHolder(headerView!!)
    }

    /**
     * Picks the cell layout from the template type held by IssueManager; template_4 deliberately
     * reuses the template_1 layout and unknown values fall back to issue_list_item.
     */
    private fun layoutTemplate() : Int {
        return when {
            IssueManager.getInstance()!!.template_type.equals("template_1") -> R.layout.issue_list_item_template_1
            IssueManager.getInstance()!!.template_type.equals("template_2") -> R.layout.issue_list_item_template_2
            IssueManager.getInstance()!!.template_type.equals("template_3") -> R.layout.issue_list_item_template_3
            IssueManager.getInstance()!!.template_type.equals("template_4") -> R.layout.issue_list_item_template_1
            else -> R.layout.issue_list_item
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Runs on every bind, including the header's, so the empty-search message appears only
        // while search is open and nothing matched.
        if (isSearchOpen && mFilteredData.size == 0 && noDataView != null) {
            noDataView!!.visibility = View.VISIBLE
        } else if (noDataView != null) {
            noDataView!!.visibility = View.GONE
        }

        if (holder !is BaseHeaderViewHolder) {
            // Cell width: for a 1080 px grid, 3 columns and a 16 px margin, i = 360 and width =
            // 360 - (16 + 16/3) = 360 - 21 = 339.
            val i = recyclerView.width / mNumColumns
            val hMargin = mContext.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
            val width = i - (hMargin + hMargin / mNumColumns)
            val info = getItem(position)
            val viewHolder = holder as BaseViewHolder
            val productItemView = viewHolder.view as ProductItemView
            // The view receives the item before the null check, so a position with no item still
            // passes null to it before binding stops.
            productItemView.setProduct(info)
            if (info == null) return
            // Progress is shown only in the downloading states; the pair's second value is the
            // maximum and its first the current amount.
            if (info.state == ProductInfo.STATE_DOWNLOADING || info.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                val progress = info.downloadProgress
                if (progress != null) {
                    viewHolder.downloadProgressBar!!.max = progress.second.toInt()
                    viewHolder.downloadProgressBar.progress = progress.first.toInt()
                }
            }
            // Items of type 1 never show the star; the branch below hides it again for them.
            if (info.type != 1) viewHolder.favoriteButton?.visibility = View.VISIBLE
            productItemView.onProductInfoChanged()
            if (viewHolder.badgeView != null) viewHolder.badgeView.visibility = if (mBadgePrefs.getBoolean(info.id.toString(), false)) View.VISIBLE else View.GONE
            if (viewHolder.favoriteButton != null) {
                if (info.type == 1) {
                    viewHolder.favoriteButton.visibility = View.GONE
                } else {
                    // Removing the listener first keeps the restored checked state of a recycled
                    // view from reaching a listener bound for another item.
                    viewHolder.favoriteButton.setOnCheckedChangeListener(null)
                    // Throws if isFavorite is null for a non-type-1 item.
                    viewHolder.favoriteButton.isChecked = info.isFavorite!!
                    viewHolder.favoriteButton.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(info, viewHolder.badgeView!!, mContext as AlvaVexActivity))
                }
            }
            if (info.state == ProductInfo.STATE_DECOMPRESSING) {
                // While an issue is decompressing the cancel button shows the extracting text
                // instead.
                viewHolder.cancelButton!!.setText(R.string.progressive_notification_content_text_extracting)
            }
            viewHolder.downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(info, viewHolder.badgeView!!, null))
            viewHolder.cancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(info, viewHolder.badgeView, null))
            viewHolder.purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(info, viewHolder.badgeView, null))
            // Content types are matched case-sensitively; video has no branch here, so it falls to
            // the generic read listener while the play button below handles playback.
            if (info.contentType != null && info.contentType.equals("html", ignoreCase = false)) {
                viewHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(info, viewHolder.badgeView, null))
            } else if (info.contentType != null && info.contentType.equals("pdf", ignoreCase = false)) {
                viewHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(info, viewHolder.badgeView, null))
            } else if (info.contentType != null && info.contentType.equals("grid", ignoreCase = false)) {
                viewHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(info, viewHolder.badgeView, null))
            } else {
                viewHolder.readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(info, viewHolder.badgeView, null))
            }
            if (info.contentType != null && info.contentType.equals("video", ignoreCase = false)) {
                viewHolder.playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(info, viewHolder.badgeView, null))
            }
            // Loads the cover with the shared options from init: brand colour while loading,
            // fallback drawable on failure.
            ImageLoader.getInstance().displayImage(info.coverUrl, viewHolder.thumbNail, mDisplayImageOptions)
            // Cover frame height: column width without padding, scaled by 1.33
            val k = ((width * 1.0f - mContext.resources.getDimension(R.dimen.grid_item_padding) * 2.0f) * 1.33f).toInt()
            val layoutParams = viewHolder.thumbNailFrame!!.layoutParams
            layoutParams.height = k
            viewHolder.thumbNailFrame.layoutParams = layoutParams
            // Unlike the read button, a video cover opens playback on tap; unmatched types use the
            // thumbnail listener.
            if (info.contentType != null && info.contentType.equals("html", ignoreCase = false)) {
                viewHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(info, viewHolder.badgeView, null))
            } else if (info.contentType != null && info.contentType.equals("pdf", ignoreCase = false)) {
                viewHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(info, viewHolder.badgeView, null))
            } else if (info.contentType != null && info.contentType.equals("video", ignoreCase = false)) {
                viewHolder.thumbNail!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(info, viewHolder.badgeView, null))
            } else if (info.contentType != null && info.contentType.equals("grid", ignoreCase = false)) {
                viewHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(info, viewHolder.badgeView, null))
            } else {
                viewHolder.thumbNail!!.setOnClickListener(ItemViewHelper.ThumbNailClickListener(info, viewHolder.badgeView, null))
            }
            viewHolder.issueTitle!!.text = info.title
            if (viewHolder.issueDesc != null) {
                viewHolder.issueDesc.text = info.description
            }
            // Always the generic read listener, whatever the content type.
            viewHolder.tapToRead!!.setOnClickListener(ItemViewHelper.ReadClickListener(info, viewHolder.badgeView, null))
        }
    }

    /**
     * Takes effect on the next bind; the adapter is not notified here.
     */
    fun searchOpen(isSearchOpen: Boolean, noDataView: RelativeLayout) {
        this.isSearchOpen = isSearchOpen
        this.noDataView = noDataView
    }

    /**
     * Subclasses receive the constraint and the matched entries; the result set may be null.
     */
    abstract fun onFilterResults(constraint: FilterType, filterResults: TreeSet<ProductInfo>?)

    class BaseViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // Every view is looked up once per holder; a missing id leaves the field null, and the
        // bind code guards only some of them.
        val thumbNail: ImageView? = ViewHolder.get(view, R.id.image) as ImageView?
        val thumbNailFrame: View? = ViewHolder.get(view, R.id.issue_thumbnail_frame)
        val issueTitle: TextView? = ViewHolder.get(view,R.id.product_title) as TextView?
        val issueDesc: TextView? = ViewHolder.get(view,R.id.product_description) as TextView?
        val downloadText : TextView? = ViewHolder.get(view,R.id.download_textview) as TextView?
        val badgeView: View? = ViewHolder.get(view, R.id.badge_frame)
        val purchaseButton: Button? = ViewHolder.get(view, R.id.purchase_button) as Button?
        val downloadButton: Button? = ViewHolder.get(view, R.id.download_button) as Button?
        val cancelButton: Button? = ViewHolder.get(view, R.id.download_cancel_button) as Button?
        val readButton: Button? = ViewHolder.get(view, R.id.read_button) as Button?
        val playButton: Button? = ViewHolder.get(view, R.id.play_button) as Button?
        val favoriteButton: FavoriteStarView? = ViewHolder.get(view, R.id.favorite_button) as FavoriteStarView?
        val downloadProgressBar: ProgressBar? = ViewHolder.get(view, R.id.download_progress) as ProgressBar?
        @Suppress("unused") val mExtractingTxt: TextView? = ViewHolder.get(view, R.id.extract_txt) as TextView?
        @Suppress("unused") val mExtractingProgress: TextView? = ViewHolder.get(view, R.id.extract_progress_txt) as TextView?
        val tapToRead: TextView? = ViewHolder.get(view,R.id.tap_to_read) as TextView?
    }

    /**
     * Wraps the shared header view; binding does nothing for it beyond the no-data check.
     */
    class BaseHeaderViewHolder(val view:View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * Position 0 maps to TYPE_HEADER, every other position to TYPE_ITEM.
         */
        val TYPE_HEADER = 0
        val TYPE_ITEM = 1
        val ADAPTER_SETTINGS = "AlvaVexStoreItemViewStates"
        val ISSUE_READ_STATE = "UnreadIssues"
        /**
         * Creates a new comparator on each access; each TreeSet keeps the instance it was built
         * with.
         */
        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()
    }

    init {
        // Order matters: set is filled first so mFilteredData starts as an exact copy of the
        // deduplicated, sorted catalogue.
        set.addAll(data)
        mFilteredData.addAll(set)
        val mDisplayImageOptionsBuilder = DisplayImageOptions.Builder()
        mDisplayImageOptionsBuilder.showImageForEmptyUri(R.color.brand_background_color)
        mDisplayImageOptionsBuilder.showImageOnLoading(R.color.brand_background_color)
        mDisplayImageOptionsBuilder.showImageOnFail(R.drawable.issue_cover_thumbnail)
        // Covers are cached in memory and on disk and fade in over 250 ms.
        mDisplayImageOptionsBuilder.cacheInMemory(true)
        mDisplayImageOptionsBuilder.cacheOnDisk(true)
        mDisplayImageOptionsBuilder.displayer(FadeInBitmapDisplayer(250))
        mDisplayImageOptions = mDisplayImageOptionsBuilder.build()
        // Initial column count comes from resources; numColumns can change it later.
        mNumColumns = mContext.resources.getInteger(R.integer.library_grid_items)
        // Mode 0 opens the preferences file as private to the app.
        mBadgePrefs = mContext.getSharedPreferences(IssueManager.BADGE_NEW, 0)
        mHandler = Handler(Looper.getMainLooper())
    }
}
