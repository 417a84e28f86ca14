// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing) BillingClient: a store that sells the SKUs of the stand-ins' catalogue (StoreCatalogue) and answers every purchase unpaid unless a test marked it purchased.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.storestub.StoreCatalogue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    /** The store's purchases, the device's: every client of the app sees them. */
    private static final Set<String> sPaid = Collections.synchronizedSet(new HashSet<String>());

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPackageName = context.getPackageName();
        mListener = listener;
    }

    /** For tests only: the store answers purchases and restores of this product of its catalogue as paid. */
    public static void markPurchased(String sku) {
        sPaid.add(sku);
    }

    /** For tests only: each test starts with nothing paid. */
    public static void clearPurchases() {
        sPaid.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return mReady;
    }

    /** The store is on the device: it connects at once, not after what the app's main looper has queued (the backend's answers). */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(OK));
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (params.type.equals(StoreCatalogue.type(sku))) {
                details.add(new SkuDetails(json("productId", sku, "type", params.type, "price", StoreCatalogue.price(sku),
                        "price_amount_micros", String.valueOf(StoreCatalogue.priceMicros(sku)),
                        "price_currency_code", StoreCatalogue.currency(sku))));
            }
        }
        mMain.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails details = params.skuDetails;
        final boolean paid = sPaid.contains(details.sku);
        mMain.post(new Runnable() {
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(paid ? OK : USER_CANCELED),
                        paid ? Collections.singletonList(new Purchase(purchaseJson(details.sku), "")) : null);
            }
        });
        return new BillingResult(OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : paidSkus(skuType)) {
            purchases.add(new Purchase(purchaseJson(sku), ""));
        }
        return new Purchase.PurchasesResult(new BillingResult(OK), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String sku : paidSkus(skuType)) {
            records.add(new PurchaseHistoryRecord(purchaseJson(sku), ""));
        }
        mMain.post(new Runnable() {
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(OK), records);
            }
        });
    }

    private List<String> paidSkus(String skuType) {
        List<String> skus = new ArrayList<>();
        synchronized (sPaid) {
            for (String sku : sPaid) {
                if (skuType.equals(StoreCatalogue.type(sku))) skus.add(sku);
            }
        }
        return skus;
    }

    private String purchaseJson(String sku) {
        return json("packageName", mPackageName, "productId", sku, "purchaseToken", "token-" + sku,
                "purchaseTime", String.valueOf(System.currentTimeMillis()));
    }

    static String json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }

    static String field(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }
}
