/*
 * Connects the Amazon in-app purchasing service to the app's generic billing handler interface.
 * init registers this object as the purchasing listener and must run first, because every request
 * here answers asynchronously through the PurchasingListener callbacks, which report to the stored
 * listener with int result codes. A successful purchase is turned into a JSON receipt,
 * Base64-encoded and sent to a fulfillment web service; only after the server accepts it is Amazon
 * told the purchase is fulfilled. Purchase updates batch all receipts of a page into one encoded
 * payload for the same service. A map from request id to SKU lets a failed purchase with no
 * receipt still report its SKU.
 */
package com.alvavex.svenbenny.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AmazonBillingHandler implements PurchasingListener, IBillingHandler {
    /** Map of RequestIDs to SKUs. This is used to retrieve the SKU string for a failed purchase. */
    private Map<RequestId, String> mRequestIdSKUMap = new HashMap<>();
    /**
     * Set once by init; every callback reports through it, so any request made before init leaves
     * the callbacks with a null listener.
     */
    private IBillingHandlerListener mListener;

    // region IBillingHandler

    @Override
    public void init(Context context, String paymentPlatformKey, IBillingHandlerListener listener) {
        // Stored before registration so it is already in place for any callback that follows.
        this.mListener = listener;
        // Registers with the application context, so the service holds the long-lived application
        // context and not the activity that may have been passed.
        PurchasingService.registerListener(context.getApplicationContext(), this);
        // Registration returns no result, so success code 0 is reported at once.
        mListener.onInitialized(0);
    }

    /**
     * Nothing to release here; Amazon results never come through activity results, which is why
     * the next method is empty too.
     */
    @Override
    public void notifyApplicationDestroy() {}

    @Override
    public void handlePurchaseResponse(int requestCode, int resultCode, Intent data) {}


    @Override
    public void purchaseItem(Activity activity, BillingProduct item, String payload) {
        String sku = item.getSku();
        // The purchase runs asynchronously and the returned request id is the only link to the
        // later onPurchaseResponse, so it is remembered with its SKU.
        RequestId requestId = PurchasingService.purchase(sku);
        mRequestIdSKUMap.put(requestId, sku);
    }

    @Override
    public void getProductDetails(Collection<BillingProduct> items) {
        // An empty collection reports code 1 together with that same empty collection.
        if (items.isEmpty()) {
            mListener.onProductDetailsResponse(1, items);
        }

        // SKUs are collected into a set, so duplicate products give one entry in the request; the
        // answer arrives in onProductDataResponse.
        Set<String> productIds = new HashSet<>();
        for (BillingProduct item : items) {
            productIds.add(item.getSku());
        }

        PurchasingService.getProductData(productIds);
    }

    @Override
    public void updatePurchases() {
        // true asks for the full purchase history from the start; onPurchaseUpdatesResponse pages
        // on with false while more results remain.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        // Ownership cannot be answered synchronously with this service, so every call throws.
        throw new UnsupportedOperationException();
    }
    // endregion


    // region PurchasingListener

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Any status other than SUCCESSFUL reports code 1 with a null collection.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            mListener.onProductDetailsResponse(1, null);
            return;
        }

        // Only SUCCESSFUL reaches this point, so this evaluates to 0.
        int responseCode = (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
                ? 0
                : 1;

        // Product data is keyed by SKU; each entry becomes a BillingProduct carrying its mapped
        // billing type and the store's price string.
        Map<String, Product> productMap = response.getProductData();

        Collection<BillingProduct> skuDetails = new ArrayList<>();
        for (Map.Entry<String, Product> entry : productMap.entrySet()) {
            int billingType = getBillingType(entry.getValue().getProductType());

            BillingProduct sku = new BillingProduct(entry.getKey(), billingType, entry.getValue().getPrice());

            skuDetails.add(sku);
        }
        mListener.onProductDetailsResponse(responseCode, skuDetails);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final Receipt receipt = response.getReceipt();

        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            final BillingProduct billingProduct = new BillingProduct(receipt.getSku(), getBillingType(receipt.getProductType()));

            // Verification runs on the io scheduler and its result is delivered on the main
            // thread, so the listener here is called on the UI thread.
            validateReceipt(receipt, response.getUserData()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Response<Void>>() {
                @Override
                public void call(Response<Void> response) {
                    // Code 3 covers a server reply that is not successful; only a successful reply
                    // gives 0 and marks the receipt fulfilled with Amazon, so an unverified
                    // purchase is never reported as fulfilled.
                    int responseCode = 3;

                    if (response.isSuccessful()) {
                        responseCode = 0;
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    }
                    mListener.onPurchaseComplete(responseCode, billingProduct);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Network failures and JSON errors raised inside validateReceipt also end here
                    // as code 3.
                    mListener.onPurchaseComplete(3, billingProduct);
                }
            });
            return;
        }

        // Failure path: the receipt's SKU is used when there is one, otherwise the SKU is taken
        // out of the request id map; an unknown request id leaves it null.
        String sku = null;
        if (receipt != null) {
            sku = receipt.getSku();
        } else {
            sku = mRequestIdSKUMap.remove(response.getRequestId());
        }

        // Every non-successful status, whatever its kind, reports code 1.
        mListener.onPurchaseComplete(1, new BillingProduct(sku));
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {}

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // A failed page reports code 1 and requests no further pages.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            mListener.onUpdatePurchaseResponse(1, false);
            return;
        }

        // Each receipt becomes JSON (subscriptions gain a period object) and is Base64-encoded;
        // the list of encoded strings is then wrapped as {"receipts": [...]} and Base64-encoded
        // again, so each receipt is encoded twice in the final payload.
        Observable.from(response.getReceipts()).map(new Func1<Receipt, String>() {
            @Override
            public String call(Receipt receipt) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = receiptToJson(receipt, response.getUserData());

                    if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
                        addSubscriptionPeriodToJson(jsonObject, receipt);
                    }

                } catch (JSONException e) {
                    // Exceptions.propagate rethrows the checked JSONException unchecked, so it
                    // reaches the error callback below and reports code 1.
                    throw Exceptions.propagate(e);
                }

                return new String(Base64.encode(jsonObject.toString().getBytes(), Base64.DEFAULT));
            }
        }).toList().map(new Func1<List<String>, String>() {
            @Override
            public String call(List<String> receipts) {
                JSONObject receiptsJson = new JSONObject();
                JSONArray receiptsArray = new JSONArray();

                for (String receipt : receipts) {
                    receiptsArray.put(receipt);
                }

                try {
                    receiptsJson.put("receipts", receiptsArray);
                } catch (JSONException e) {
                    throw Exceptions.propagate(e);
                }

                return Base64.encodeToString(receiptsJson.toString().getBytes(), Base64.DEFAULT);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Func1<String, Observable<Response<Void>>>() {
            @Override
            public Observable<Response<Void>> call(String encodedReceipts) {
                return FulfillmentService.Companion.getService().updateAmazonPurchases(encodedReceipts);
            }
        }).subscribe(new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
                // A successful upload reports 0 with true; a server rejection reports 3 with
                // false.
                if (response.isSuccessful()) {
                    mListener.onUpdatePurchaseResponse(0, true);
                } else {
                    mListener.onUpdatePurchaseResponse(3, false);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mListener.onUpdatePurchaseResponse(1, false);
            }
        });

        // The next page is requested right away, without waiting for this page's upload, so each
        // page posts its own batch and makes its own listener call.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }
    // endregion



    Observable<Response<Void>> validateReceipt(final Receipt receipt, final UserData userData) {
        // defer builds the JSON only on subscription, so the work runs on the subscriber's
        // scheduler and JSON errors become error emissions instead of thrown exceptions.
        return Observable.defer(new Func0<Observable<Response<Void>>>() {
            @Override
            public Observable<Response<Void>> call() {
                JSONObject receiptJSON = null;

                try {
                    receiptJSON = receiptToJson(receipt, userData);
                } catch (JSONException e) {
                    return Observable.error(e);
                }

                // Entitlements and subscriptions go to separate verify calls keyed by SKU;
                // subscriptions also carry the period object.
                if (receipt.getProductType() == ProductType.ENTITLED) {
                    String encodedReceipt = Base64.encodeToString(receiptJSON.toString().getBytes(), Base64.DEFAULT);
                    return FulfillmentService.Companion.getService().verifyAmazonIssuePurchase(receipt.getSku(), encodedReceipt);
                } else if (receipt.getProductType() == ProductType.SUBSCRIPTION) {

                    try {
                        addSubscriptionPeriodToJson(receiptJSON, receipt);
                    } catch (JSONException e) {
                        return Observable.error(e);
                    }
                    String encodedReceipt = Base64.encodeToString(receiptJSON.toString().getBytes(), Base64.DEFAULT);
                    return FulfillmentService.Companion.getService().verifyAmazonSubscriptionPurchase(receipt.getSku(), encodedReceipt);
                }
                else {
                    // Other product types send no request and emit no value.
                    return Observable.empty();
                }
            }
        });
    }




    /**
     * Maps CONSUMABLE to 2, ENTITLED to 0 and SUBSCRIPTION to 1; any other type stays -1, and a
     * null type makes the switch throw NullPointerException.
     */
    private static int getBillingType(ProductType productType) {
        int billingType = -1;
        switch (productType) {
            case CONSUMABLE:
                billingType = 2;
                break;
            case ENTITLED:
                billingType = 0;
                break;
            case SUBSCRIPTION:
                billingType = 1;
        }
        return billingType;
    }

    /**
     * Maps SUCCESSFUL to 0, ALREADY_PURCHASED to 6 and INVALID_SKU to 5; every other status keeps
     * the default 1.
     */
    private static int getResponseCode(PurchaseResponse.RequestStatus requestStatus) {
        int responseCode = 1;
        switch (requestStatus) {
            case SUCCESSFUL:
                responseCode = 0;
                break;
            case ALREADY_PURCHASED:
                responseCode = 6;
                break;
            case INVALID_SKU:
                responseCode = 5;
                break;
        }
        return responseCode;
    }

    private static String formatPeriodDate(Date date) {
        // A null date returns null, and org.json's put with a null value removes the key, so a
        // receipt with no cancel date carries no endDate.
        if (date == null) {
            return null;
        }

        // Formats in the default time zone as a four-digit year, month and day; Locale.US keeps
        // the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Fields shared by purchase validation and purchase updates: the Amazon user id, the receipt
     * id sent as token, the product type name and the SKU.
     */
    private static JSONObject receiptToJson(Receipt receipt, UserData userData) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("userId", userData.getUserId());
        o.put("token", receipt.getReceiptId());
        o.put("itemType", receipt.getProductType().toString());
        o.put("sku", receipt.getSku());
        return o;
    }

    /**
     * startDate is the purchase date and endDate the cancel date; the given object is changed in
     * place and returned.
     */
    private static JSONObject addSubscriptionPeriodToJson(JSONObject jsonObject, Receipt receipt) throws JSONException {
        JSONObject subscriptionPeriod = new JSONObject();
        subscriptionPeriod.put("startDate", formatPeriodDate(receipt.getPurchaseDate()));
        subscriptionPeriod.put("endDate", formatPeriodDate(receipt.getCancelDate()));

        jsonObject.put("subscriptionPeriod", subscriptionPeriod);
        return jsonObject;
    }
}
