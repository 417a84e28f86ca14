package com.alvavex.svenbenny.googlebilling;

import com.alvavex.svenbenny.billingmanager.BillingProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing client reports it: its JSON, item type and signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String json, String itemType, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }

    public BillingProduct getBillingProduct() {
        return new BillingProduct(mSku, BillingProduct.getBillingTypeFromString(mItemType));
    }
}
