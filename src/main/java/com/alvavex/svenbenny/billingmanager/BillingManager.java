package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavex.svenbenny.amazon.AmazonBillingHandler;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.googlebilling.GoogleBillingHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Uses a {@link IBillingHandler} to get details about IAP items and purchase them.
 * All actions are async, so the result have to be returned through the given listeners.
 */
public class BillingManager implements IBillingHandlerListener {

    private static final String LOG_TAG = BillingManager.class.getSimpleName();
    private static boolean DEBUG = false;

    /**
     * Eager singleton. All state except the caches is static, so every caller shares it.
     */
    public static final BillingManager INSTANCE = new BillingManager();

    /* singleton vars */
    private static IBillingHandler sBillingHandler;
    /**
     * A non-null listener means a request of that kind is in flight. At most one runs per kind;
     * each is cleared when the handler's callback arrives.
     */
    private static PurchaseListener sPurchaseListener;
    private static BillingDetailsListener sBillingDetailsListener;
    private static UpdateListener sUpdateListener;
    private static boolean isInitialized;

    /** The amazon manager */
    public static final int AMAZON = 1;
    /** The google billing */
    public static final int GOOGLE = 2;
    /** No billing system */
    public static final int NONE = 0;

    /**
     * RESPONSE_OK matches IBillingHandlerListener.RESPONSE_CODE_OK. The 1000-range codes lie
     * outside the handler's codes 0 to 6.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_FAIL = 1000;
    public static final int RESPONSE_PURCHASE_IN_PROGRESS = 1001;


    /**
     * A cache of the {@link BillingProduct}s retrieved from the handler so far, keyed by sku.
     * The cache stores every detail that was accessed successfully.
     */
    private Map<String, BillingProduct> mProductDetailCache = new HashMap<>();
    /**
     * A queue for incoming requests to get details of IAP items.
     * Detail requests, which come in while another request is in progress will be cached and
     * called afterwards (in the order they were received).
     */
    private Queue<ProductDetailsRequest> mProductDetailsQueue = new ArrayDeque<>();

    private BillingManager() {
    }

    /**
     * Initializes the {@link BillingManager} if no billing handler has been created yet.
     *
     * @param storeType use {@link BillingManager#AMAZON} for Amazon and {@link BillingManager#GOOGLE} for Google
     * @param context   A Context that belongs to (preferably is) the currently active Activity.
     */
    public void init(int storeType, Context context) {
        // Only the first handler is kept. A later call with another storeType is ignored until
        // onDestroy clears it.
        if (sBillingHandler != null) {
            return;
        }

        if (storeType == NONE) {
            // NONE and unknown store types leave the handler null. isInitialized stays false, so
            // the guarded methods return early.
            isInitialized = false; //sollte sowieso schon falsch sein
        } else if (storeType == AMAZON) {
            sBillingHandler = new AmazonBillingHandler();
        } else if (storeType == GOOGLE) {
            // Copies the current flag before the Google handler is created; later changes go
            // through setDebug.
            GoogleBillingHandler.DEBUG = DEBUG;
            sBillingHandler = new GoogleBillingHandler();
        }

        if (sBillingHandler != null) {
            // isInitialized turns true only once the handler reports RESPONSE_CODE_OK in
            // onInitialized. No public key is passed.
            sBillingHandler.init(context, null, this);
        }
    }

    /**
     * @return True if this singleton has been initialized, otherwise false
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Call this in the onDestroy method of the Activity calling this class. Notifies the
     * billing handler and releases it.
     */
    public void onDestroy() {
        if (sBillingHandler != null) {
            sBillingHandler.notifyApplicationDestroy();
            // Clearing the handler lets a later init create a fresh one.
            sBillingHandler = null;
        }
    }

    /**
     * Purchase (or subscribe to) a certain product.
     * This purchase is async, i.e. a boolean indicating success has to be returned by the handler's listener.
     *
     * @param activity Activity that did the request for a purchase
     * @param product  The BillingProduct to be purchased
     * @param listener the listener, which is called once the purchase went through
     */
    public void purchase(Activity activity, final BillingProduct product, PurchaseListener listener) {
        // Unlike the other requests, this is not guarded by isInitialized, so init must have
        // created a handler first. The busy reply uses 1001, not RESPONSE_CODE_BUSY.
        if (sPurchaseListener != null) {
            //there is already a purchase running, so we send back a message
            listener.onPurchaseResponse(RESPONSE_PURCHASE_IN_PROGRESS, product);
            return;
        }
        // The listener is set before calling the handler, so a synchronous onPurchaseComplete
        // still finds it.
        sPurchaseListener = listener;
        sBillingHandler.purchaseItem(activity, product, null);
    }

    /**
     * Retrieves the details of the given IAP items. Details found in the cache are returned
     * right away, the remaining ones are requested from the billing handler.
     * <br><br>
     * <b>This method is asynchronous</b>, i.e. you will have to listen on the {@link BillingDetailsListener}.
     * <br><br>
     * <b>NOTE:</b> If another details request is in progress, the listener is called with
     * "RESPONSE_CODE_BUSY" and nothing is requested.
     *
     * @param products      the products to get details for with their Skus and eventually their item type
     * @param listener      the listener being called once the details request has ended; must not be null!
     */
    public void getBillingDetails(Collection<BillingProduct> products, BillingDetailsListener listener) {
        // When not initialized, the listener is never called.
        if (!isInitialized) {
            return;
        }

        // While busy, no cached details are returned either; the listener gets the whole request
        // back with BUSY.
        if (sBillingDetailsListener != null) {
            logDebug(LOG_TAG, "Already getting billing details, respond busy");
            listener.onBillingDetailsResponse(IBillingHandlerListener.RESPONSE_CODE_BUSY, products);
            return;
        }

        Collection<BillingProduct> cachedDetails = new ArrayList<>();
        // BillingProduct does not override equals, so remove() matches the very instances from
        // products. Cached hits return the cache's instance, not the caller's.
        Collection<BillingProduct> missingDetails = new ArrayList<>(products);

        for (BillingProduct billingProduct : products) {
            if (mProductDetailCache.containsKey(billingProduct.getSku())) {
                cachedDetails.add(mProductDetailCache.get(billingProduct.getSku()));
                missingDetails.remove(billingProduct);
            }
        }

        // The listener may be called twice: now with cached items, later with the handler's answer
        // for the rest. If everything was cached, no request is left in flight. An empty
        // collection gets no callback at all.
        if (!cachedDetails.isEmpty()) {
            logDebug(LOG_TAG, "Found objects in cache " + cachedDetails.size() + "/" + products.size());
            listener.onBillingDetailsResponse(RESPONSE_OK, cachedDetails);
        }

        if (!missingDetails.isEmpty()) {
            logDebug(LOG_TAG, "Requesting details from handler " + missingDetails.size() + "/" + products.size());
            // Set before the request so a synchronous handler answer is delivered.
            sBillingDetailsListener = listener;
            sBillingHandler.getProductDetails(missingDetails);
        }
    }

    /**
     * Does the same thing {@link BillingManager#getBillingDetails(Collection, BillingDetailsListener)} does but
     * queues the request in case there is another ongoing request at the moment. Queued requests are processed
     * once the running request has returned.
     *
     * @param products      the products to be requested
     * @param callback      the callback to be returned with the details or the error
     * @return false if not initialized, otherwise whether the request was started or queued
     */
    public boolean enqueueGetProductDetails(Collection<BillingProduct> products, BillingDetailsListener callback) {
        if (!isInitialized) {
            return false;
        }

        if (sBillingDetailsListener == null) {
            getBillingDetails(products, callback);
            return true;
        }

        logDebug(LOG_TAG, "Adding product details call to queue");
        // ArrayDeque is unbounded, so add always returns true here.
        return mProductDetailsQueue.add(new ProductDetailsRequest(products, callback));
    }

    /**
     * Updates local purchases by querying the backend for entitlements.
     * To check if a given product is owned, see {@link #isProductOwned(BillingProduct)}.
     *
     * @param listener the listener, which is called once the update went through
     */
    public void updatePurchases(UpdateListener listener) {
        if (!isInitialized) {
            return;
        }

        if (sUpdateListener != null) {
            // Busy here uses RESPONSE_CODE_BUSY from IBillingHandlerListener, unlike purchase.
            listener.onUpdateResponse(RESPONSE_CODE_BUSY, false);
            return;
        }

        // Set before calling the handler so a synchronous answer is delivered.
        sUpdateListener = listener;
        sBillingHandler.updatePurchases();
    }

    /**
     * Let's this singleton handle the {@link Activity}'s result.
     * This method has to be called from your {@link Activity#onActivityResult(int, int, Intent)}
     *
     * @param requestCode The requestCode of the {@link Activity}'s onActivityResult method
     * @param resultCode  The resultCode of the {@link Activity}'s onActivityResult method
     * @param data        The data of the {@link Activity}'s onActivityResult method
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before init has succeeded are dropped.
        if (!isInitialized) {
            return;
        }
        sBillingHandler.handlePurchaseResponse(requestCode, resultCode, data);
    }

    /**
     * Check, if the product is already owned (this does not require a call to {@link #updatePurchases(UpdateListener)}
     *
     * @param product the product to be checked
     * @return true if the product is owned (or active [read subscriptions]) locally; false if not initialized
     * @throws UnsupportedOperationException in case the billing handler does not support this check
     */
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        if (!isInitialized) {
            // Not initialized looks the same as not owned.
            return false;
        }
        return sBillingHandler.isProductOwned(product);
    }

    @Override
    public void onPurchaseComplete(int responseCode, BillingProduct product) {
        if (sPurchaseListener != null) {
            // The listener is cleared only after it returns. A purchase started from inside the
            // callback gets RESPONSE_PURCHASE_IN_PROGRESS.
            sPurchaseListener.onPurchaseResponse(responseCode, product);
            sPurchaseListener = null;
        }
    }

    @Override
    public void onProductDetailsResponse(int responseCode, Collection<BillingProduct> products) {
        if (sBillingDetailsListener != null) {
            sBillingDetailsListener.onBillingDetailsResponse(responseCode, products);
            // Cleared after the callback, so a details request made inside the callback is
            // answered BUSY.
            sBillingDetailsListener = null;

            // Queued requests are served one per handler response, oldest first.
            ProductDetailsRequest queuedRequest = mProductDetailsQueue.poll();
            if (queuedRequest != null) {
                logDebug(LOG_TAG, "processing queue");
                // The next request starts before this response is cached below, so it cannot hit
                // these products in the cache.
                getBillingDetails(queuedRequest.products, queuedRequest.listener);
            }
        }

        logDebug(LOG_TAG, "Got product details responseCode: " + responseCode);
        // Only OK responses are cached, even when no listener was waiting. A later product with
        // the same sku replaces the earlier one.
        if (responseCode == RESPONSE_CODE_OK && products != null) {
            for (BillingProduct item : products) {
                mProductDetailCache.put(item.getSku(), item);
            }
        }
    }

    @Override
    public void onUpdatePurchaseResponse(int responseCode, boolean success) {
        if (sUpdateListener != null) {
            sUpdateListener.onUpdateResponse(responseCode, success);
            sUpdateListener = null;
        }
    }

    @Override
    public void onInitialized(int responscode) {
        // Every call overwrites the flag, so a later non-OK code turns it back to false.
        isInitialized = (responscode == RESPONSE_CODE_OK);

        BillingManagerInitCompleteEvent event = new BillingManagerInitCompleteEvent();
        event.mResponscode = responscode;
        // Subscribers must check mResponscode; the event is posted for failures too.
        EventBus.getDefault().post(event);
    }

    /**
     * Implement this interface to get notified about the result of a purchase
     */
    public interface PurchaseListener {
        /**
         * @param responseCode        code indicating, whether the purchase went through
         * @param billingProductItem the item that was purchased
         */
        void onPurchaseResponse(int responseCode, BillingProduct billingProductItem);
    }


    /**
     * Implement this interface to get notified (in true asynchronous mode) about the details
     */
    public interface BillingDetailsListener {
        /**
         * @param responseCode code indicating, wether the request went through
         * @param products     Collection of details
         */
        void onBillingDetailsResponse(int responseCode, Collection<BillingProduct> products);
    }

    /**
     * Implement this interface to get notified about the result of an update (see {@link #updatePurchases(UpdateListener)}
     */
    public interface UpdateListener {
        /**
         * This method is called upon receiving the response for a {@link BillingManager#updatePurchases(UpdateListener)} request
         *
         * @param responseCode the response code of the update request
         * @param b            the flag passed on from the billing handler
         */
        void onUpdateResponse(int responseCode, boolean b);
    }

    /**
     * Holds details for all cached requests for product details from the handler.
     * Cache NOT for retrieved products, but for the request details of
     * a certain products call. So when the UI requests detail info for an
     * item, but a request was currently running, it is necessary to cache the
     * remaining IAP items' skus, to retrieve them once the current request is
     * done.
     */
    private final class ProductDetailsRequest {
        Collection<BillingProduct> products;
        BillingDetailsListener listener;

        public ProductDetailsRequest(Collection<BillingProduct> products, BillingDetailsListener listener) {
            this.products = products;
            this.listener = listener;
        }
    }

    /**
     * Enables or disables debug mode. By default, {@link BillingManager#DEBUG} is set to false, which will be overwritten by
     * this call with the acutal boolean parameter.
     * @param debug true or false respectively
     */
    public static void setDebug(boolean debug) {
        // Always stored for later init calls. Pushed to the Google handler only after a successful
        // init with that handler.
        DEBUG = debug;
        //pass the flag on to an already initialized Google handler
        if (isInitialized && GoogleBillingHandler.class.isInstance(sBillingHandler)) {
            GoogleBillingHandler.DEBUG = debug;
        }
    }

    /** Logs the string given in args, if prior to that, DEBUG has been set to true */
    private static void logDebug(String tag, String message) {
        // Callers build the message even when DEBUG is false.
        if (DEBUG) {
            Log.d(tag, message);
        }
    }
}
