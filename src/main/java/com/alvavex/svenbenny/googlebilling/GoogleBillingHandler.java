/*
 * Connects the app's billing layer to Google Play billing through a bound GoogleBillingService and
 * reports every outcome to an IBillingHandlerListener as small integer codes. init loads the saved
 * owned-SKU sets from SharedPreferences, then starts and binds the service. Once the service
 * connects, it starts the billing client, and the handler counts as initialized only after that
 * setup succeeds; every other public entry point calls checkState first. A purchase runs
 * purchaseItem, then the billing flow, then handlePurchaseDataResponse (or handlePurchaseResponse
 * for an activity-result Intent), then local signature verification, then verification with
 * FulfillmentService, and only after that is the SKU recorded in mOwnedSkus and the preferences.
 * updatePurchases reconciles those saved sets with what the billing client and FulfillmentService
 * report now, and getResponseCode(int) translates raw billing codes into the listener's codes.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvavex.fulfillmentkit.util.SubscriptionDetails;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.Listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the connection, listener and owned-SKU state. Results come back from
 * billing-client and FulfillmentService callbacks and from background threads, not from the
 * calling method.
 */
public class GoogleBillingHandler
        implements IBillingHandler {

    /**
     * Preferences file that stores the owned SKUs. Each key below holds a string set of SKUs for
     * one item type, and mOwnedSkus mirrors these sets in memory.
     */
    private static final String PREFS_FILE = "owned_items";
    private static final String OWEND_SKUS_INAPP = "owned_skus_inapp";
    private static final String OWEND_SKUS_SUBS = "owned_skus_subs";

    private static final String LOG_TAG = GoogleBillingHandler.class.getSimpleName();

    /**
     * Gates logDebug only; logError and logWarn write whatever its value.
     */
    public static boolean DEBUG;

    private Context mContext;
    private ServiceConnection mServiceConnection;
    /**
     * Set when the bound service connects and cleared on disconnect and in
     * notifyApplicationDestroy. getProductDetails and queryPurchases check it for null before use.
     */
    private GoogleBillingService mService;
    private IBillingHandlerListener mListener;

    /**
     * Becomes true only inside onBillingSetupFinished with an OK result, not when init returns.
     * Until then checkState rejects every call that uses it.
     */
    private boolean mInitialized = false;
    private boolean mDisposed = false;

    /**
     * Keyed by ITEM_TYPE_INAPP and ITEM_TYPE_SUBS. init puts a set under both keys, so get(type)
     * for either type is never null afterwards.
     */
    private Map<String, Set<String>> mOwnedSkus;

    /**
     * Read by queryPurchases(Bundle, Bundle): when false, the subscription lookup is skipped and
     * the subs bundle stays empty.
     */
    private boolean mSubscriptionsSupported = false;

    private String mPublicKey = null;

    /**
     * True only when init received a non-empty public key. Both purchase handlers then check the
     * signature with Security.verify before asking the backend.
     */
    private boolean mVerifySignatures = false;

    /**
     * Activity request codes tied to item types; getRequestCode and getTypeFromRequestCode convert
     * in both directions.
     */
    private static final int REQUEST_CODE_INAPP = 1001;
    private static final int REQUEST_CODE_SUBS = 1002;

    /**
     * Item type of the most recent purchaseItem whose details query succeeded.
     * handlePurchaseDataResponse uses it to build the Purchase and to decide the subscription
     * steps. A single field, so a second purchaseItem call replaces the first one's type.
     */
    private String mPurchaseType = null;

    /**
     * Raw codes as returned by BillingResult.getResponseCode. They are compared directly against
     * billing results and turned into listener codes by getResponseCode(int).
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_REMOTE_ERROR = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Extra key read by the Bundle and Intent overloads of getResponseCode.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * queryPurchases writes the item, data and signature lists under these keys as three parallel
     * lists, where index i of each describes one purchase. updatePurchases and isProductOwned read
     * them back.
     */
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Type strings passed to the billing client, and also the keys of mOwnedSkus.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    /**
     * Cap on SKUs sent per type in one getProductDetails query; only the first 20 of a longer list
     * are requested.
     */
    final private static int MAX_SKU_DETAIL_REQUEST_SIZE = 20;

    /**
     * Throws IllegalStateException when disposed or already initialized, so it can succeed at most
     * once per instance. Binding failures report onInitialized(1) right away. Success reports
     * onInitialized(0) later, from the billing client's setup callback.
     */
    @Override
    public void init(Context context, String publicKey, final IBillingHandlerListener listener)
            throws IllegalStateException {

        if (mDisposed) {
            throw new IllegalStateException("Cannot init, handler is disposed.");
        }
        if (mInitialized) {
            throw new IllegalStateException("Handler is already initialized");
        }

        // The application context is kept rather than the caller's, so the handler does not hold
        // an Activity. It is used for preferences, binding and stopping the service.
        mContext = context.getApplicationContext();
        mListener = listener;

        mPublicKey = publicKey;
        // A null or empty key leaves mVerifySignatures false, so purchases are then checked only
        // by the backend.
        if (!TextUtils.isEmpty(mPublicKey)) {
            mVerifySignatures = true;
        }

        // Take the owned skus from preferences
        mOwnedSkus = new HashMap<>();
        // The empty HashSet defaults give a usable set for each type on first run, when nothing
        // has been saved yet.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mOwnedSkus.put(ITEM_TYPE_INAPP, prefs.getStringSet(OWEND_SKUS_INAPP, new HashSet<String>()));
        mOwnedSkus.put(ITEM_TYPE_SUBS, prefs.getStringSet(OWEND_SKUS_SUBS, new HashSet<String>()));

        mServiceConnection = new ServiceConnection() {
            // Only mService is cleared; mInitialized keeps its value, and the methods that check
            // mService for null stop early until a reconnect.
            public final void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            // billing is responding, let's see if ready
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // notifyApplicationDestroy may run before the connection arrives; returning here
                // avoids using the cleared context and listener.
                if (mDisposed) {
                    logDebug("Billing service connected, but handler is disposed.");
                    return;
                }
                logDebug("Billing service connected.");

                // The cast requires the service to return its own GoogleBillingBinder, which holds
                // only for an in-process service. getService receives this handler.
                GoogleBillingService.GoogleBillingBinder binder = (GoogleBillingService.GoogleBillingBinder) service;
                mService = binder.getService(GoogleBillingHandler.this);

                final String packageName = mContext.getPackageName();

                logDebug("Checking for in-app billing version 3 support.");

                // Check for in-app billing v3 support
                if (!mService.getBillingClient().isReady()) {

                    mService.getBillingClient().startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult response) {
                            int responseCode = response.getResponseCode();

                            // A failed setup reports 1 and leaves mInitialized false, so later
                            // calls keep failing checkState.
                            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                                if (mListener != null)
                                    mListener.onInitialized(1);

                                mSubscriptionsSupported = false;
                                return;
                            }
                            logDebug("In-app billing version 3 supported for " + packageName);

                            //Log response code
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                logDebug("Subscriptions AVAILABLE.");
                                mSubscriptionsSupported = true;
                            } else {
                                logDebug("Subscriptions NOT AVAILABLE. Response: " + responseCode);
                            }

                            // Set before the callback, so the listener may call other methods from
                            // inside onInitialized(0) without failing checkState.
                            mInitialized = true;

                            //Callback
                            if (mListener != null)
                                mListener.onInitialized(0);

                            // Loads the subscription purchase history into
                            // GoogleBillingSubsDetails. queryPurchases for "subs" reads those
                            // lists later.
                            subsPurchasedDetails();
                        }

                        // Billing-client disconnects are not acted on: no reconnect is attempted
                        // and mInitialized stays true.
                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }
            }
        };

        //start service
        Intent serviceIntent = new Intent(context, GoogleBillingService.class);

        // From Android O, a service started from the background must use startForegroundService,
        // and the started service must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // Check if the billing service can be resolved before trying to connect
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {

            // Service available, bind to it
            if (!mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                // Binding to in-app billing not allowed
                if (mListener != null)
                    mListener.onInitialized(1);
            }
        } else {
            // the billing service is not available
            if (mListener != null)
                mListener.onInitialized(1);
        }

        // Runs whatever the binding outcome, including the failure paths above.
        SubscriptionDetails.INSTANCE.init(mContext);
    }

    /**
     * Queries SkuDetails for the single SKU and then launches the billing flow from the callback.
     * The purchase result arrives later through handlePurchaseDataResponse, not from this method.
     */
    @Override
    public void purchaseItem(final Activity activity, final BillingProduct product, final String id) throws IllegalStateException {
        checkState();

        if (activity == null) {
            //Activity is null, report an error
            logWarn("purchaseItem: Activity is null");
            mListener.onPurchaseComplete(1, null);
            return;
        }

        logDebug("Constructing buy intent for " + product.getSku() + ", item type: " + product.getType());

        final List<String> skuList = new ArrayList<>();
        skuList.add(product.getSku());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Product type 0 becomes "inapp" and 1 becomes "subs"; any other type gives null.
        params.setSkusList(skuList).setType(getTypeFromBillingProduct(product));

        mService.getBillingClient().querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        int responseCode = result.getResponseCode();
                        // Translated for the listener; for example, raw 4 (item unavailable)
                        // becomes 5 and raw 7 (already owned) becomes 6.
                        int displayCode = getResponseCode(responseCode);
                        if (displayCode != 0) {
                            logError("Unable to buy item, Error response: " + displayCode);
                            if (mListener != null)
                                mListener.onPurchaseComplete(displayCode,
                                        null);
                            return;
                        }

                        // Recorded only after the details query succeeds and before the flow
                        // launches, so the later purchase callback sees this product's type.
                        mPurchaseType = getTypeFromBillingProduct(product);

                        // One billing flow per returned detail. An empty list launches nothing,
                        // and the listener gets no callback.
                        for (SkuDetails skuDetails : list) {
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            mService.getBillingClient().launchBillingFlow(activity, params);
                        }
                    }
                });

    }

    /**
     * Handles an activity-result Intent carrying purchase data and signature extras, with the item
     * type taken from requestCode. Success goes to backend verification; other outcomes map
     * resultCode and the response code straight to a listener code.
     */
    @Override
    public void handlePurchaseResponse(final int requestCode, int resultCode, Intent data) throws IllegalStateException {
        checkState();

        if (data == null) {
            logError("Null data in IAB activity result.");
            return;
        }


        // A missing RESPONSE_CODE extra counts as OK; any type other than Integer or Long throws
        // RuntimeException.
        final int responseCode = getResponseCode(data);
        Purchase purchase = null;

        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Both the activity result and the billing response must be OK before the purchase data is
        // parsed.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);
            logDebug("Extras: " + data.getExtras());

            if (purchaseData == null) {
                logError("purchaseData is null");

                if (mListener != null)
                    mListener.onPurchaseComplete(1, null);

                return;
            }

            String sku;

            try {
                // Parsed before verifying, so malformed JSON is reported as 1 without contacting
                // the backend. An unknown requestCode gives a null type.
                purchase = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
                sku = purchase.getSku();

                // Verify signature
                if (mVerifySignatures) {
                    if (!Security.verify(mPublicKey, purchaseData, signature)) {
                        logError("Purchase signature verification FAILED for sku " + sku);
                        if (mListener != null)
                            mListener.onPurchaseComplete(1, null);

                        return;
                    }
                    logDebug("Purchase signature successfully verified locally.");
                }
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();

                if (mListener != null)
                    mListener.onPurchaseComplete(1, null);

                return;

            }

            // The callback parses the purchase again because the outer purchase variable is
            // reassigned, so the anonymous class cannot capture it.
            Listeners.VerifyGooglePurchaseListener listener = new Listeners.VerifyGooglePurchaseListener() {
                @Override
                public void onRequestSuccess(boolean validPurchase) {
                    Purchase purchase = null;

                    try {
                        purchase = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        mListener.onPurchaseComplete(1, null);
                        return;
                    }

                    // 3 is the result when the backend answers but rejects the purchase; it
                    // becomes 0 only for a valid purchase.
                    int result = 3;

                    if (validPurchase) {
                        result = 0;

                        // get the correct product type (inapp / subs)
                        String prefsKey;
                        // Any type other than "inapp" is stored under the subscription key.
                        if (purchase.getType().equals(ITEM_TYPE_INAPP)) {
                            prefsKey = OWEND_SKUS_INAPP;
                        } else {
                            prefsKey = OWEND_SKUS_SUBS;
                        }

                        // Adds to the in-memory set first, then writes that whole set back, so the
                        // preferences always hold the full list for the type.
                        mOwnedSkus.get(purchase.getType()).add(purchase.getSku());

                        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                                .edit()
                                .putStringSet(prefsKey, mOwnedSkus.get(purchase.getType()))
                                .apply();
                    }


                    if (mListener != null)
                        mListener.onPurchaseComplete(result, purchase.getBillingProduct());
                }

                @Override
                public void onRequestFail() {
                    logDebug("unable to verify with backend");

                    if (mListener != null)
                        mListener.onPurchaseComplete(3, null);
                }
            };

            // verify with backend
            FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(purchase.getType()), purchaseData, signature, listener);
            // Keeps the error branches below from also running after a successful parse.
            return;
        }

        // Activity succeeded but billing did not; for example, raw 7 (already owned) reaches the
        // listener as 6.
        if (resultCode == Activity.RESULT_OK) {
            // in-app billing error occurred
            logDebug("Result code was OK but in-app billing response was: " + responseCode);

            if (mListener != null)
                mListener.onPurchaseComplete(getResponseCode(responseCode), null);

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // purchase canceled by user
            logDebug("Purchase canceled - Response: " + responseCode);

            // A cancel with raw code 1 reaches the listener as 4. A cancel Intent without
            // RESPONSE_CODE counts as OK and so reports 0.
            if (mListener != null)
                mListener.onPurchaseComplete(getResponseCode(responseCode), null);

        } else {
            // unable to buy item
            logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + responseCode);

            // Any other activity result code reports the generic error 1.
            if (mListener != null)
                mListener.onPurchaseComplete(1, null);

        }
    }

    // Handles the result of a purchase made through the billing client
    public void handlePurchaseDataResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Throws IllegalStateException if the handler is disposed or not yet initialized.
        checkState();
        int responseCode = result.getResponseCode();
        String purchaseData = null;
        String signature = null;
        Purchase purchase = null;

        // Each pass overwrites the previous values, so with several purchases only the last one's
        // data and signature are processed.
        if (purchases != null && purchases.size() > 0) {
            for (com.android.billingclient.api.Purchase purchasedItems : purchases) {

                purchaseData = purchasedItems.getOriginalJson();
                signature = purchasedItems.getSignature();
            }
        }
        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);

            // An OK response with a null or empty purchase list ends here with 1.
            if (purchaseData == null) {
                logError("purchaseData is null");

                if (mListener != null)
                    mListener.onPurchaseComplete(1, null);

                return;
            }

            // Null when no purchaseItem has reached its details callback, or when the product's
            // type was neither 0 nor 1.
            if (mPurchaseType == null) {
                logError("purchaseType is null");

                if (mListener != null)
                    mListener.onPurchaseComplete(1, null);

                return;
            }

            String sku;

            try {
                purchase = new Purchase(purchaseData, mPurchaseType, signature);
                sku = purchase.getSku();

                // Verify signature
                if (mVerifySignatures) {
                    // Same local check as handlePurchaseResponse; on failure the backend is never
                    // asked.
                    if (!Security.verify(mPublicKey, purchaseData, signature)) {
                        logError("Purchase signature verification FAILED for sku " + sku);
                        if (mListener != null)
                            mListener.onPurchaseComplete(1, null);

                        return;
                    }
                    logDebug("Purchase signature successfully verified locally.");
                }
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();

                if (mListener != null)
                    mListener.onPurchaseComplete(1, null);

                return;

            }

            // Copies into locals that are never reassigned, so the anonymous listener can capture
            // them; purchaseData itself is reassigned in the loop above.
            String finalPurchaseData;
            String finalSignature;
            finalPurchaseData = purchaseData;
            finalSignature = signature;
            Listeners.VerifyGooglePurchaseListener listener = new Listeners.VerifyGooglePurchaseListener() {
                @Override
                public void onRequestSuccess(boolean validPurchase) {
                    Purchase purchase = null;

                    try {
                        // Reads mPurchaseType when the backend answers, not when the request was
                        // made, so a purchaseItem call in between changes the type used here.
                        purchase = new Purchase(finalPurchaseData, mPurchaseType, finalSignature);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        mListener.onPurchaseComplete(1, null);
                        return;
                    }

                    // Same convention as in handlePurchaseResponse: 3 means rejected by the
                    // backend, 0 means valid.
                    int result = 3;

                    if (validPurchase) {
                        result = 0;

                        // get the correct product type (inapp / subs)
                        String prefsKey;
                        if (purchase.getType().equals(ITEM_TYPE_INAPP)) {
                            prefsKey = OWEND_SKUS_INAPP;
                        } else {
                            prefsKey = OWEND_SKUS_SUBS;
                        }

                        //add purchase item
                        mOwnedSkus.get(purchase.getType()).add(purchase.getSku());

                        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                                .edit()
                                .putStringSet(prefsKey, mOwnedSkus.get(purchase.getType()))
                                .apply();
                    }


                    // The subscription bookkeeping below runs only while a listener is set, so it
                    // is skipped once the handler has been disposed.
                    if (mListener != null) {
                        if (mPurchaseType.equals(ITEM_TYPE_SUBS)) {
                            // Appends to the GoogleBillingSubsDetails lists, so queryPurchases for
                            // "subs" can check this purchase's token before the next history
                            // reload. It runs even when the backend rejected the purchase.
                            storeSubsPurchasedDetails(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(),
                                    purchase.getToken());
                        }
                        mListener.onPurchaseComplete(result, purchase.getBillingProduct());

                        if (mPurchaseType.equals(ITEM_TYPE_SUBS)) {
                            // Hands SubscriptionDetails a one-element set holding the raw purchase
                            // JSON.
                            HashSet<String> postTheDataToServer = new HashSet<>();
                            postTheDataToServer.add(finalPurchaseData);
                            SubscriptionDetails.INSTANCE.setJson(postTheDataToServer);

                        }
                    }
                }

                @Override
                public void onRequestFail() {
                    // Backend unreachable or failed: reported as 3, and nothing is saved.
                    logDebug("unable to verify with backend");

                    if (mListener != null)
                        mListener.onPurchaseComplete(3, null);
                }
            };

            // verify with backend
            FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(purchase.getType()), purchaseData, signature, listener);
        } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            // in-app billing error occurred

            if (mListener != null)
                mListener.onPurchaseComplete(getResponseCode(responseCode), null);

        } else {
            // unable to buy item

            if (mListener != null)
                mListener.onPurchaseComplete(1, null);

        }

    }

    @Override
    public void notifyApplicationDestroy() {
        // Ends the handler's life for good: afterwards init and every checkState call throw.
        logDebug("Disposing.");

        mInitialized = false;

        // Unbinds and stops the service only when a connection object exists and the context is
        // still set.
        if (mServiceConnection != null) {
            // Release service connection
            logDebug("Unbinding from service.");
            if (mContext != null) {
                mContext.unbindService(mServiceConnection);

                //Stop service Here
                Intent serviceIntent = new Intent(mContext, GoogleBillingService.class);
                mContext.stopService(serviceIntent);
            }
        }

        // Fields are cleared after unbinding. Background threads and late callbacks that test
        // mContext, mListener or mDisposed then skip their work.
        mDisposed = true;
        mContext = null;
        mServiceConnection = null;
        mService = null;
        mListener = null;
    }

    /**
     * Splits products by type (0 is in-app, 1 is subscription, others are ignored) and runs up to
     * two async queries from a background thread. Each successful query calls
     * onProductDetailsResponse with the same shared set, so a later callback's set also holds the
     * products the earlier one added.
     */
    @Override
    public void getProductDetails(final Collection<BillingProduct> products)
            throws IllegalStateException {
        checkState();

        final List<String> inappSkus = new ArrayList<>();
        final List<String> subsSkus = new ArrayList<>();

        // split the skus to inapp and subscriptions
        for (BillingProduct product : products) {
            if (product.getType() == 0) {
                inappSkus.add(product.getSku());
            } else if (product.getType() == 1) {
                subsSkus.add(product.getSku());
            }
        }

        new Thread(new Runnable() {
            public void run() {
                // A missing service or a disposed handler ends the thread with no listener
                // callback.
                if (mService == null || mContext == null) return;

                final Set<BillingProduct> responseProducts = new HashSet<>();
                // get details of non-consumable items
                if (!inappSkus.isEmpty()) {

                    int max;
                    // For example, 25 in-app SKUs give max = 20, so only the first 20 are
                    // requested and the last five get no details.
                    if (inappSkus.size() <= MAX_SKU_DETAIL_REQUEST_SIZE)
                        max = inappSkus.size();
                    else
                        max = MAX_SKU_DETAIL_REQUEST_SIZE;

                    final List<String> sublist = new ArrayList<>(inappSkus.subList(0, max));

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(sublist).setType(ITEM_TYPE_INAPP);

                    mService.getBillingClient().querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {

                                    int responseCode = result.getResponseCode();
                                    int displayCode = getResponseCode(responseCode);
                                    // Non-OK results are dropped without telling the listener.
                                    if (displayCode == 0) {
                                        ArrayList<String> items = new ArrayList<>();
                                        for (SkuDetails skuDetails : list) {
                                            items.add(skuDetails.getOriginalJson());
                                        }

                                        if (items.size() > 0) {
                                            for (String productJson : items) {
                                                // Returns null for empty or malformed JSON; such
                                                // entries are skipped.
                                                BillingProduct product = getBillingProductFromJSON(productJson);

                                                if (product != null)
                                                    responseProducts.add(product);
                                            }
                                        }

                                        if (mListener != null)
                                            mListener.onProductDetailsResponse(getResponseCode(BILLING_RESPONSE_RESULT_OK), responseProducts);
                                    }

                                }
                            });
                }

                // Get details of subscriptions
                if (!subsSkus.isEmpty()) {
                    int max;
                    // Same cap as for in-app SKUs: 30 subscription SKUs request only the first 20.
                    if (subsSkus.size() <= MAX_SKU_DETAIL_REQUEST_SIZE)
                        max = subsSkus.size();
                    else
                        max = MAX_SKU_DETAIL_REQUEST_SIZE;

                    final List<String> sublist = new ArrayList<>(subsSkus.subList(0, max));

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(sublist).setType(ITEM_TYPE_SUBS);
                    mService.getBillingClient().querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {

                                    int responseCode = result.getResponseCode();
                                    int displayCode = getResponseCode(responseCode);
                                    // As with in-app details, a failed query is dropped silently.
                                    if (displayCode == 0) {
                                        ArrayList<String> items = new ArrayList<>();
                                        for (SkuDetails skuDetails : list) {
                                            items.add(skuDetails.getOriginalJson());
                                        }

                                        if (items.size() > 0)
                                            for (String productJson : items) {
                                                BillingProduct product = getBillingProductFromJSON(productJson);

                                                if (product != null)
                                                    responseProducts.add(product);
                                            }

                                        if (mListener != null)
                                            mListener.onProductDetailsResponse(getResponseCode(BILLING_RESPONSE_RESULT_OK), responseProducts);
                                    }

                                }
                            });
                }
            }
        }).start();
    }

    @Override
    public void updatePurchases() throws IllegalStateException {
        checkState();

        // Works on a background thread. For each type, saved SKUs no longer reported are removed
        // and their subscription data posted; reported SKUs not yet saved are checked with the
        // backend. Changes are written once at the end, and the listener gets a result code and
        // whether anything changed.
        new Thread(new Runnable() {
            public void run() {
                boolean changed = false;

                // Get owned items
                Bundle inapp = new Bundle();
                Bundle subs = new Bundle();

                // Fills both bundles. The returned value is already a listener code from
                // getResponseCode(int), not a raw billing code. If the in-app query fails,
                // reconciliation is skipped and changed stays false.
                int responseCode = queryPurchases(inapp, subs);

                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // Got owned items successfully
                    logDebug("queryPurchases()");
                    logDebug("inapp: " + inapp.toString());
                    logDebug("subs: " + subs.toString());
                    logDebug("ownedItems: " + mOwnedSkus.toString());

                    // Split the bundle
                    Map<String, ArrayList<String>> skuLists = new HashMap<>();
                    skuLists.put(ITEM_TYPE_INAPP, inapp.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));
                    skuLists.put(ITEM_TYPE_SUBS, subs.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));

                    Map<String, ArrayList<String>> dataLists = new HashMap<>();
                    dataLists.put(ITEM_TYPE_INAPP, inapp.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
                    dataLists.put(ITEM_TYPE_SUBS, subs.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));

                    Map<String, ArrayList<String>> signatureLists = new HashMap<>();
                    signatureLists.put(ITEM_TYPE_INAPP, inapp.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));
                    signatureLists.put(ITEM_TYPE_SUBS, subs.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));

                    // Runs for both types. The subs lists may be null when subscriptions are
                    // unsupported, since that bundle is then left untouched.
                    for (String type : skuLists.keySet()) {
                        ArrayList<String> skuList = skuLists.get(type);
                        ArrayList<String> dataList = dataLists.get(type);
                        ArrayList<String> signatureList = signatureLists.get(type);

                        // If there are no items of this type, treat the list as empty
                        // so the locally saved purchases are still processed.
                        if (skuList == null) {
                            skuList = new ArrayList<>();
                        }

                        // Process the owned (and saved) items
                        ArrayList<String> invalidSkus = new ArrayList<>();
                        // The saved set is only read in this loop; removals are collected and
                        // applied after it ends, because removing during iteration would throw
                        // ConcurrentModificationException.
                        for (String sku : mOwnedSkus.get(type)) {

                            if (!skuList.contains(sku)) {
                                boolean validSub = true;

                                // A saved subscription is dropped only if
                                // deleteGoogleSubscriptionPurchase returns true; false keeps it
                                // saved. In-app SKUs missing from the list are always dropped.
                                if (type.equals(ITEM_TYPE_SUBS)) {
                                    validSub = FulfillmentService.Companion.getService()
                                            .deleteGoogleSubscriptionPurchase(sku);
                                }

                                // Logged even when a false return keeps the subscription saved.
                                logDebug("found invalid sku: '" + sku + "' type: " + type);

                                if (validSub) {
                                    // Both item types reach this point, so subscription data is
                                    // posted for dropped in-app SKUs too.
                                    invalidSkus.add(sku);

                                    //post the data
                                    FulfillmentService.Companion.getService().postSubscriptionData(
                                            SubscriptionDetails.INSTANCE.subsDataRequestBody(
                                                    SubscriptionDetails.INSTANCE.postData(sku)
                                            ), new Listeners.PostSubscriptionDataListener() {
                                                // The stored data for the SKU is removed only after
                                                // a successful post; onFail leaves it in place.
                                                @Override
                                                public void onSuccess() {
                                                    //Once posted, remove it
                                                    SubscriptionDetails.INSTANCE.removeData(sku);
                                                    logDebug("Data posted successfully");
                                                }

                                                @Override
                                                public void onFail() {

                                                }
                                            });
                                }
                            }
                        }

                        // changed becomes true only when something was actually removed.
                        if (!invalidSkus.isEmpty()) {
                            mOwnedSkus.get(type).removeAll(invalidSkus);

                            changed = true;
                        }

                        // Add the owned items to saved items
                        int size = skuList.size();
                        // The three lists are parallel, so index i gives the SKU with its own data
                        // and signature. When the SKU list is empty, the data and signature lists
                        // are never read.
                        for (int i = 0; i < size; i++) {
                            String data = dataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = skuList.get(i);

                            //If the purchase isn't saved, it needs to be verified
                            if (!mOwnedSkus.get(type).contains(sku)) {

                                //Only verified purchases will be added
                                if (FulfillmentService.Companion.getService() != null
                                        && FulfillmentService.Companion.getService().verifyGooglePurchase(
                                                getServicePlusType(type), data, signature)) {
                                    mOwnedSkus.get(type).add(sku);
                                } else {
                                    logDebug("Failed to verify purchase(" + sku + ")");
                                }
                                // Set even when verification fails. For example, one unverifiable
                                // SKU reports changed as true although the saved set stays the
                                // same.
                                changed = true;
                            }

                        }
                    }
                }

                // Save the changes
                if (changed && mContext != null) {
                    mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                            .edit()
                            .putStringSet(OWEND_SKUS_INAPP, mOwnedSkus.get(ITEM_TYPE_INAPP))
                            .putStringSet(OWEND_SKUS_SUBS, mOwnedSkus.get(ITEM_TYPE_SUBS))
                            .apply();
                }
                if (mListener != null)
                    mListener.onUpdatePurchaseResponse(getResponseCode(responseCode), changed);

            }
        }).start();
    }

    /**
     * Clears and refills the GoogleBillingSubsDetails lists only on an OK, non-null history
     * result; a failed query keeps the previous lists. Records are stored as they come, and
     * queryPurchases for "subs" filters them by expiry later.
     */
    private void subsPurchasedDetails() {
        new Thread(() -> {
            mService.getBillingClient().queryPurchaseHistoryAsync(
                    ITEM_TYPE_SUBS,
                    (billingResult, purchasesList) -> {
                        if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK
                                && purchasesList != null) {
                            GoogleBillingSubsDetails.getInstance().clearLists();
                            for (PurchaseHistoryRecord purchase : purchasesList) {
                                storeSubsPurchasedDetails(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(),
                                        purchase.getPurchaseToken());
                            }
                        }
                    });

        }).start();
    }

    /**
     * Appends to four parallel lists in the same order, so index i refers to one purchase in all
     * four. The subscription branch of queryPurchases relies on this.
     */
    private void storeSubsPurchasedDetails(String mSku, String mPurchaseData, String mSignature, String mPurchaseToken) {
        GoogleBillingSubsDetails.getInstance().addToSkuList(mSku);
        GoogleBillingSubsDetails.getInstance().addToPurchaseDataList(mPurchaseData);
        GoogleBillingSubsDetails.getInstance().addToSignatureList(mSignature);
        GoogleBillingSubsDetails.getInstance().addToPurchaseTokenList(mPurchaseToken);
    }

    /**
     * Runs on the calling thread. For subscriptions this makes one backend expiry check per stored
     * SKU. Any failed query, or a missing item list, returns false.
     */
    @Override
    public boolean isProductOwned(BillingProduct product) {
        checkState();

        Bundle itemList = new Bundle();
        int responseCode = queryPurchases(getTypeFromBillingProduct(product), itemList);

        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            //Failed to get purchases
            return false;
        }

        ArrayList<String> items = itemList.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
        if (items != null) {
            return items.contains(product.getSku());
        }

        return false;
    }

    /**
     * Only the in-app code is returned; the subscription query's result is ignored. When
     * subscriptions are unsupported, the subs bundle stays empty.
     */
    private int queryPurchases(Bundle inapp, Bundle subs) {

        int responseCode = queryPurchases(ITEM_TYPE_INAPP, inapp);

        if (responseCode != BILLING_RESPONSE_RESULT_OK)
            return responseCode;

        if (mSubscriptionsSupported) {
            queryPurchases(ITEM_TYPE_SUBS, subs);
        }

        return responseCode;
    }

    /**
     * Appends to whatever lists the bundle already holds and then writes them back; the callers
     * pass empty bundles. Returns ERROR (6) once the service or context is gone.
     */
    private int queryPurchases(String type, Bundle itemList) {
        if (itemList == null) {
            throw new IllegalArgumentException("result cannot be null");
        }

        if (mService == null || mContext == null) {

            return BILLING_RESPONSE_RESULT_ERROR;
        }

        ArrayList<String> skuList = itemList.getStringArrayList(
                RESPONSE_INAPP_ITEM_LIST);
        if (skuList == null) skuList = new ArrayList<>();

        ArrayList<String> dataList = itemList.getStringArrayList(
                RESPONSE_INAPP_PURCHASE_DATA_LIST);
        if (dataList == null) dataList = new ArrayList<>();

        ArrayList<String> signatureList = itemList.getStringArrayList(
                RESPONSE_INAPP_SIGNATURE_LIST);
        if (signatureList == null) signatureList = new ArrayList<>();

        if (type.equals(ITEM_TYPE_INAPP)) {
            // A null result leaves the lists empty and still returns OK.
            com.android.billingclient.api.Purchase.PurchasesResult result = mService.getBillingClient().queryPurchases(type);
            if (result != null) {

                // Translated before the check; OK maps to 0, so the comparison holds, and a
                // failure returns the already translated value.
                int responseCode = getResponseCode(result.getResponseCode());
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    logDebug("Failed to getPurchases (" + responseCode + ")");
                    return responseCode;
                }

                List<com.android.billingclient.api.Purchase> purchases = result.getPurchasesList();
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    skuList.add(purchase.getSku());
                    dataList.add(purchase.getOriginalJson());
                    signatureList.add(purchase.getSignature());

                }
            }
        } else if (type.equals(ITEM_TYPE_SUBS)) {
            // Called before the expiry checks below; its return value is not used here.
            FulfillmentService.Companion.getService().authToken();

            // Index i of the SKU list is paired with index i of the token, data and signature
            // lists, all filled together by storeSubsPurchasedDetails. Only subscriptions the
            // backend reports as not expired are kept.
            for (int i = 0; i < GoogleBillingSubsDetails.getInstance().getSkuList().size(); i++) {
                if (!FulfillmentService.Companion.getService().isSubscriptionExpired(mContext.getPackageName(), GoogleBillingSubsDetails.getInstance().getSkuList().get(i), GoogleBillingSubsDetails.getInstance().getPurchaseTokenList().get(i))) {
                    skuList.add(GoogleBillingSubsDetails.getInstance().getSkuList().get(i));
                    dataList.add(GoogleBillingSubsDetails.getInstance().getPurchaseDataList().get(i));
                    signatureList.add(GoogleBillingSubsDetails.getInstance().getSignatureList().get(i));
                }
            }

        }

        // Written back under the same keys the callers read from.
        itemList.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, skuList);
        itemList.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, dataList);
        itemList.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatureList);

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A missing code counts as OK. Integer and Long are accepted, with Long narrowed by intValue,
     * and any other type throws RuntimeException.
     */
    private static int getResponseCode(Bundle bundle) {

        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (Integer.class.isInstance(code)) {
            return (int) code;
        } else if (Long.class.isInstance(code)) {
            return ((Long) code).intValue();
        } else {
            logError("Unexpected type for bundle response code.");
            logError(code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    /**
     * Builds a BillingProduct from SKU-details JSON. optString yields an empty string for missing
     * keys, so absent fields become "" rather than failing. Empty input or malformed JSON returns
     * null.
     */
    private static BillingProduct getBillingProductFromJSON(String json) {
        if (TextUtils.isEmpty(json)) return null;

        try {
            JSONObject object = new JSONObject(json);

            BillingProduct product = new BillingProduct();
            product.setSku(object.optString("productId"));
            product.setPrice(object.optString("price"));
            product.setPriceAmountMicros(object.optString("price_amount_micros"));
            product.setPriceCurrencyCode(object.optString("price_currency_code"));
            product.setType(object.optString("type"));

            // The subscription period is set only for products whose JSON type is "subs".
            if (object.optString("type").equals(ITEM_TYPE_SUBS)) {
                product.setSubscriptionPeriod(object.optString("subscriptionPeriod"));
            }

            return product;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unknown product types return null, which propagates into the billing params and
     * mPurchaseType.
     */
    private static String getTypeFromBillingProduct(BillingProduct product) {
        switch (product.getType()) {
            case 0:
                return ITEM_TYPE_INAPP;
            case 1:
                return ITEM_TYPE_SUBS;
        }
        return null;
    }

    /**
     * Unknown product types return 0, which matches neither request code.
     */
    private static int getRequestCode(BillingProduct product) {
        switch (product.getType()) {
            case 0:
                return REQUEST_CODE_INAPP;
            case 1:
                return REQUEST_CODE_SUBS;
        }
        return 0;
    }

    /**
     * Same rules as the Bundle overload, but reads the Intent's extras.
     */
    private static int getResponseCode(Intent intent) {
        Object code = intent.getExtras().get(RESPONSE_CODE);
        if (code == null) {
            logError("Intent with no response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (int) code;
        } else if (code instanceof Long) {
            return ((Long) code).intValue();
        } else {
            logError("Unexpected type for intent response code.");
            logError(code.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    // Maps a billing response code to the listener's result code
    private static int getResponseCode(int responseCode) {
        // Examples: 0 gives 0, 1 (canceled) gives 4, 4 gives 5, 7 gives 6; every other code,
        // including 2, 3, 5 and 8, gives 1.
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return 0;

            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return 4;

            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return 5;

            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return 6;

            case BILLING_RESPONSE_RESULT_ERROR:
            default:
                return 1;

        }
    }

    private static String getTypeFromRequestCode(int requestCode) {
        // The inverse of getRequestCode; any other request code gives null.
        switch (requestCode) {
            case REQUEST_CODE_INAPP:
                return ITEM_TYPE_INAPP;
            case REQUEST_CODE_SUBS:
                return ITEM_TYPE_SUBS;
        }
        return null;
    }

    /**
     * Turns an item type into the type name FulfillmentService expects, "issue" or "subscription";
     * null and unknown types give null.
     */
    private static String getServicePlusType(String type) {
        if (type == null) return null;

        if (type.equals(ITEM_TYPE_INAPP)) {
            return "issue";
        } else if (type.equals(ITEM_TYPE_SUBS)) {
            return "subscription";
        }

        return null;
    }

    private void checkState() {
        // Disposal is checked first, so a disposed handler reports disposal even though
        // mInitialized is also false by then.
        if (mDisposed) {
            throw new IllegalStateException(GoogleBillingHandler.class.getSimpleName() + " was disposed of, so it cannot be used.");
        }
        if (!mInitialized) {
            throw new IllegalStateException(GoogleBillingHandler.class.getSimpleName() + " was not initialized, so it cannot be used.");
        }
    }

    /**
     * Package-private and static, so code outside this instance in the package can log through it;
     * output appears only when DEBUG is true.
     */
    static void logDebug(String msg) {
        if (DEBUG) Log.d(LOG_TAG, msg);
    }

    /**
     * Always logged, with a fixed prefix so billing errors are easy to find.
     */
    static void logError(String msg) {
        Log.e(LOG_TAG, "In-app billing error: " + msg);
    }

    /**
     * Always logged with the same kind of prefix as errors.
     */
    static void logWarn(String msg) {
        Log.w(LOG_TAG, "In-app billing warning: " + msg);
    }
}
