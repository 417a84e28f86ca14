/*
 * Lays out a mixed list of library sub-folders and products as a grid. Each adapter position is
 * one horizontal row of numColumns cells. getView sizes the cells, getItemRow recycles or adds the
 * per-column child views, and getItemView fills one cell and wires its click listeners; tapping a
 * folder opens a LibraryFolderViewDialog. Product cells are bound from IssueManager's product
 * list, and folder cells get a cover built from the app config. The inner FolderFilter searches
 * the list the adapter was built with, gathering matches from nested folders into the shared
 * tempSubFolderList and tempIssuesList, and publishResults swaps the matches into mData and
 * redraws.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * mData is the list currently drawn and is replaced by filter results. The casts in getItemView
 * require mActivity to be a FragmentActivity for dialogs and read listeners, and an
 * AlvaVexActivity for the favorite star listener.
 */
class LibraryFolderViewAdapter(protected var mActivity: Activity, protected var mData: List<Any>) : BaseAdapter(), Filterable {

    /**
     * Preferences file named by IssueManager.BADGE_NEW, holding one boolean per product id string
     * that decides whether the new badge shows.
     */
    protected var mBadgePrefs: SharedPreferences
    /**
     * Cells per row, read from R.integer.library_grid_items at construction. It is the divisor in
     * every width and index calculation, so it must be at least one.
     */
    protected var mNumColumns: Int = 0
    /**
     * Holds the product most recently bound in getItemView; each product cell drawn overwrites it.
     */
    private var mProduct: ProductInfo? = null
    private var mIssueIds: List<Long>? = null

    /**
     * Snapshot of the list passed in at construction. The filter searches this list, so a narrower
     * query starts again from everything rather than from the current matches.
     */
    var mFolderData: List<Any> = mData
    /**
     * Created lazily by getFilter and then reused for every search.
     */
    var folderFiler: FolderFilter? = null
    /**
     * Accumulators filled during performFiltering by the recursive folder helpers and drained into
     * the results. They live on the adapter so that every helper call in one search adds to the
     * same lists.
     */
    var tempSubFolderList = ArrayList<Any>()
    var tempIssuesList = ArrayList<Any>()

    /**
     * Setting a new count redraws, because getCount and the row layout both depend on it.
     */
    var numColumns: Int
        get() = mNumColumns
        set(numColumns) {
            mNumColumns = numColumns
            this.notifyDataSetChanged()
        }

    init {
        mNumColumns = mActivity.resources.getInteger(R.integer.library_grid_items)
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    override fun getCount(): Int {
        // Counts rows, not items. For 7 items in 3 columns, 7 / 3 is about 2.33, which rounds up
        // to 3 rows, the last with one filled cell. The float division keeps the remainder so that
        // a partial row is counted.
        return Math.ceil((mData.size * 1f / numColumns).toDouble()).toInt()
    }

    /**
     * Takes an item index into mData, not a row position; getItemView calls it with the cell's
     * data index. It walks the list and returns null when the index is past the end.
     */
    override fun getItem(position: Int): Any? {
        var p = 0
        for (prod in mData) {
            if (p++ == position) {
                return prod
            }
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Each cell gets an equal share of the parent's width. With neither a parent nor a
        // recycled view, the width stays zero.
        var itemWidth = 0
        if (parent != null) {
            itemWidth = parent.width / mNumColumns
        } else if (convertView != null) {
            itemWidth = convertView.width / mNumColumns
        }
        val margin = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // Removes each cell's share of the outer and inner margins so the row fills the parent
        // exactly. With a 900 px parent, 3 columns and a 30 px margin, itemWidth is 300 and
        // actualWidth is 300 - (10 + 30) = 260. The margins set in getItemRow add 30+15, 15+15 and
        // 15+30, so 3 × 260 + 120 = 900.
        val actualWidth = itemWidth - (margin / mNumColumns + margin)

        return getItemRow(position, convertView, actualWidth, margin)
    }

    /**
     * Reuses the recycled row when given one and keeps its children, so child i is handed back to
     * getItemView as that column's convertView.
     */
    private fun getItemRow(position: Int, convertView: View?, actualWidth: Int, margin: Int): LinearLayout {
        var itemRow = convertView as LinearLayout?
        if (itemRow == null) {
            itemRow = LinearLayout(mActivity)
            itemRow.orientation = LinearLayout.HORIZONTAL
        }

        for (i in 0 until mNumColumns) {
            // Row-major mapping from row and column to item: in 3 columns, row 2 column 1 reads
            // item 7.
            val dataIndex = mNumColumns * position + i
            var newlyCreated = false
            var itemView: View? = itemRow.getChildAt(i)
            newlyCreated = itemView == null
            if (dataIndex < mData.size) {
                val tempItemView = getItemView(dataIndex, itemView, actualWidth)
                // getItemView may inflate a fresh view when the old child is not a
                // ProductItemView. The old child is then removed and the new one inserted at the
                // same column index, so later columns keep their positions.
                if (tempItemView != itemView) {
                    if (itemView != null) {
                        itemRow.removeView(itemView)
                    }
                    newlyCreated = true
                }
                itemView = tempItemView
                itemView.visibility = View.VISIBLE
            } else {
                // Columns past the end of the data keep an invisible placeholder instead of being
                // removed. This way the filled cells of the last row keep the same width and
                // positions as in full rows.
                if (itemView == null) {
                    itemView = View(mActivity)
                }
                itemView.visibility = View.INVISIBLE
            }

            if (newlyCreated) {
                itemRow.addView(itemView, i)
            }

            // The cast relies on the child having LinearLayout.LayoutParams, which the row's
            // addView supplies for views added without any.
            val layoutParams = itemView.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = actualWidth

            // Outer edges get the full margin and inner edges half, so two neighbouring cells
            // together leave one full margin between them.
            if (i == 0) {
                layoutParams.setMargins(margin, 0, margin / 2, 0)
            } else if (i == mNumColumns - 1) {
                layoutParams.setMargins(margin / 2, 0, margin, 0)
            } else {
                layoutParams.setMargins(margin / 2, 0, margin / 2, 0)
            }

            itemView.layoutParams = layoutParams
        }

        return itemRow
    }

    private fun getItemView(position: Int, convertView: View?, actualWidth: Int): View {
        // position here is the data index. The item is either a Folders.SubFolders or a
        // ProductInfo; any other type falls through both branches and leaves the view as it was.
        val item = getItem(position)
        var itemView: View? = convertView


        // Only a ProductItemView is reused. Anything else, including the invisible placeholders,
        // is replaced by a newly inflated issue_list_item, whose root must be a ProductItemView
        // for the cast below.
        if (itemView == null || itemView !is ProductItemView) {
            val inflater = LayoutInflater.from(mActivity)
            itemView = inflater.inflate(R.layout.issue_list_item, null, false)
        }

        val productItemView = itemView as ProductItemView
        // Child views are looked up by id through ViewHolder. Several are dereferenced with !!
        // below, so the layout must contain them.
        val thumbnail = ViewHolder.get<ImageView>(itemView, R.id.image)
        val thumbnailFrame = ViewHolder.get<View>(itemView, R.id.issue_thumbnail_frame)
        val titleView = ViewHolder.get<TextView>(itemView, R.id.product_title)
        val descriptionView = ViewHolder.get<TextView>(itemView, R.id.product_description)
        val downloadingTextView = ViewHolder.get<TextView>(itemView, R.id.download_textview)
        val newBadgeFrame = ViewHolder.get<View>(itemView, R.id.badge_frame)
        val purchaseButton = ViewHolder.get<Button>(itemView, R.id.purchase_button)
        val downloadButton = ViewHolder.get<Button>(itemView, R.id.download_button)
        val cancelDownloadButton = ViewHolder.get<Button>(itemView, R.id.download_cancel_button)
        val readButton = ViewHolder.get<Button>(itemView, R.id.read_button)
        val playButton = ViewHolder.get<Button>(itemView, R.id.play_button)
        val favoriteButton = ViewHolder.get<FavoriteStarView>(itemView, R.id.favorite_button)
        val downloadProgressBar = ViewHolder.get<ProgressBar>(itemView, R.id.download_progress)

        if (item is Folders.SubFolders) {
            // The cover stays null, and no image is requested, unless the fulfillment service
            // exists, has received its app config, and that config carries a folder image
            // template.
            var folderCover: String? = null
            val fulfillmentService = FulfillmentService.getService()
            if (fulfillmentService != null && fulfillmentService.isAppConfigReceived()) {
                val appConfig = fulfillmentService.mAppConfig!!
                if (appConfig.folder_image_url_template != null) {
                    folderCover = FulfillmentHelper.generateCoverImageUrl(appConfig.folder_image_url_template!!, item.id, false)
                }
            }

            if (folderCover != null) {
                val mOptionsMap: DisplayImageOptions
                val defaultDrawable: Int

                defaultDrawable = R.drawable.default_folder


                val mImageLoaderBuilder: DisplayImageOptions.Builder
                // Shows the brand colour while loading or for an empty address, and the default
                // folder drawable on failure. Images are cached in memory and on disk and fade in
                // over 250 ms.
                mImageLoaderBuilder = DisplayImageOptions.Builder().showImageForEmptyUri(R.color.brand_background_color)
                        .showImageOnLoading(R.color.brand_background_color).showImageOnFail(defaultDrawable).cacheInMemory(true).cacheOnDisk(true)
                        .displayer(FadeInBitmapDisplayer(250))

                mOptionsMap = mImageLoaderBuilder.build()

                ImageLoader.getInstance().displayImage(folderCover, thumbnail!!, mOptionsMap)

            }

            // Folder cells show only the cover and title, so every purchase, download, read, play,
            // favorite, badge and progress control is hidden; a recycled product cell would
            // otherwise keep them visible.
            if (descriptionView != null) {
                descriptionView!!.visibility = View.GONE
            }
            downloadingTextView!!.visibility = View.GONE
            newBadgeFrame!!.visibility = View.GONE
            purchaseButton!!.visibility = View.GONE
            downloadButton!!.visibility = View.GONE
            cancelDownloadButton!!.visibility = View.GONE
            readButton!!.visibility = View.GONE
            playButton!!.visibility = View.GONE
            favoriteButton!!.visibility = View.GONE

            downloadProgressBar!!.visibility = View.GONE

            // Frame height is the usable width times 1.33. With actualWidth 260 and
            // grid_item_padding 10, (260 - 20) × 1.33 = 319.2, truncated to 319.
            val frame_image_height = ((actualWidth.toFloat() * 1f - mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2f) * 1.33f).toInt()
            val issueFrameLayoutParams = thumbnailFrame!!.layoutParams
            issueFrameLayoutParams.height = frame_image_height
            thumbnailFrame!!.layoutParams = issueFrameLayoutParams

            val subFolder: Folders.SubFolders
            subFolder = item
            // On tap, builds the folder's contents at that moment: its child folders first, then
            // the products from IssueManager whose ids appear in issue_ids, in product-list order.
            // An id listed twice in issue_ids adds its product twice. The list goes to a
            // LibraryFolderViewDialog under FOLDERDATA, with the folder name under FOLDERTITLE.
            thumbnail!!.setOnClickListener {
                val subFolderData = ArrayList<Any>()
                val subIssuesData = ArrayList<Any>()
                subFolderData.addAll(subFolder.sub_folders!!)
                for (product in IssueManager.getInstance()!!.productList) {
                    for (index in 0 until subFolder.issue_ids!!.size) {
                        if (product.id == subFolder.issue_ids!![index]) {
                            subIssuesData.add(product)
                        }
                    }
                }
                subFolderData.addAll(subIssuesData)
                val folderViewDialog = LibraryFolderViewDialog()
                val bundle = Bundle()
                bundle.putSerializable(FOLDERDATA, subFolderData)
                bundle.putString(FOLDERTITLE, subFolder.name)
                folderViewDialog.arguments = bundle
                // The cast requires mActivity to be a FragmentActivity.
                folderViewDialog.show((mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
            }

            titleView!!.text = item.name
        }

        if (item is ProductInfo) {
            // Binds IssueManager's own instance with the same id rather than the item held in
            // mData, so the cell reflects that instance's state, progress and favorite flag. When
            // no product matches, the cell is left as it was.
            for (product in IssueManager.getInstance()!!.productList) {
                if (product.id == item.id) {
                    mProduct = product
                    if (mProduct != null) {
                        productItemView.setProduct(product)
                        // Progress is a pair in which second is the maximum and first the current
                        // value; it is read only while the product is downloading.
                        if (product.state == ProductInfo.STATE_DOWNLOADING || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                            val progress = product.downloadProgress
                            if (progress != null) {
                                downloadProgressBar!!.max = progress.second.toInt()
                                downloadProgressBar.progress = progress.first.toInt()
                            }
                        }
                        productItemView.onProductInfoChanged()

                        if (newBadgeFrame != null) {
                            // The badge shows only when the preference stored under the product id
                            // is true; a missing key counts as false.
                            if (mBadgePrefs.getBoolean(product.id.toString(), false)) {
                                newBadgeFrame!!.visibility = View.VISIBLE
                            } else {
                                newBadgeFrame!!.visibility = View.GONE
                            }
                        }

                        /**
                         * Adds Favorite Button functionality
                         */
                        if (favoriteButton != null) {
                            // Products of type 1 get no favorite star.
                            if (product.type == 1) {
                                favoriteButton!!.visibility = View.GONE
                            } else {
                                // The old listener is removed before setChecked, so restoring the
                                // stored state on a recycled view does not fire the previous
                                // product's listener. A listener for this product is then
                                // attached.
                                favoriteButton!!.setOnCheckedChangeListener(null)
                                favoriteButton!!.setChecked(product.isFavorite!!)
                                favoriteButton!!.setOnCheckedChangeListener(
                                        ItemViewHelper.FavoriteCheckedChangeListener(product, newBadgeFrame!!,
                                                mActivity as AlvaVexActivity))
                            }
                        }



                        // PRODUCT IS NOT YET DOWNLOADED
                        downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(product, newBadgeFrame!!, null))
                        cancelDownloadButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(product, newBadgeFrame, null))
                        // IF PRODUCT IS NOT PURCHASED
                        purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(product, newBadgeFrame, null))

                        // PRODUCT IS ALREADY DOWNLOADED
                        if (product.contentType != null && product.contentType.equals("html")) {

                            // The read action follows contentType: html opens the zip reader, pdf
                            // the PDF reader, grid the grid reader, and any other or null value
                            // the generic reader. The comparison is exact and case-sensitive.
                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(product, newBadgeFrame, fm))
                        } else if (product.contentType != null && product.contentType.equals("pdf")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(product, newBadgeFrame, fm))
                        } else if (product.contentType != null && product.contentType.equals("grid")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(product, newBadgeFrame, fm))
                        } else {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, newBadgeFrame, fm))
                        }

                        // Only video content gets a play listener.
                        if (product.contentType != null && product.contentType.equals("video")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(product, newBadgeFrame, fm))
                        }
                        var mOptionsMap: DisplayImageOptions
                        var defaultDrawable: Int

                        // Same image options as folder cells, except that a failed load shows the
                        // issue cover thumbnail.
                        defaultDrawable = R.drawable.issue_cover_thumbnail


                        /**
                         * Fetches The Cover Image
                         */
                        val mImageLoaderBuilder: DisplayImageOptions.Builder
                        mImageLoaderBuilder = DisplayImageOptions.Builder().showImageForEmptyUri(R.color.brand_background_color)
                                .showImageOnLoading(R.color.brand_background_color).showImageOnFail(defaultDrawable).cacheInMemory(true).cacheOnDisk(true)
                                .displayer(FadeInBitmapDisplayer(250))

                        mOptionsMap = mImageLoaderBuilder.build()

                        // Loads the product's cover URL into the thumbnail.
                        ImageLoader.getInstance().displayImage(product.coverUrl, thumbnail!!, mOptionsMap)


                        // Same height formula as folder cells, so both kinds of cell line up in a
                        // row.
                        val frame_image_height = ((actualWidth.toFloat() * 1f - mActivity.resources.getDimension(R.dimen.grid_item_padding) * 2f) * 1.33f).toInt()
                        val issueFrameLayoutParams = thumbnailFrame!!.layoutParams
                        issueFrameLayoutParams.height = frame_image_height
                        thumbnailFrame!!.layoutParams = issueFrameLayoutParams

                        // Thumbnail taps follow contentType like the read button, except that
                        // video plays and any other type uses ThumbNailClickListener instead of
                        // the generic reader.
                        if (product.contentType != null && product.contentType.equals("html")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            thumbnail!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(product, newBadgeFrame, fm))
                        } else if (product.contentType != null && product.contentType.equals("pdf")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            thumbnail!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(product, newBadgeFrame, fm))
                        } else if (product.contentType != null && product.contentType.equals("video")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            thumbnail!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(product, newBadgeFrame, fm))
                        } else if (product.contentType != null && product.contentType.equals("grid")) {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            thumbnail!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(product, newBadgeFrame, fm))
                        } else {

                            var fm = (mActivity as FragmentActivity).supportFragmentManager
                            thumbnail!!.setOnClickListener(ItemViewHelper.ThumbNailClickListener(product, newBadgeFrame, fm))
                        }

                        titleView!!.text = product.title
                        // The description is made visible again because a folder cell hides it on
                        // the same recycled view.
                        if (descriptionView != null) {
                            descriptionView!!.setVisibility(View.VISIBLE)
                            descriptionView!!.setText(product.description)
                        }
                    }
                }
            }
        }

        return itemView
    }


    /**
     * Returns the same FolderFilter on every call, built over mFolderData the first time.
     */
    override fun getFilter(): Filter {
        if (folderFiler == null) {
            folderFiler = FolderFilter(mFolderData)
        }
        return folderFiler as FolderFilter
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread.
     * performFiltering writes the adapter's temp lists, and publishResults replaces mData.
     */
    inner class FolderFilter(var mFolderData: List<Any>) : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // A null or empty query restores the full original list.
            if (constraint == null || constraint.isEmpty()) {
                results.count = mFolderData.size
                results.values = mFolderData
            } else {

                var data = ArrayList<Any>()
                for (i in mFolderData.indices) {
                    // Sub-folders are searched by name through their whole tree, with matches
                    // copied into tempSubFolderList. Their products are checked through
                    // filterSubFolder, and matches go into tempIssuesList.
                    if (mFolderData[i] is SubFolders) {
                        val subfolder = mFolderData[i] as SubFolders
                        modifySubFolder(subfolder, constraint)
                        filterSubFolder(subfolder, constraint)
                    } else if (mFolderData[i] is ProductInfo) {
                        val product = mFolderData[i] as ProductInfo
                        // Top-level products match when the query appears in the title or
                        // description, compared after lowercasing both sides.
                        if (product.title!!.lowercase().contains(constraint.toString().lowercase())
                                || product.description!!.lowercase().contains(constraint.toString().lowercase())) {
                            data.add(product)
                        }
                    }
                }

                // Folder matches follow the top-level products, and issue matches come after them.
                // Each temp list is cleared once copied, so the next search starts empty. distinct
                // keeps the first of equal elements; if casting its result throws, the exception
                // is printed and data keeps its duplicates.
                if (tempSubFolderList.size > 0) {
                    data.addAll(tempSubFolderList)
                    tempSubFolderList.clear()
                    if (data.size > 1) {
                        try {
                            data = data.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                if (tempIssuesList.size > 0) {
                    data.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if (data.size > 1) {
                        try {
                            data = data.distinct() as ArrayList<Any>
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                results.count = data.size
                results.values = data
            }
            return results
        }

        /**
         * Any non-null result replaces mData, so getCount and getItem see only the matches until
         * the next search. An empty result also clears the temp lists.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                mData = results.values as MutableList<Any>
                if (mData.isEmpty()) {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                }
                notifyDataSetChanged()
            }
        }

        /**
         * subfolder entry point for searchview
         * @param folders - to search the properties
         * @param searchWord - text to search subfolder & folder properties
         */
        fun filterSubFolder(folders: Folders, searchWord: CharSequence): Boolean {

            // Folders-level version of the search below, walking subFoldersData instead of
            // sub_folders. It returns true as soon as this folder's own products match; otherwise
            // it is true when any child's name or subtree matches.
            val data = folders.subFoldersData
            if (filterIssueInFolder(folders, searchWord)) {
                return true
            }
            if (data != null && data.isNotEmpty()) {
                if (data!!.isNotEmpty()) {
                    var found = false
                    for (subFolder in data) {
                        // A child's name match only sets the flag; collecting matching folders is
                        // left to modifySubFolder.
                        if (subFolder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                            found = true
                        }
                        if (filterSubFolder(subFolder, searchWord)) found = true
                    }
                    return found
                }
            }
            return false
        }

        /**
         * Returns true at once when this folder's own products match, without descending further.
         * Otherwise it checks each child's name and recurses, so found is true when any child
         * matched by name or by subtree. Matching products are collected into tempIssuesList as a
         * side effect.
         */
        fun filterSubFolder(subFolders: SubFolders, searchWord: CharSequence): Boolean {
            val data = subFolders.sub_folders
            if (filterIssueInSubFolder(subFolders, searchWord)) {
                return true
            }

            if (data != null && data.isNotEmpty()) {
                var found = false
                for (j in data.indices) {
                    if (data[j].name!!.lowercase().contains(searchWord.toString().lowercase())) {
                        found = true
                    }
                    if (filterSubFolder(data[j], searchWord)) found = true
                }
                return found
            }
            return false
        }

        /**
         * Adds to tempIssuesList every product from IssueManager whose id is in this folder's
         * issue_ids and whose title or description contains the query, ignoring case. issue_ids
         * must be non-null.
         */
        fun filterIssueInFolder(folders: Folders, searchWord: CharSequence): Boolean {
            var found = false
            for (product in IssueManager.getInstance()!!.productList) {
                for (index in folders.issue_ids!!.indices) {
                    if (product.id == folders.issue_ids!![index]) {
                        if (product.title!!.lowercase().contains(searchWord.toString().lowercase())
                                || product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                            tempIssuesList.add(product)
                            found = true
                        }

                    }
                }
            }
            return found
        }

        /**
         * Same check and collection as filterIssueInFolder, for a SubFolders node.
         */
        fun filterIssueInSubFolder(subFolders: SubFolders, searchWord: CharSequence): Boolean {
            var found = false
            for (product in IssueManager.getInstance()!!.productList) {
                for (index in subFolders.issue_ids!!.indices) {
                    if (product.id == subFolders.issue_ids!![index]) {
                        if (product.title!!.lowercase().contains(searchWord.toString().lowercase())
                                || product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                            tempIssuesList.add(product)
                            found = true
                        }
                    }
                }
            }
            return found
        }

        /**
         * Returns the first product from IssueManager that is not already in mData and whose title
         * or description contains the query, ignoring case, or null when there is none.
         */
        fun modifyProductList(searchWord: CharSequence): ProductInfo? {
            for (product in IssueManager.getInstance()!!.productList) {
                if (!mData.contains(product)) {
                    if (product.title!!.lowercase().contains(searchWord.toString().lowercase())
                            || product.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                        return product
                    }
                }
            }
            return null
        }

        /**
         * Null or empty lists are skipped. Each folder is handled by the single-folder overload,
         * which recurses back here for its children.
         */
        fun modifySubFolder(subFolders: List<SubFolders>?, searchWord: CharSequence) {
            if (subFolders != null && subFolders.isNotEmpty()) {
                for (i in subFolders.indices) {
                    modifySubFolder(subFolders[i], searchWord)
                }
            }
        }

        /**
         * Depth-first: a matching folder is copied before its descendants, and the search
         * continues below a match, so nested matches are all collected.
         */
        fun modifySubFolder(internalSubFolder: SubFolders, searchWord: CharSequence) {
            if (internalSubFolder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                subFolderList(internalSubFolder)
            }

            if (internalSubFolder.sub_folders != null && internalSubFolder.sub_folders!!.size > 0) {
                modifySubFolder(internalSubFolder.sub_folders, searchWord)
            }
        }

        /**
         * The copy shares the original's sub_folders and issue_ids lists, so opening it in the
         * dialog shows the same contents. After each add the list is reduced with distinct; if
         * casting the result throws, the exception is printed and duplicates remain.
         */
        fun subFolderList(subFolders: SubFolders) {
            val folders = SubFolders()
            folders.name = subFolders.name
            folders.sub_folders = subFolders.sub_folders
            folders.issue_ids = subFolders.issue_ids
            folders.id = subFolders.id
            tempSubFolderList.add(folders)
            if (tempSubFolderList.size > 1) {
                val list = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = list as ArrayList<Any>
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }


    }

    companion object {

        /**
         * Bundle keys under which a folder tap passes its contents and title to
         * LibraryFolderViewDialog.
         */
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"
    }

}
