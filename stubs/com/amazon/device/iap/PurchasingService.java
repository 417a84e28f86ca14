// Stand-in for the Amazon In-App Purchasing SDK v2 PurchasingService: a store that sells the SKUs of the stand-ins' catalogue (StoreCatalogue) and answers every purchase unpaid unless a test marked it purchased.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.storestub.StoreCatalogue;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final Set<String> sPaid = Collections.synchronizedSet(new HashSet<String>());
    private static final UserData USER = new UserData("amazon-user");
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    /** For tests only: the store answers purchases and restores of this product as paid. */
    public static void markPurchased(String sku) {
        sPaid.add(sku);
    }

    /** For tests only: each test starts with nothing paid. */
    public static void clearPurchases() {
        sPaid.clear();
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            if (StoreCatalogue.type(sku) != null) products.put(sku, new Product(type(sku), StoreCatalogue.price(sku)));
        }
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        post(new Runnable() {
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        boolean sold = StoreCatalogue.type(sku) != null;
        boolean paid = sold && sPaid.contains(sku);
        final PurchaseResponse response = new PurchaseResponse(id, USER, paid ? receipt(sku) : null, !sold
                ? PurchaseResponse.RequestStatus.INVALID_SKU
                : paid ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED);
        post(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>();
        synchronized (sPaid) {
            for (String sku : sPaid) if (StoreCatalogue.type(sku) != null) receipts.add(receipt(sku));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER, receipts,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false);
        post(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
        return new RequestId();
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static Receipt receipt(String sku) {
        return new Receipt("receipt-" + sku, sku, type(sku), new Date(), null);
    }

    private static ProductType type(String sku) {
        return "subs".equals(StoreCatalogue.type(sku)) ? ProductType.SUBSCRIPTION : ProductType.ENTITLED;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
