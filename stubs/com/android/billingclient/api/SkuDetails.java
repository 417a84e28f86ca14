// Stand-in for Google Play Billing Library 3.x SkuDetails.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mOriginalJson;
    final String sku;
    final String type;

    SkuDetails(String originalJson) {
        mOriginalJson = originalJson;
        sku = BillingClient.field(originalJson, "productId");
        type = BillingClient.field(originalJson, "type");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
