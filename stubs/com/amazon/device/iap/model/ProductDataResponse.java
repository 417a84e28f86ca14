// Stand-in for the Amazon In-App Purchasing SDK v2 ProductDataResponse.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
