// Stand-in for the Amazon In-App Purchasing SDK v2 Product.
package com.amazon.device.iap.model;

public final class Product {
    private final ProductType mProductType;
    private final String mPrice;

    public Product(ProductType productType, String price) {
        mProductType = productType;
        mPrice = price;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getPrice() {
        return mPrice;
    }
}
