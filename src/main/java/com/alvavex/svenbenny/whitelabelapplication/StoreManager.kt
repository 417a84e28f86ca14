package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent
import com.alvavex.svenbenny.billingmanager.BillingManager
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import de.greenrobot.event.EventBus

/**
 * Manages the in-app purchase billing access.
 *
 * Make sure to call [.handleActivityResult]
 * from the corresponding Activity method.
 *
 */

class StoreManager
/**
 * To be able to intercept when the WhiteLabelActivity starts.
 */

private constructor () : Application.ActivityLifecycleCallbacks {

    // The most recently started WhiteLabelActivity; purchases are launched from it.
    private var mActivity: Activity? = null

    private var mInitialized: Boolean = false

    init {
        sBillingManager = BillingManager.INSTANCE
    }

    // True only when the init event reported success and the billing manager itself also reports
    // being initialized.
    val isInitialized: Boolean
        get() {
            if (mInitialized) {
                if (sBillingManager!!.isInitialized) {
                    return true
                }
            }
            return false
        }

    /**
     * @return the current billing client currently in use (if any).
     */

    var storeType: Int = 0
        private set

    val storeIdentifier: String
        get() {
            return getStoreIdentifier(storeType)
        }


    /**
     * Listener for the [.purchase] call.
     */
    interface OnPurchaseIssueListener {
        /**
         *
         * @param result the result of the purchase request. One of the RESULT_X constants.
         */
        fun onPurchaseComplete(result: Int, product: ProductInfo)
    }

    /**
     * Listener for the [.getBillingDetails] call.
     */
    interface OnGetBillingDetailsResultListener {
        /**
         *
         * @param result the result of the request. One of the RESULT_X constants.
         * @param map    on success contains a list of product details linked to the ids given in [.getBillingDetails].
         */
        fun onGetBillingDetailsResult(result: Int, map: LongSparseArray<BillingProduct>?)
    }

    /**
     * Currently all purchases are reported through [OnPurchaseIssueListener].<br></br>
     * Use FulfillmentService.getService().requestLibraryUpdate() to update the library.
     */
    interface OnPurchasesUpdatedListener {
        /**
         *
         * @param result  the result of the request. One of the RESULT_X constants.
         * @param changed whether the user-owned purchases actually changed.
         */
        fun onPurchasesUpdated(result: Int, changed: Boolean)
    }

    /**
     * Initializes the billing manager for the given store.
     *
     * @param applicationContext The application context. (Do **not** pass in the activity object!)
     * @param store              One of the STORE_X constants to specify the billing provider.
     */

    private fun initialize(applicationContext: Context, store: Int) {

        // initialize can run on every WhiteLabelActivity start until initialized, and EventBus
        // throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Set before init, so storeIdentifier reflects the configured store even if initialization
        // later fails.
        storeType = store
        sBillingManager!!.init(getBillingManagerType(store), applicationContext)

    }


    // Called by EventBus. Only response code 0 counts as success, and a later event with another
    // code marks the manager uninitialized again.
    fun onEvent(event: BillingManagerInitCompleteEvent) {
        mInitialized = event.mResponscode == 0
    }


    /**
     * Forwards the activity result to the billing manager.
     *
     * @param requestCode as defined by the billing provider.
     * @param resultCode  as defined by the billing provider.
     * @param data        as defined by the billing provider.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive before initialization are dropped.
        if (!isInitialized) {
            return
        }
        sBillingManager!!.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Orders the store to purchase a product.
     *
     * @param product  to be bought.
     * @param listener to be notified about the result of this operation.
     */
    fun purchase(product: ProductInfo, listener: OnPurchaseIssueListener) {
        // Without initialization, the listener is called synchronously and no store request is
        // made.
        if (!isInitialized) {
            listener.onPurchaseComplete(StoreManager.RESULT_NOT_INITIALIZED, product)
            return
        }
        val prod = BillingProduct(product.productIdentifier, product.type)
        sBillingManager!!.purchase(mActivity, prod, PurchaseCallback(product, listener))
    }

    /**
     * Queries the store for product details.
     *
     * @param products the products to query details for.
     * @param listener to be notified about the result of this operation.
     */

    fun getBillingDetails(products: Collection<ProductInfo>, listener: OnGetBillingDetailsResultListener) {

        // A pull-to-refresh lets the query go ahead even when the manager is not initialized.
        if (!isInitialized && AlvaVexActivity.PULLTOREFRESH_CALLED == false) {
            listener.onGetBillingDetailsResult(RESULT_NOT_INITIALIZED, null)
        } else {
            val billingProducts: MutableCollection<BillingProduct> = ArrayList()
            for (product in products) {
                val sku = product.productIdentifier
                // Products with a null or empty SKU are never queried, so they never appear in the
                // result map.
                if (!TextUtils.isEmpty(sku)) {
                    billingProducts.add(BillingProduct(sku, product.type))
                }
            }
            // The callback keeps billingProducts so that a busy response can resend the same list.
            sBillingManager!!.getBillingDetails(billingProducts, BillingDetailsCallback(listener, products, billingProducts))
        }

    }

    /**
     * Queries the clients for purchase history information.
     *
     */
    fun updatePurchases() {

        // Same gate as getBillingDetails: skipped only when neither initialized nor
        // pull-to-refresh was called.
        if (!isInitialized && AlvaVexActivity.PULLTOREFRESH_CALLED == false) {
            return
        }

        sBillingManager!!.updatePurchases(LibraryUpdateListener)


    }
    

    /**
     * @return whether the billing manager reports the product as owned; false if not initialized.
     */
    @Throws(UnsupportedOperationException::class)
    fun isProductOwned(product: BillingProduct): Boolean {
        // Before initialization, every product is reported as not owned without asking the billing
        // manager.
        if (!isInitialized) {
            return false
        }
        return sBillingManager!!.isProductOwned(product)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    // Only a WhiteLabelActivity triggers initialization. If both resource flags are true, Amazon
    // takes precedence; if neither is set, STORE_NONE is used.
    override fun onActivityStarted(activity: Activity) {
        if (activity is WhiteLabelActivity) {
            if (!isInitialized) {
                var store = STORE_NONE
                if (activity.resources.getBoolean(R.bool.store_amazon)) {
                    store = STORE_AMAZON
                } else if (activity.resources.getBoolean(R.bool.store_google)) {
                    store = STORE_GOOGLE
                }
                initialize(activity.applicationContext, store)
            }
            // Updated on every start, even when already initialized, so purchases use the current
            // activity.
            mActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // Tears down only when the activity is really finishing, not on a configuration change,
        // and only when pull-to-refresh was not called. Once the lifecycle callbacks are
        // unregistered, later activity starts no longer reinitialize this instance.
        if (activity is WhiteLabelActivity && !activity.isChangingConfigurations && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
            EventBus.getDefault().unregister(this)
            mInitialized = false
            if (sBillingManager != null) {
                sBillingManager!!.onDestroy()
            }
            val application = activity.getApplication()
            application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    // Maps billing manager response codes to RESULT_X constants, e.g. 4 becomes
    // RESULT_USER_CANCELED (2). 1, 2 and any unknown code become RESULT_ERROR (-1).
    private fun getResult(billingResponse: Int): Int {
        when (billingResponse) {
            1001 -> return RESULT_PURCHASE_IN_PROGRESS
            0 -> return RESULT_SUCCESSFUL
            1, 2 -> return RESULT_ERROR
            3 -> return RESULT_VERIFICATION_FAILED
            4 -> return RESULT_USER_CANCELED
            5 -> return RESULT_ITEM_UNAVAILABLE
            6 -> return RESULT_ALREADY_OWNED
            else -> return RESULT_ERROR
        }
    }

    // The listener may be null; in that case the outcome is only logged.
    private inner class PurchaseCallback(private val product: ProductInfo, private val listener: StoreManager.OnPurchaseIssueListener?) : BillingManager.PurchaseListener {

        override fun onPurchaseResponse(responseCode: Int, billingProduct: BillingProduct?) {
            if (listener == null) {
                LogUtils.w(LOG_TAG, "Purchase is complete but has no listener. product: " + product)
                return
            }
            listener.onPurchaseComplete(getResult(responseCode), product)
        }


    }

    private inner class BillingDetailsCallback(private val listener: StoreManager.OnGetBillingDetailsResultListener?, products: Collection<ProductInfo>, var billingProducts: Collection<BillingProduct>)
        : BillingManager.BillingDetailsListener {

        /**
         * Maps each SKU to the caller's ProductInfo so responses can be keyed by ProductInfo.id.
         * If two products share a SKU, the later one wins.
         */
        private val productsById: MutableMap<String, ProductInfo>

        init {
            productsById = HashMap<String, ProductInfo>()
            for (product in products) {
                product.productIdentifier?.let { productsById.put(it, product) }
            }
        }

        override fun onBillingDetailsResponse(responseCode: Int, products: Collection<BillingProduct>?) {
            if (listener == null) {
                LogUtils.w(LOG_TAG, "ProductDetails is complete but has no listener.")
                return
            }
            // the billing manager is busy: queue the request again
            if (responseCode == 2) {
                onProductDetailsCallBusy(this)
                return
            }
            // Products the store returns with an unrequested SKU are dropped. A null product list
            // gives an empty map, not null, along with the mapped result code.
            val response = LongSparseArray<BillingProduct>()
            if (products != null) {
                for (productdetail in products) {
                    val productInfo = productsById[productdetail.sku]
                    if (productInfo != null) {
                        response.put(productInfo.id, productdetail)
                    }
                }
            }

            listener.onGetBillingDetailsResult(getResult(responseCode), response)
        }


    }


    // Re-enqueues the same SKU list with the same callback, so the retried answer comes back to
    // onBillingDetailsResponse.
    private fun onProductDetailsCallBusy(callback: StoreManager.BillingDetailsCallback) {

        sBillingManager!!.enqueueGetProductDetails(callback.billingProducts, callback)
    }

    companion object {

        private val LOG_TAG = "StoreManager"

        val STORE_NONE = 0

        val STORE_AMAZON = 1

        val STORE_GOOGLE = 2

        /**
         * RESULT_X values are this class's own codes, separate from the billing manager's response
         * codes.
         */
        val RESULT_SUCCESSFUL = 1

        val RESULT_USER_CANCELED = 2

        val RESULT_ERROR = -1
        val RESULT_ITEM_UNAVAILABLE = 3
        val RESULT_ALREADY_OWNED = 4
        val RESULT_VERIFICATION_FAILED = 5
        val RESULT_PURCHASE_IN_PROGRESS = 6
        val RESULT_NOT_INITIALIZED = 99

        @Volatile
        private var sManager: StoreManager? = null
        /**
         * Assigned from BillingManager.INSTANCE when the singleton is constructed.
         */
        private var sBillingManager: BillingManager? = null

        // maps a STORE_X constant to the billing manager's store type
        private fun getBillingManagerType(store: Int): Int {
            // Any value other than STORE_AMAZON or STORE_GOOGLE maps to 0.
            if (store == STORE_AMAZON) {
                return 1
            } else if (STORE_GOOGLE == store) {
                return 2
            }
            return 0
        }

        /**
         * Returns an empty string for STORE_NONE or any unknown store.
         */
        fun getStoreIdentifier(store: Int): String {
            if (store == STORE_AMAZON) {
                return "amazon"
            } else if (STORE_GOOGLE == store) {
                return "google"
            }
            return ""
        }

        /**
         * Return the singleton Instance that you can manipulate at Application Level and Share by all Activities.
         */
        @JvmStatic
        fun getInstance() = instance

        /**
         * Renames the JVM getter so it does not clash with the explicit getInstance() function
         * above for Java callers.
         */
        @get:JvmName("instanceProperty")
        val instance: StoreManager?
            get() {
                // Double-checked locking: only the first caller creates the instance, and the
                // @Volatile field lets other threads see the finished object.
                if (sManager == null) {
                    synchronized(StoreManager::class.java) {
                        if (sManager == null) {
                            sManager = StoreManager()
                        }
                    }
                }
                return sManager
            }
    }
}
