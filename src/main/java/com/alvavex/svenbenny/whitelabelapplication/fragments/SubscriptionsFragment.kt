/*
 * Shows a dialog that lists the subscription products held by IssueManager. Each row shows the
 * product title and description, each hidden when empty, and a purchase button labelled with the
 * price. Tapping the button posts a PurchaseProductEvent on the default EventBus, where a
 * subscriber elsewhere handles the purchase. The adapter works on a copy of the product list taken
 * when the view is created. newInstance gives the dialog a style without a title.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent

import de.greenrobot.event.EventBus

/**
 * Displays a dialog with all inventory products that are of item type Subscription
 *
 */
class SubscriptionsFragment : DialogFragment() {

    private var mListView: ListView?=null
    private var mAdapter: SubscriptionAdapter? =null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns no view if inflation yields null.
        val root = inflater.inflate(R.layout.subscriptions_list_view, container, false) ?: return null

        mListView = root.findViewById<View>(R.id.subscriptions_list) as ListView
        // Copies the list so that the adapter's add and remove calls change this copy and not
        // IssueManager's list.
        val products = ArrayList(IssueManager.getInstance()!!.subscriptionProducts)
        // The resource id argument is unused: the adapter passes 0 to ArrayAdapter and inflates
        // its own row layout in getView.
        mAdapter = SubscriptionAdapter(this.activity!!, 0, products)
        mListView!!.adapter = mAdapter

        return root
    }

    override fun onDestroyView() {
        // Detaches the adapter before the view hierarchy is torn down.
        mListView!!.adapter = null
        super.onDestroyView()
    }

    internal class SubscriptionAdapter(context: Context, textViewResourceId: Int, objects: ArrayList<ProductInfo>) : ArrayAdapter<ProductInfo>(context, 0, objects) {

        /**
         * Each listener holds the product for its row. getView sets a new listener every time, so
         * a recycled row never keeps the previous row's product.
         */
        internal class PurchaseClickListener(private val product: ProductInfo) : View.OnClickListener {

            override fun onClick(v: View) {
                EventBus.getDefault().post(PurchaseProductEvent(product))
            }
        }

        override fun getView(position: Int, convertView: View?,
                             parent: ViewGroup): View? {
            var convertView = convertView
            val product = getItem(position)
            // A recycled row is reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.subscriptions_list_item, parent, false)
            }
            if (convertView == null) {
                LogUtils.e(LOG_TAG, "Unable to inflate subscriptions_list_item")
                return null
            }
            // The !! requires every item in the list to be non-null.
            val title = product!!.title
            val titleView = convertView!!.findViewById<View>(R.id.product_title) as TextView
            if (TextUtils.isEmpty(title)) {
                titleView.visibility = View.GONE
            } else {
                titleView.text = title
                titleView.visibility = View.VISIBLE
            }

            val description = product.description
            val descriptionView = convertView.findViewById<View>(R.id.product_description) as TextView
            if (TextUtils.isEmpty(description)) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.text = description
                descriptionView.visibility = View.VISIBLE
            }

            val purchaseButton = convertView.findViewById<View>(R.id.purchase_button) as Button
            purchaseButton.setOnClickListener(PurchaseClickListener(product))
            purchaseButton.text = product.price

            return convertView
        }

        /**
         * For each incoming product, the loop removes the first existing item with the same id,
         * then super.addAll appends the whole collection. For example, [A, B] plus [B', C] gives
         * [A, B', C]. Breaking right after remove keeps the index loop from running on a list that
         * has shrunk.
         */
        override fun addAll(collection: Collection<ProductInfo>) {
            // Make sure to remove any subscription items that are already in the list
            val count = this.count
            for (newItem in collection) {
                var i = 0
                while (i < this.count) {
                    val oldItem = this.getItem(i)!!
                    if (oldItem.id == newItem.id) {
                        remove(oldItem)
                        break
                    }
                    ++i
                }
            }

            super.addAll(collection)
        }
    }

    companion object {
        private const val LOG_TAG = "SubscriptionsFragment"


        /**
         * A theme of 0 keeps the default theme for STYLE_NO_TITLE.
         */
        fun newInstance(): SubscriptionsFragment {
            val frag = SubscriptionsFragment()
            frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return frag
        }
    }

}
