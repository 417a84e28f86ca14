// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing) BillingClient: a store that answers every purchase unpaid unless a test marked it purchased.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;
    private final Set<String> mPaid = Collections.synchronizedSet(new HashSet<String>());
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPackageName = context.getPackageName();
        mListener = listener;
    }

    /** For tests only: the store answers purchases and restores of this product as paid. */
    public void markPurchased(String skuType, String sku) {
        mPaid.add(skuType + "/" + sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(new Runnable() {
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(json("productId", sku, "type", params.type)));
        }
        mMain.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails details = params.skuDetails;
        final boolean paid = mPaid.contains(details.type + "/" + details.sku);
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
        synchronized (mPaid) {
            for (String key : mPaid) {
                if (key.startsWith(skuType + "/")) skus.add(key.substring(skuType.length() + 1));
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
