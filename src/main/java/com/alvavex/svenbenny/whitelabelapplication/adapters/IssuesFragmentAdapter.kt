package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.DownloadedIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment

/**
 * Adapter set for use with the tabs in the Issue View. This will generate requested elements.
 */
class IssuesFragmentAdapter(c: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val mFragmentList = ArrayList<TitleFragment>()
    private var mCategories: Categories? = null
    private var mGeneration = 0L

    interface TitleFragment {
        fun getTitle(): String?
    }

    init {
        // These fixed tabs always occupy positions 0 to 2, and category tabs are appended after
        // them.
        mFragmentList.add(AllIssueFragment(c.resources.getString(R.string.all_issues_title)))
        mFragmentList.add(EntitlementsFragment(c.resources.getString(R.string.my_issues_title)))
        mFragmentList.add(DownloadedIssuesFragment(c.resources.getString(R.string.downloaded_issues_title)))
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentList[position].getTitle()
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position] as Fragment
    }

    /**
     * FragmentPagerAdapter finds existing fragments by item id. Category ids carry mGeneration in
     * the upper 32 bits so a new category set never reuses a cached fragment at the same position.
     * Example: generation 2, position 3 gives 8589934595. The three fixed tabs keep their position
     * as id.
     */
    override fun getItemId(position: Int): Long {
        if (mFragmentList[position] is CategoryFragment)
            return (mGeneration shl 32) + position
        return position.toLong()
    }

    /**
     * Appends a [CategoryFragment] for each [Category] of the given [Categories],
     * replacing any category fragments added before.
     * @param categories The [Categories] whose entries get their own fragment.
     */
    fun setCategories(categories: Categories) {
        /* Nothing to do if the same categories are already set */
        if (mCategories != null) {
            if (mCategories == categories)
                return

            /* Remove all category fragments */
            var i = mFragmentList.size - 1
            // Walks backwards so removeAt never shifts an index not yet visited.
            while (i >= 0) {
                if (mFragmentList[i] is CategoryFragment)
                    mFragmentList.removeAt(i)
                --i
            }
        }

        // Bumped before adding, so the new fragments get ids distinct from the removed ones.
        ++mGeneration
        mCategories = categories
        // Throws if categories has a null list.
        for (c in mCategories!!.categories!!)
            mFragmentList.add(CategoryFragment(c))
        notifyDataSetChanged()
    }

    fun setRefreshedCategories(categories: Categories) {
        // Builds the new list apart from mFragmentList and swaps it in afterwards. Non-category
        // fragments keep their order and the new categories go after them.
        val fragments = ArrayList<TitleFragment>()
        if (mCategories != null) {
            if (mCategories == categories)
                return

            /* Remove all category fragments */
            val size = mFragmentList.size
            for (i in 0..size - 1) {
                try {
                    if (mFragmentList[i] !is CategoryFragment)
                        fragments.add(mFragmentList[i])
                } catch (e: Exception) {
                }

            }
        } else
            fragments.addAll(mFragmentList)

        for (c in categories.categories!!)
            fragments.add(CategoryFragment(c))
        mFragmentList.clear()
        mFragmentList.addAll(fragments)
        ++mGeneration
        mCategories = categories
        notifyDataSetChanged()
    }

    /**
     * If the state contains entries for [Category], create a new
     * [CategoryFragment] instance for each entry and restore them.
     * @param state The bundle containing the entries for each category. This will
     * be the result of a call to `saveState()`.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        super.restoreState(state, loader)
        if (!(state is Bundle))
            return

        // On a fresh adapter mCategories is null, so setCategories below only appends.
        val bundle = state as Bundle?
        if (bundle!!.containsKey(CATEGORIES_KEY)) {
            val categories = sGson.fromJson(bundle.getString(CATEGORIES_KEY), Categories::class.java)
            setCategories(categories)
        }
    }

    /**
     * Save the state of this adapter by saving the [Categories] as JSON.
     * @return a [Bundle] containing the serialized categories.
     */
    override fun saveState(): Parcelable? {
        // A Bundle is always returned; it is empty when no categories were set.
        val bundle = Bundle()
        if (mCategories != null)
            bundle.putString(CATEGORIES_KEY, sGson.toJson(mCategories))
        return bundle
    }

    /**
     * Forces every page to be re-queried on notifyDataSetChanged, since the category tabs can
     * change.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    companion object {

        private val CATEGORIES_KEY = "categories"
        internal val sGson: Gson = GsonBuilder().create()
    }
}
