/*
 * Lays out downloaded library items as a grid inside a list by packing several items into each
 * horizontal row view, and filters them against a search query. getView works out a column width,
 * getItemRow creates or reuses the row's LinearLayout and fills each slot, and getItemView binds
 * one product's cover, texts, badge, favourite star and button listeners. FolderFilter searches
 * mIssueData, the unfiltered source, and publishes matches into mData, which is what the grid
 * shows. Folder matches come from folder names, nested sub-folder names, and titles or
 * descriptions of issues that IssueManager's product list holds under the folder's issue ids.
 * setData resets mData, mIssueData and the filter's source together.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import de.greenrobot.event.EventBus

/**
 * Adapter positions are row indices. Each row holds up to mNumColumns items taken from mData in
 * order.
 */
class LibraryFolderDownloadedIssuesAdapter(protected var mActivity: Activity, protected var mData: List<ProductInfo>) : BaseAdapter(),
        Filterable {

    /**
     * Items per row, read from a resource at construction and changeable through setNumColumns.
     */
    protected var mNumColumns: Int = mActivity.resources.getInteger(R.integer.library_grid_items)
    /**
     * Built once in init and shared by every cover image load.
     */
    protected val mDisplayImageOptions: DisplayImageOptions
    /**
     * Boolean per product, keyed by the product id as a string; true shows the "new" badge frame.
     */
    protected var mBadgePrefs: SharedPreferences
    /**
     * Shared across the recursive sub-folder search: once it is set, remaining sibling loops stop
     * and the value is returned as the match result.
     */
    var filterSubFolderResult: Boolean = false
    /**
     * Unfiltered source the filter searches; it starts as the same list as mData.
     */
    var mIssueData: List<Any> = mData
    /**
     * Created lazily by getFilter and updated by setData.
     */
    var folderFiler: FolderFilter? = null

    init {
        // Badge flags live in a private preferences file whose name is IssueManager.BADGE_NEW.
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW,
                Context.MODE_PRIVATE)

        // Empty URLs and loading states show the brand background colour, failures show the
        // thumbnail drawable, and loaded covers are cached in memory and on disk and fade in over
        // 250 ms.
        val mDisplayImageOptionsBuilder = DisplayImageOptions.Builder()
        mDisplayImageOptionsBuilder.showImageForEmptyUri(R.color.brand_background_color)
        mDisplayImageOptionsBuilder.showImageOnLoading(R.color.brand_background_color)
        mDisplayImageOptionsBuilder.showImageOnFail(R.drawable.issue_cover_thumbnail)
        mDisplayImageOptionsBuilder.cacheInMemory(true)
        mDisplayImageOptionsBuilder.cacheOnDisk(true)
        mDisplayImageOptionsBuilder.displayer(FadeInBitmapDisplayer(250))
        mDisplayImageOptions = mDisplayImageOptionsBuilder.build()
    }

    /**
     * Notifying is needed because getCount and every row's layout depend on the column count.
     */
    fun setNumColumns(numColumns: Int) {
        mNumColumns = numColumns
        notifyDataSetChanged()
    }

    fun getNumColumns(): Int {
        return mNumColumns
    }

    /**
     * Row count, rounded up. For example, 7 items in 3 columns gives 2.33, so 3 rows; the last row
     * shows one item and two invisible slots. An empty list gives 0 rows.
     */
    override fun getCount(): Int {
        return Math.ceil((1.0f * mData.size / getNumColumns()).toDouble()). toInt()
    }

    /**
     * Walks mData up to the given item index and returns null past the end instead of throwing.
     * getItemView calls it with an item index, not a row index.
     */
    override fun getItem(position: Int): ProductInfo? {
        var i = 0
        for (product in mData) {
            if (i == position)
                return product
            i++
        }
        return null
    }

    /**
     * Ids are simply the row position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Column width comes from the parent's width, or from the recycled view's width if there is no
     * parent. For example, a parent of 1080 px, 3 columns and a 24 px margin give 360, then 360 -
     * (8 + 24) = 328 px per item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView
        var columnwidth = 0
        if (parent != null) {
            columnwidth = parent.width / mNumColumns
        } else if (v != null) {
            columnwidth = v.width / mNumColumns
        }

        val horizontalMargin = mActivity.resources
                .getDimension(R.dimen.library_horizontal_margin).toInt()
        val horizontalMarginBetween = horizontalMargin / mNumColumns
        columnwidth -= horizontalMarginBetween + horizontalMargin

        v = getItemRow(position, v, columnwidth, horizontalMargin)
        return v
    }

    /**
     * A recycled row must be the LinearLayout this method built earlier. Child index i in the row
     * is the slot for column i.
     */
    private fun getItemRow(position: Int, row: View?, columnwidth: Int, horizontalMargin: Int): LinearLayout {
        var layout: LinearLayout? = null
        if (row == null) {
            layout = LinearLayout(mActivity)
            layout.orientation = LinearLayout.HORIZONTAL
        } else {
            layout = row as LinearLayout?
        }

        var childView: View?

        for (i in 0..mNumColumns - 1) {
            // Item index for this slot. For example, row 2, column 1 with 3 columns is item 7.
            val currentPosition = position * mNumColumns + i

            childView = layout!!.getChildAt(i)

            // A child is added when the slot is empty, or when getItemView returned a different
            // view than the one there. The old view is then removed and the new one is inserted at
            // the same index, so the slot order stays intact.
            var addChild = childView == null
            val oldChildView = childView
            if (currentPosition < mData.size) {
                childView = getItemView(currentPosition,
                        childView, columnwidth)

                if (childView != oldChildView) {
                    if (oldChildView != null) {
                        layout.removeView(oldChildView)
                    }
                    addChild = true
                }
                childView!!.visibility = View.VISIBLE
            } else {
                // Slots past the end of the data keep their view, or get a plain View, and are
                // made INVISIBLE rather than GONE. They still take a column's width, so a short
                // last row stays aligned with the rows above.
                if (childView == null) {
                    childView = View(mActivity)
                }
                childView.visibility = View.INVISIBLE
            }

            if (addChild) {
                layout.addView(childView, i)
            }

            // Views added without layout params get LinearLayout defaults from addView, so this
            // cast holds for every child in the row.
            val lp = childView!!.layoutParams as LinearLayout.LayoutParams
            lp.width = columnwidth
            // The outer slots get the full margin on the screen edge and half on the inner side,
            // and the middle slots get half on both sides. With a 24 px margin, neighbouring items
            // end up 12 + 12 = 24 px apart, the same as the edge margin.
            if (i == 0) {
                lp.setMargins(horizontalMargin, 0,
                        horizontalMargin / 2, 0)
            } else if (i == mNumColumns - 1) {
                lp.setMargins(horizontalMargin / 2, 0,
                        horizontalMargin, 0)
            } else {
                lp.setMargins(horizontalMargin / 2, 0,
                        horizontalMargin / 2, 0)
            }
            childView.layoutParams = lp
        }

        return layout!!
    }

    /**
     * Reuses the recycled view only if it is a ProductItemView; otherwise it inflates a fresh item
     * layout. When getItem returns null, the view comes back unbound.
     */
    private fun getItemView(position: Int, row: View?, columnwidth: Int): View? {
        var v = row
        val product = getItem(position)

        if (v == null || !(v is ProductItemView)) {
            v = LayoutInflater.from(mActivity).inflate(
                    R.layout.issue_list_item, null, false)
        }

        v as ProductItemView

        val itemImageView = ViewHolder.get<View>(v, R.id.image) as ImageView?
        val thumbnailFrame = ViewHolder.get<View>(v, R.id.issue_thumbnail_frame)
        val titleTextView = ViewHolder.get<View>(v, R.id.product_title) as TextView?
        val descriptionTextView = ViewHolder.get<View>(v, R.id.product_description) as TextView?
        ViewHolder.get<View>(v, R.id.download_textview)
        val newBadge = ViewHolder.get<View>(v, R.id.badge_frame)
        val buyButton = ViewHolder.get<View>(v, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get<View>(v, R.id.download_button) as Button?
        val downloadCancelButton = ViewHolder.get<View>(v, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get<View>(v, R.id.read_button) as Button?
        val playButton = ViewHolder.get<View>(v, R.id.play_button) as Button?
        val favoriteButton = ViewHolder.get<View>(v, R.id.favorite_button) as FavoriteStarView?
        val progressBar = ViewHolder.get<View>(v, R.id.download_progress) as ProgressBar?

        if (product != null) {
            // The product is set first and the progress bar is filled next, both before
            // onProductInfoChanged is called on the item view.
            v.setProduct(product)
            // progress bar
            if (product.state == ProductInfo.STATE_DOWNLOADING || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                // The pair is used as (current, maximum). For example, (30, 120) sets the bar's
                // max to 120 and its progress to 30.
                val progress = product.downloadProgress
                if (progress != null) {
                    progressBar!!.max = progress.second.toLong().toInt()
                    progressBar.progress = progress.first.toLong().toInt()
                }
            }
            v.onProductInfoChanged()

            if (newBadge != null) {
                // The badge shows only when the preferences hold true under this product's id; a
                // missing key counts as false.
                newBadge.visibility = if (mBadgePrefs.getBoolean(product.id.toString(), false)) View.VISIBLE else View.GONE
            }
            // type 1 items get no favorite star
            if (favoriteButton != null) {
                if (product.type == 1) {
                    favoriteButton.visibility = View.GONE
                } else {
                    // The listener is cleared before isChecked is set, so setting the state on a
                    // recycled view does not reach a listener still bound to the product shown
                    // before. The activity must be an AlvaVexActivity for the callback cast.
                    favoriteButton.setOnCheckedChangeListener(null)
                    favoriteButton.isChecked = product.isFavorite!!
                    val favoriteCallbacks: FavoriteCallbacks = mActivity as AlvaVexActivity


                    favoriteButton.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(product, newBadge!!, favoriteCallbacks))
                }
            }





            // newBadge is asserted non-null here, so the item layout must contain the badge frame.
            // The same frame goes to the cancel, purchase and read listeners below.
            downloadButton!!
                    .setOnClickListener(ItemViewHelper.DownloadClickListener(
                            product, newBadge!!, null))


            // Cancel download button
            downloadCancelButton!!.setOnClickListener(ItemViewHelper
                    .CancelDownloadClickListener(product, newBadge, null))






            buyButton!!.setOnClickListener(ItemViewHelper
                    .PurchaseClickListener(product, newBadge, null))


            //"read" Button
            if (product.contentType != null && product.contentType.equals("html")) {
                // HTML Content
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(product, newBadge, fm))
            } else if (product.contentType != null && product.contentType.equals("pdf")) {
                val fm = (mActivity as FragmentActivity).supportFragmentManager
                readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(product, newBadge, fm))
            } else if (product.contentType != null && product.contentType.equals("grid")) {
                val fm = (mActivity as FragmentActivity).supportFragmentManager
                readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(product, newBadge, fm))
            } else {
                // any other content type
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, newBadge, fm))
            }

            // A play listener is attached only for video content.
            if (product.contentType != null && product.contentType.equals("video")) {

                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(product, newBadge, fm))
            }


            val imageLoader = ImageLoader.getInstance()
            imageLoader.displayImage(product.coverUrl, itemImageView!!,
                    mDisplayImageOptions)


            // The cover frame gets a portrait height of 1.33 times the column width minus padding
            // on both sides. For example, a 328 px column with 8 px padding gives 1.33 × 312 = 414
            // px.
            val paddingDp = mActivity.resources.getDimension(
                    R.dimen.grid_item_padding) * 2
            val newHeight = (1.33f * (columnwidth.toFloat() - paddingDp)).toInt()

            // non-square
            var params: ViewGroup.LayoutParams = thumbnailFrame!!.layoutParams
            params.height = newHeight
            thumbnailFrame.layoutParams = params


            // Tapping the cover follows the same content-type split as the read button, except
            // that video plays directly and unknown types use the thumbnail listener.
            if (product.contentType != null && product.contentType.equals("html")) {
                // HTML Content
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                itemImageView.setOnClickListener((ItemViewHelper.ReadZipClickListener(product, newBadge, fm)))


            } else if (product.contentType != null && product.contentType.equals("pdf")) {
                // PDF Content
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                itemImageView.setOnClickListener((ItemViewHelper.ReadPDFClickListener(product, newBadge, fm)))

            } else if (product.contentType != null && product.contentType.equals("video")) {
                // VIDEO Content
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                itemImageView.setOnClickListener((ItemViewHelper.PlayVideoClickListener(product, newBadge, fm)))

            } else if (product.contentType != null && product.contentType.equals("grid")) {
                // GRID

                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                itemImageView.setOnClickListener((ItemViewHelper.ReadGridClickListener(product, newBadge, fm)))
            } else {
                // any other content type
                val fm = (mActivity as FragmentActivity)
                        .supportFragmentManager
                itemImageView.setOnClickListener((ItemViewHelper.ThumbNailClickListener(product, newBadge, fm)))
            }

            // The title view is required, while the description view is optional in the layout.
            titleTextView!!.text = product.title

            if (descriptionTextView != null) {
                descriptionTextView.text = product.description
            }


        }

        return v
    }

    /**
     * Replacing all three lists drops any filtered view, and it makes the next search run over the
     * new data instead of the list the filter was first built with.
     */
    fun setData(foldersIssuesData: List<ProductInfo>) {
        this.mData = foldersIssuesData
        this.mIssueData = foldersIssuesData
        folderFiler?.mFolderData = foldersIssuesData
        notifyDataSetChanged()
    }

    /**
     * The filter is built from whatever mIssueData holds at the first call; later data reaches it
     * through setData.
     */
    override fun getFilter(): Filter {
        if (folderFiler == null) {
            folderFiler = FolderFilter(mIssueData)
        }
        return folderFiler as FolderFilter
    }

    /**
     * mFolderData may mix Folders and ProductInfo entries, and the search handles each kind
     * separately.
     */
    inner class FolderFilter(
            var mFolderData: List<Any>
    ) : Filter() {

        /**
         * Null results are ignored. An empty result still replaces mData and also posts
         * SearchEvent(true) on the default EventBus before the grid refreshes.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                mData = results.values as List<ProductInfo>
                if (mData.isEmpty()) {
                    EventBus.getDefault().post(SearchEvent(true))
                }
                notifyDataSetChanged()

            }
        }

        /**
         * Matching is a case-insensitive substring test. An empty or null query returns the whole
         * source unchanged. A folder is kept when its name contains the query or something beneath
         * it matches; an issue is kept when its title or description contains the query.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()

            if (constraint != null && constraint.length > 0) {
                val foldersFilterList = ArrayList<Any>()
                for (dataItem in 0..this.mFolderData.size - 1) {

                    if (this.mFolderData[dataItem] is Folders) {


                        var folder: Folders = mFolderData[dataItem] as Folders

                        val haveSubFolders = filterSubFolder(folder, constraint)
                        if (haveSubFolders) {
                            // The shared flag is cleared once this folder has matched, so the next
                            // top-level folder starts its sub-folder search with the flag unset.
                            filterSubFolderResult = false
                        }
                        val folderTitle = folder.name!!.lowercase()
                        if (folderTitle.contains(constraint.toString().lowercase()) || haveSubFolders) {
                            foldersFilterList.add(folder)
                        }
                    }


                    if (this.mFolderData[dataItem] is ProductInfo) {

                        var issue: ProductInfo = mFolderData[dataItem] as ProductInfo
                        val issueTitle = issue.title!!.lowercase()

                        if (issueTitle.contains(constraint.toString().lowercase()) ||
                                issue.description!!.lowercase().contains(constraint.toString().lowercase())) {
                            foldersFilterList.add(issue)
                        }
                    }
                }

                filterResults.count = foldersFilterList.size
                filterResults.values = foldersFilterList

            } else {
                filterResults.count = this.mFolderData.size
                filterResults.values = this.mFolderData
            }

            return filterResults
        }

        /**
         * Checks the folder's own issues first, then each sub-folder's name, then recurses into
         * that sub-folder, and returns at the first match. For example, with folder A, sub-folder
         * B and B's child C named "sports", the query "sport" matches A through C.
         */
        private fun filterSubFolder(folder: Folders, searchWord: CharSequence): Boolean {
            val allSubFoldersArray = folder.subFoldersData //get all sub folders of current folder
            val haveIssues = filterIssueInFolder(folder, searchWord) //check if there are issues(by issue_id of folder) that match with search query
            if (haveIssues) return true

            if (allSubFoldersArray != null && allSubFoldersArray.size > 0) {


                    for (subFolder in allSubFoldersArray) {
                        val folderTitle = subFolder.name!!.lowercase()
                        if (folderTitle.contains(searchWord.toString().lowercase())) {

                            return true
                        } else {

                            val nextFolder = filterSubFolder(subFolder, searchWord)
                            if (nextFolder) return true
                        }
                    }
                }


            return false

        }

        /**
         * Unlike the folder-level search, this one reports through filterSubFolderResult. A match
         * sets the flag, later loop iterations break on it, and the flag is returned even though
         * the recursive call's own return value is not used.
         */
        private fun filterSubFolder(subFolder: Folders.SubFolders, searchWord: CharSequence): Boolean {
            val currentChildForThisSubFolder = subFolder.sub_folders
            val haveIssues = filterIssueInSubFolder(subFolder, searchWord)
            if (!filterSubFolderResult && haveIssues) {
                filterSubFolderResult = true
                return true
            }

            if (!filterSubFolderResult && currentChildForThisSubFolder != null && currentChildForThisSubFolder.size > 0) {
                for (i in currentChildForThisSubFolder.indices) {
                    val subFolderItem = currentChildForThisSubFolder[i]
                    val folderTitle = subFolderItem.name!!.lowercase()
                    if (folderTitle.contains(searchWord.toString().lowercase())) {
                        filterSubFolderResult = true
                        return true
                    }
                    if (!filterSubFolderResult) {
                        filterSubFolder(subFolderItem, searchWord)
                    } else break
                }

            }
            return filterSubFolderResult
        }

        /**
         * For each product in IssueManager's list, compares its id with every id in the folder's
         * issue_ids, giving products × ids comparisons. issue_ids must not be null, and matched
         * products must have a title and a description.
         */
        private fun filterIssueInFolder(folder: Folders, searchWord: CharSequence): Boolean {


                for (product in IssueManager.getInstance()!!.productList) {
                    for (issueIdInChildFolder in folder.issue_ids!!.indices) {
                        if (product.id == folder.issue_ids!![issueIdInChildFolder]) {

                            val issueTitle = product.title!!.lowercase()

                            if (issueTitle.contains(searchWord.toString().lowercase()) ||
                                    product.description!!.lowercase().contains(searchWord.toString().lowercase())) {

                                return true
                            }
                        }
                    }
                }


            return false
        }

        /**
         * Same test as filterIssueInFolder, applied to a sub-folder's issue_ids.
         */
        private fun filterIssueInSubFolder(subFolder: Folders.SubFolders, searchWord: CharSequence): Boolean {

                for (product in IssueManager.getInstance()!!.productList) {
                    for (issueIdInChildFolder in subFolder.issue_ids!!.indices) {
                        if (product.id == subFolder.issue_ids!![issueIdInChildFolder]) {

                            val issueTitle = product.title!!.lowercase()

                            if (issueTitle.contains(searchWord.toString().lowercase()) ||
                                    product.description!!.lowercase().contains(searchWord.toString().lowercase())) {


                                return true
                            }
                        }
                    }
                }

            return false
        }
    }

}
