package com.alvavex.svenbenny.billingmanager;

import android.text.TextUtils;

/**
 * equals and hashCode are not overridden, so products compare by identity. BillingManager's cache
 * matches by sku instead.
 */
public class BillingProduct {
    private String mSku;
    private String mPrice;
    private int mType;
    private String mPriceAmountMicros;
    private String mPriceCurrencyCode;
    private String mSubscriptionPeriod;

    /**
     * The store strings only map to ENTITLEMENT or SUBSCRIPTION; CONSUMABLE is only ever set
     * explicitly.
     */
    public static final int BILLING_TYPE_ENTITLEMENT = 0;
    public static final int BILLING_TYPE_SUBSCRIPTION = 1;
    public static final int BILLING_TYPE_CONSUMABLE = 2;
    public static final int BILLING_TYPE_UNKNOWN = -1;

    /**
     * Maps the Google constants [String]INAPP_ITEM_TYPE_{INAPP, SUBS} to the int equivalent
     *
     * @param typeStr Google's billing type
     * @return Equivalent to the given parameter
     */
    public static int getBillingTypeFromString(String typeStr) {
        // TextUtils.isEmpty covers both null and "".
        if (TextUtils.isEmpty(typeStr)) {
            return BILLING_TYPE_UNKNOWN;
        }

        // Matching ignores case, so "INAPP" maps to ENTITLEMENT too. Any other value is UNKNOWN.
        if ("inapp".equalsIgnoreCase(typeStr)) {
            return BILLING_TYPE_ENTITLEMENT;
        } else if ("subs".equalsIgnoreCase(typeStr)) {
            return BILLING_TYPE_SUBSCRIPTION;
        }

        return BILLING_TYPE_UNKNOWN;
    }

    /**
     * Makes an empty {@link BillingProduct} object.
     */
    public BillingProduct() {
        // Price details and subscription period stay null; no constructor sets them.
        mSku = null;
        mPrice = null;
        mType = BILLING_TYPE_UNKNOWN;
    }

    /**
     * Equivalent to
     *
     * <pre>
     *  {@code
     *  BillingProduct(sku, BillingProduct.BILLING_TYPE_ENTITLEMENT)
     * }
     * </pre>
     *
     * @param sku the products sku
     */
    public BillingProduct(String sku) {
        mSku = sku;
        mPrice = null;
        // Unlike the no-arg constructor, the default type here is ENTITLEMENT, not UNKNOWN.
        mType = BILLING_TYPE_ENTITLEMENT;
    }

    /**
     * Make a BillingProduct without an actual price known (i.e. when initializing a BillingProduct
     * for requesting the details of a product.
     * <p/>
     * In order to set the <strong>price</strong> of this item, you will have to use {@link #setPrice(String)}
     *
     * @param sku  The Store's sku [in Amazon called ItemID] of the item.
     * @param type the type of the billable item, <strong>e.g.</strong> BILLING_TYPE_ENTITLEMENT,
     *             BILLING_TYPE_CONSUMABLE or BILLING_TYPE_SUBSCRIPTION
     */
    public BillingProduct(String sku, int type) {
        mSku = sku;
        mPrice = null;
        mType = type;
    }

    /**
     * Make a new BillingProduct from a given sku, a price and its type.
     *
     * @param sku   The Store's sku [in Amazon called ItemID] of the item.
     * @param price the price in the format {CURRENCY}{PRICE} (<strong>e.g.</strong> $0.99)
     * @param type  the type of the billable item, <strong>e.g.</strong> BILLING_TYPE_ENTITLEMENT,
     *              BILLING_TYPE_CONSUMABLE or BILLING_TYPE_SUBSCRIPTION
     */
    public BillingProduct(String sku, int type, String price) {
        mSku = sku;
        mPrice = price;
        mType = type;
    }

    /**
     * Returns the BillingProduct's sku
     */
    public String getSku() {
        return mSku;
    }

    /**
     * Returns the BillingProduct's price
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * Returns the price amount in micros.
     * For example, if price is "$1.99", price_amount_micros is "1990000".
     **/
    public String getPriceAmountMicros() {
        // Kept as the store's string, null until set. It is not parsed.
        return mPriceAmountMicros;
    }

    /**
     * Return the ISO 4217 currency code for price. For example, if price is specified in British pounds sterling, price is "GBP".
     */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /**
     * Returns the BillingProduct's type
     *
     * @return BILLING_TYPE_ENTITLEMENT, BILLING_TYPE_CONSUMABLE, BILLING_TYPE_SUBSCRIPTION or BILLING_TYPE_UNKNOWN
     */
    public int getType() {
        return mType;
    }

    /**
     * @return The subscription period, or null if none has been set
     */
    public String getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    /**
     * @param mSku the mSku to set
     */
    public void setSku(String mSku) {
        this.mSku = mSku;
    }

    /**
     * @param mPrice the mPrice to set
     */
    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    /**
     * @param priceAmountMicros the priceAmountMicros to set
     */
    public void setPriceAmountMicros(String priceAmountMicros) {
        mPriceAmountMicros = priceAmountMicros;
    }

    /**
     * @param priceCurrencyCode the priceCurrencyCode to set
     */
    public void setPriceCurrencyCode(String priceCurrencyCode) {
        mPriceCurrencyCode = priceCurrencyCode;
    }

    /**
     * @param mType the mType to set
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * @param mSubscriptionPeriod the subscription period to set
     */
    public void setSubscriptionPeriod(String mSubscriptionPeriod) {
        this.mSubscriptionPeriod = mSubscriptionPeriod;
    }

    /**
     * Sets the {@link BillingProduct#mType} of this {@link BillingProduct} instance
     *
     * @param typeStr The typeStr as provided by the reply of the Store
     */
    public void setType(String typeStr) {
        // An unrecognised string overwrites any earlier type with UNKNOWN, and "inapp" turns a
        // CONSUMABLE into ENTITLEMENT.
        setType(BillingProduct.getBillingTypeFromString(typeStr));
    }

    /**
     * Returns a message describing the contents of this instance
     */
    @Override
    public String toString() {
        // Micros, currency code and subscription period are not included.
        return BillingProduct.class.getSimpleName()
                + ": sku: " + mSku
                + " price: " + mPrice
                + " type: " + mType;
    }

}
