/*
 * Shows a mixed list of folders and issues as a grid on top of a row-based adapter. getCount
 * reports rows, getView sizes each row and getItemRow fills a horizontal LinearLayout with one
 * ProductItemView per column, bound by getItemView. Folders and products are bound differently:
 * click listeners come from FolderClickListener or ItemViewHelper, and covers load through
 * Universal Image Loader. Searching goes through FolderFilter, which reads the unfiltered
 * mFolderData, walks nested sub folders and IssueManager's product list, then replaces mData with
 * the matches. setData swaps both lists and the filter's source together.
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
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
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
 * Populates the library grid with folders and issues, several items per row.
 */
class LibraryViewAdapter(mActivity: Activity, mData: MutableList<Any>) : BaseAdapter(), Filterable {
    /**
     * Scratch lists that FolderFilter's helpers share during one filtering pass: sub folders whose
     * name matches, and issues matched inside folders. performFiltering merges and clears them
     * after each pass, and publishResults clears them again when the result is empty.
     */
    var tempSubFolderList = ArrayList<Any>()
    var tempIssuesList = ArrayList<Any>()
    /**
     * Created lazily by getFilter; setData pushes new source data into it only once it exists.
     */
    var folderFiler: FolderFilter? =null
    /**
     * Items currently displayed; starts as the constructor list and is later replaced by filter
     * results or by setData.
     */
    protected var mData: MutableList<Any>
    /**
     * Unfiltered source for searches; publishResults changes only mData, so every new search
     * starts again from this full list.
     */
    var mFolderData: List<Any>
    protected var mActivity: Activity
    protected var mNumColumns: Int = 0
    /**
     * Private preferences file named by IssueManager.BADGE_NEW, opened once in init and read for
     * each product cell.
     */
    protected var mBadgePrefs: SharedPreferences
    /**
     * Holds the product bound most recently by getItemView and is overwritten for every product
     * cell, so each listener gets the product that was current when its cell was bound.
     */
    private var mProduct: ProductInfo? = null

    /**
     * Getter for Numcolumns
     * Setter for Numcolumns
     */
    var numColumns: Int
        get() = mNumColumns
        set(columns) {
            // The column count decides how items are chunked into rows, so changing it redraws the
            // list.
            mNumColumns = columns
            notifyDataSetChanged()
        }



    init {
        this.mActivity = mActivity
        this.mData = mData
        mFolderData = this.mData
        val res = this.mActivity.resources
        // Initial column count comes from resources; numColumns can change it later.
        mNumColumns = res.getInteger(R.integer.library_grid_items)
        mBadgePrefs = this.mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    override fun getCount(): Int {
        // Counts rows, not items: 7 items in 3 columns gives ceil(7 / 3) = 3 rows, the last
        // holding one item.
        return Math.ceil((mData.size * 1.0f / numColumns).toDouble()).toInt()
    }

    /**
     * Takes an item index (getItemRow passes row * columns + column), not a row index, walks the
     * list to it and returns null past the end.
     */
    override fun getItem(position: Int): Any? {
        var index = 0
        for (item in mData) {
            if (index == position) {
                return item
            }
            index++
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        // The row index serves as the id.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var columnWidth = 0
        if (parent != null) {
            // Column width comes from the parent's width, or from the recycled row's width when
            // there is no parent.
            columnWidth = parent.width / mNumColumns
        } else if (convertView != null) {
            columnWidth = convertView.width / mNumColumns
        }
        val paddingStartEnd = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // Example: parent 1080 px, 3 columns, margin 30 px gives 360 − (30 / 3 + 30) = 320 px per
        // cell; 3 × 320 plus the margins set in getItemRow (30+15, 15+15, 15+30) is exactly 1080.
        val paddingByDevice = (paddingStartEnd / mNumColumns + paddingStartEnd)
        val calculatedColumnWidth = columnWidth - paddingByDevice
        return getItemRow(position, convertView, calculatedColumnWidth, paddingStartEnd)
    }

    private fun getItemRow(position: Int, convertView: View?, calculatedColumnWidth: Int, paddingStartEnd: Int): LinearLayout {
        // A recycled row is reused with its existing children; only a new row is created empty
        // here.
        var ll = convertView as LinearLayout?
        if (ll == null) {
            ll = LinearLayout(mActivity)
            ll!!.orientation = LinearLayout.HORIZONTAL
        }

        for (i in 0 until mNumColumns) {
            // Row 2 with 3 columns covers items 6, 7 and 8.
            val itemPosition = position * mNumColumns + i

            var child: View? = ll!!.getChildAt(i)
            // A missing child means the slot is still empty and the view chosen below must be
            // added at index i.
            var recycleNewView = child == null

            if (itemPosition < mData!!.size) {
                val view = getItemView(itemPosition, child, calculatedColumnWidth)
                // getItemView hands back the same view when it can reuse it; otherwise the old
                // child is removed and the new one takes its slot.
                val recycleInnerView = view !== child
                if (recycleInnerView) {
                    if (child != null) {
                        ll!!.removeView(child)
                    }
                    child = view
                    recycleNewView = true
                }
                child!!.visibility = View.VISIBLE
            } else {
                // Slots past the end of the data get an invisible placeholder, so the last row
                // keeps the same cell widths and positions as full rows.
                if (child == null) {
                    child = View(mActivity)
                }
                child.visibility = View.INVISIBLE
            }

            if (recycleNewView) {
                ll!!.addView(child, i)
            }
            // After addView the child carries LinearLayout params, which this cast relies on.
            val lp = child!!.layoutParams as LinearLayout.LayoutParams
            lp.width = calculatedColumnWidth
            // Outer cells get the full margin on the outside and half inside, so neighbours sum to
            // one full margin between them; with a single column only this first branch applies.
            if (i == 0) {
                lp.setMargins(paddingStartEnd, 0, paddingStartEnd / 2, 0)
            } else if (i == mNumColumns - 1) {
                lp.setMargins(paddingStartEnd / 2, 0, paddingStartEnd, 0)
            } else {
                lp.setMargins(paddingStartEnd / 2, 0, paddingStartEnd / 2, 0)
            }
            child.layoutParams = lp
        }
        return ll
    }

    private fun getItemView(position: Int, convertView: View?, columnWidth: Int): View {
        var convertView = convertView
        // position is an item index here, so getItem returns the actual folder or product.
        val item = getItem(position)

        // Placeholder Views from getItemRow are not ProductItemView, so such a slot gets a freshly
        // inflated cell.
        if (convertView == null || convertView !is ProductItemView) {
            val inflater = LayoutInflater.from(mActivity)
            convertView = inflater.inflate(R.layout.issue_list_item, null, false)
        }
        val productView = convertView as ProductItemView

        val iv = ViewHolder.get(productView, R.id.image) as ImageView?
        val thumb = ViewHolder.get(productView, R.id.issue_thumbnail_frame) as View?
        val title = ViewHolder.get(productView, R.id.product_title) as TextView?
        val description = ViewHolder.get(productView, R.id.product_description) as TextView?
        val databaseDownloadButton = ViewHolder.get(productView, R.id.download_textview) as TextView?
        val badge = ViewHolder.get(productView, R.id.badge_frame) as View?
        val purchase = ViewHolder.get(productView, R.id.purchase_button) as Button?
        val download = ViewHolder.get(productView, R.id.download_button) as Button?
        val cancel = ViewHolder.get(productView, R.id.download_cancel_button) as Button?
        val read = ViewHolder.get(productView, R.id.read_button) as Button?
        val play = ViewHolder.get(productView, R.id.play_button) as Button?
        val favButton = ViewHolder.get(productView, R.id.favorite_button) as FavoriteStarView?
        val progress = ViewHolder.get(productView, R.id.download_progress) as ProgressBar?

        if(item is Folders) {
            // The folder is looked up again by id in IssueManager's folder data, and that stored
            // instance, not the list item, supplies the image URL and click listener; an item not
            // found there is returned unbound.
            val allFolders  = IssueManager.getInstance()?.foldersData
            if (allFolders != null) {
                for (folder in allFolders) {
                    if (folder.id == (item as Folders).id) {
                        var folderImagePath: String? = null
                        val service = FulfillmentService.getService()

                        // A cover URL is built only after the service has received its app config
                        // and that config has a folder image template; otherwise no image is
                        // requested for this cell.
                        if (service != null && service.mAppConfig != null && service.isAppConfigReceived) {
                            if (service.mAppConfig!!.folder_image_url_template != null) {
                                folderImagePath = FulfillmentHelper.generateCoverImageUrl(service.mAppConfig!!.folder_image_url_template!!, folder.id, false)
                            }
                        }
                        if (folderImagePath != null) {
                            // Brand colour while loading or for an empty URI, default folder image
                            // on failure, cached in memory and on disk, faded in over 250 ms.
                            val options = DisplayImageOptions.Builder()
                                    .showImageForEmptyUri(R.color.brand_background_color)
                                    .showImageOnLoading(R.color.brand_background_color)
                                    .showImageOnFail(R.drawable.default_folder)
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .displayer(FadeInBitmapDisplayer(250))!!
                                    .build()
                            val imageLoader = ImageLoader.getInstance()
                            imageLoader.displayImage(folderImagePath, iv!!, options)
                        }
                        // Folder cells show only cover and title, so each action control is
                        // hidden; the product branch makes the description visible again when a
                        // recycled cell is reused for an issue.
                        description?.visibility = View.GONE
                        databaseDownloadButton!!.visibility = View.GONE
                        badge!!.visibility = View.GONE
                        purchase!!.visibility = View.GONE
                        download!!.visibility = View.GONE
                        cancel!!.visibility = View.GONE
                        read!!.visibility = View.GONE
                        play!!.visibility = View.GONE
                        favButton!!.visibility = View.GONE
                        progress!!.visibility = View.GONE

                        // Example: a 320 px column with 8 px grid_item_padding leaves 304 px, so
                        // the thumbnail frame is (int)(304 × 1.33) = 404 px tall.
                        var folderItemViewColumnWidth = (columnWidth * 1.0f)
                        folderItemViewColumnWidth -= (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2f)
                        val photoHeight = (folderItemViewColumnWidth * 1.33f).toInt()
                        var thumbLayoutParams = thumb!!.layoutParams

                        thumbLayoutParams.height = photoHeight
                        thumb.layoutParams = thumbLayoutParams

                        // The listener gets the adapter, the stored folder, the list item and
                        // every view of the cell together with the column width.
                        iv!!.setOnClickListener(FolderClickListener(folder, this, item, iv, description, databaseDownloadButton, badge, purchase, download, cancel, read, play,
                                favButton, progress, columnWidth, thumb, title))
                        title!!.text = folder.name
                    }
                }
            }
        }




        if (item is ProductInfo) {
            // Products are matched by id against IssueManager's product list, which must be
            // non-null here, and the stored product is the one bound.
            val products = IssueManager.getInstance()!!.productList
            for (product in products!!) {
                if (product.id == (item as ProductInfo).id) {
                    mProduct = product
                    if (mProduct != null) {
                        productView.setProduct(mProduct!!)
                        // Progress is set only while downloading; the pair's second value is the
                        // maximum and its first the current amount, both converted to Int.
                        if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                            val downloadProgress = mProduct!!.downloadProgress
                            if (downloadProgress != null) {
                                progress!!.max = (downloadProgress!!.second!!).toInt()
                                progress.progress = (downloadProgress!!.first!!).toInt()
                            }
                        }
                        productView.onProductInfoChanged()

                        if (badge != null) {
                            // The badge flag is keyed by the product id as a string and defaults
                            // to hidden when no entry exists.
                            val showBadge = mBadgePrefs.getBoolean(mProduct!!.id.toString(), false)
                            badge.visibility = if (showBadge) View.VISIBLE else View.GONE
                        }

                        if (favButton != null) {
                            // Products of type 1 get no favourite star.
                            if (mProduct!!.type == 1) {
                                favButton.visibility= View.GONE
                            } else {
                                // Clearing the listener first keeps the previous item's listener
                                // from receiving this programmatic change of the checked state.
                                favButton.setOnCheckedChangeListener(null)
                                favButton.isChecked=(mProduct!!.isFavorite!!)
                                favButton.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(mProduct!!, badge!!, (mActivity as AlvaVexActivity) as FavoriteCallbacks))
                            }
                        }

                        // badge is force-unwrapped here, so product cells need a badge_frame view
                        // in the layout.
                        download!!.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, badge!!, null))
                        cancel!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, badge, null))
                        purchase!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, badge, null))
                        //The read action depends on the content type
                        if (mProduct!!.contentType == "html" ) {
                            read!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct!!.contentType == "pdf") {
                            read!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct!!.contentType == "grid") {
                            read!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else {
                            read!!.setOnClickListener(ItemViewHelper.ReadClickListener(mProduct!!, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }
                        // The play button gets a listener only for video content.
                        if (mProduct!!.contentType == "video") {
                            play!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }

                        val options = DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.color.brand_background_color)
                                .showImageOnLoading(R.color.brand_background_color)
                                .showImageOnFail(R.drawable.issue_cover_thumbnail)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(FadeInBitmapDisplayer(250))!!
                                .build()
                        val imageLoader = ImageLoader.getInstance()
                        imageLoader.displayImage(mProduct!!.coverUrl, iv!!, options)

                        // Same sizing as folder cells: column width minus padding on both sides,
                        // times 1.33 for the thumbnail height.
                        var cellWidth = (columnWidth * 1.0f)
                        cellWidth -= (mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2f)
                        val photoHeight = (cellWidth * 1.33f).toInt()
                        var thumbLayoutParams = thumb!!.getLayoutParams()
                        thumbLayoutParams.height = photoHeight
                        thumb.layoutParams = thumbLayoutParams

                        // Tapping the cover follows the same content-type choice, except that
                        // video opens the player and unknown types use ThumbNailClickListener.
                        if (mProduct!!.contentType == "html") {
                            iv.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct!!.contentType == "pdf") {
                            iv.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct!!.contentType == "video") {
                            iv.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else if (mProduct!!.contentType == "grid") {
                            iv.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        } else {
                            iv.setOnClickListener(ItemViewHelper.ThumbNailClickListener(mProduct!!, badge, (mActivity as FragmentActivity).supportFragmentManager))
                        }

                        //Assigning Product Title and Description to the appropriate ID
                        title!!.text = mProduct!!.title
                        // The description is shown explicitly because a recycled folder cell may
                        // have hidden it.
                        if (description != null) {
                            description.visibility = View.VISIBLE
                            description.text = mProduct!!.description
                        }
                    }
                }
            }
        }
        return productView
    }

    /**
     * Both the displayed list and the search source are replaced, and the existing filter is
     * pointed at the new source so later searches see it.
     */
    fun setData(foldersIssuesData: MutableList<Any>) {
       mData = foldersIssuesData
        mFolderData = mData
        folderFiler?.mFolderData = mFolderData
        notifyDataSetChanged()

    }
    /**
     * Getter for filter, created on first use
     */
    override fun getFilter(): Filter {
        // Built on first request from the current mFolderData.
        if ( folderFiler==null) {
            folderFiler = FolderFilter(mFolderData)
        }
        return folderFiler!!
    }

    /**
     * Filters folders, sub folders and issues by a search word
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {
        /**
         * Runs on Filter's worker thread and only builds the result list; publishResults applies
         * it on the UI thread. Matching is a case-insensitive substring test done by lowercasing
         * both sides.
         */
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            var filteredList: ArrayList<Any>
            val results = Filter.FilterResults()
            // An empty or null search word returns the full unfiltered list.
            if (constraint != null && constraint.length > 0) {
                filteredList = ArrayList<Any>()
                for (i in 0 until mFolderData.size) {
                    // For each top-level folder: collect matching sub folders into
                    // tempSubFolderList, collect matching issues into tempIssuesList, then keep
                    // the folder itself if its own name matches.
                    if (mFolderData.get(i) is Folders) {
                        val folders:Folders = mFolderData.get(i) as Folders
                        //1.Read all the sub folder and modify the list and add and assign it as new array list (sub level folders)
                        modifySubFolder(folders.subFoldersData, constraint)
                        //2. Read all the subfolder of the selected folder and add the matching issues to the issue list
                        filterSubFolder(folders, constraint)
                        if (folders.name!!.lowercase().contains(constraint.toString().lowercase())) {
                            //1.First, Filtered the selected folder and add to the array list
                            filteredList.add(folders)
                        }
                    }else if(mFolderData.get(i) is ProductInfo){
                        val array: ProductInfo = mFolderData.get(i) as ProductInfo
                        // Root-level products match on title or description; both must be
                        // non-null.
                        if (array.title!!.lowercase().contains(constraint.toString().lowercase())|| array.description!!.lowercase().contains(constraint.toString().lowercase())) {
                            //First check from the root level products ( title and description) and add to the list
                            filteredList.add(array)
                        }
                    }

                }
                // Results end up ordered as matching top-level folders and root products in source
                // order, then matching sub folders, then matching issues.
                if (tempSubFolderList.size > 0) {
                    //2 Finally, add all Filtered sub folder at different level to the existing filtered list
                    filteredList.addAll(tempSubFolderList)
                    tempSubFolderList.clear()
                    //Check for the duplicate if there is - remove  duplicate
                    if (filteredList.size > 1) {
                        try {
                            // distinct keeps the first occurrence of each equal element; if the
                            // cast throws, the error is printed and the list stays as it was.
                            filteredList = filteredList.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                if (tempIssuesList.size > 0) {
                    //2 Finally, add all Filtered issues at different level to the existing filtered list
                    filteredList.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    //Check for the duplicate if there is - remove  duplicate
                    if (filteredList.size > 1) {
                        try {
                            filteredList = filteredList.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                results.count = filteredList.size
                results.values = filteredList

            } else {
                // The source list itself is passed on, not a copy.
                results.count = mFolderData.size
                results.values = mFolderData
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            if (results != null && results.values != null) {
                // Only mData changes; mFolderData stays the full source for the next search.
                mData = results.values as MutableList<Any>
                // An empty result clears the scratch lists and posts SearchEvent(true) on the
                // default EventBus.
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                    val event = SearchEvent(true)
                    EventBus.getDefault().post(event)
                }
                notifyDataSetChanged()
            }
        }

        /**
         * Filter folders and sub folders by organizing parent and child folder in hierarchical order and check for the search keyword
         */
        fun filterSubFolder(folders: Folders, searchWord: CharSequence): Boolean {
            // Returns true as soon as any issue directly in this folder matches, without
            // descending further, so sub folder issues are collected only when none of the
            // folder's own issues match. Matching issues are added to tempIssuesList as a side
            // effect.
            val subFolders = folders.subFoldersData
            //1. Check the issues of the current folder for the searched word
            if (filterIssueInFolder(folders, searchWord)) return true
            if (subFolders != null && subFolders.size > 0 ) {
                //2 Check all the sub folders of this folder
                if (subFolders.size > 0) {
                    var found = false
                    for (subFolder in subFolders) {
                        // A sub folder name match only sets the return flag; adding the sub folder
                        // to results is done separately by modifySubFolder.
                        if (subFolder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                            found = true
                        }
                        //Recursive process over the nested sub folders
                        if (filterSubFolder(subFolder, searchWord)) found = true
                    }
                    return found
                }
            }
            return false
        }

        /**
         * Same walk for a nested sub folder: its own issues first, with an early return on a
         * match, then each child by name and by recursion.
         */
        fun filterSubFolder(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {
            val folders = subFolders.sub_folders
            //Check for the searched word inside the issue under particular sub folder and return
            if (filterIssueInSubFolder(subFolders, searchWord)) return true

            if (folders != null && folders.size > 0) {
                var found = false
                //2 Check all the sub folders
                for (folder in folders) {
                    if (folder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                        found = true
                    }
                    //Recursive process over the nested sub folders
                    if (filterSubFolder(folder, searchWord)) found = true
                }
                return found
            }
            return false
        }

        //Check the searchtext is matching with any folder issue
        fun filterIssueInFolder(folders: Folders, searchWord: CharSequence): Boolean {
            // Compares every product with every issue id of the folder, so the cost is products ×
            // ids; issue_ids must be non-null. A product listed twice is added twice, and
            // performFiltering's distinct merges the copies.
            var found = false
            val mProductList = IssueManager.getInstance()!!.productList
            for (product in mProductList!!) {
                val issueId = folders.issue_ids!!
                for (j in 0 until issueId.size) {
                    if (product.id == folders.issue_ids!![j]) {
                        if (product.title!!.lowercase().contains(searchWord.toString().lowercase())|| product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                            tempIssuesList.add(product)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * Same matching as filterIssueInFolder, applied to a sub folder's issue ids.
         */
        fun filterIssueInSubFolder(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {
            var found = false
            val mProductList = IssueManager.getInstance()!!.productList
            for (product in mProductList!!) {
                val issueId = subFolders.issue_ids!!
                for (j in 0 until issueId.size) {
                    if (product.id == subFolders.issue_ids!![j]) {
                        if (product.title!!.lowercase().contains(searchWord.toString().lowercase())|| product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                            tempIssuesList.add(product)
                            found = true
                        }
                    }
                }
            }
            return found
        }


        //Returns the first product that is not in the current data and whose title or description matches the searched text
        fun modifyProductList(searchWord: CharSequence): ProductInfo? {
            // Looks at IssueManager's full product list and skips products already displayed in
            // mData, then returns the first remaining one whose title or description contains the
            // search word, or null.
            val productListNew = IssueManager.getInstance()!!.productList
                for (product in productListNew!!) {
                if (!mData.contains(product)) {
                    if (product.title!!.lowercase().contains(searchWord.toString().lowercase())|| product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                        return product
                    }
                }
            }
            return null
        }


        //Recursive process over the nested sub folders, collecting the ones whose name matches
        fun modifySubFolder(subFolders: List<Folders.SubFolders>?, searchWord: CharSequence) {
            // Depth-first walk that recurses into children whether or not the parent matched, so
            // matches nested below a matching folder are collected too.
            if (subFolders != null && subFolders.size > 0) {
                for (i in 0 until subFolders.size) {
                    val folder: Folders.SubFolders = subFolders.get(i)
                    if (folder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                        subFolderList(folder)
                    }
                    if(folder.sub_folders!=null && folder.sub_folders!!.size>0) {
                        modifySubFolder(folder.sub_folders!!, searchWord)
                    }

                }
            }
        }

        fun subFolderList(subFolders: Folders.SubFolders) {
            // Copies the sub folder's name, children, issue ids and id into a new Folders object
            // so it can sit in the result list beside top-level folders.
            val subFolder = Folders()
            subFolder.name = subFolders.name
            subFolder.sub_folders = subFolders.sub_folders
            subFolder.issue_ids = subFolders.issue_ids
            subFolder.id = subFolders.id
            tempSubFolderList.add(subFolder)
            //Check for the duplicate if there is - remove  duplicate
            if (tempSubFolderList.size > 1) {
                // Deduplicates by equals after every addition; if the cast fails, the list keeps
                // the duplicate.
                val subTemp2 = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = subTemp2 as ArrayList<Any>
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

  companion object {
      /**
       * String constants visible within the module.
       */
      internal val FOLDERDATA = "mFolderData"
      internal val FOLDERTITLE =   "mFolderTitle"
      internal val ISSUESID =   "mIssuesId"
  }
}
