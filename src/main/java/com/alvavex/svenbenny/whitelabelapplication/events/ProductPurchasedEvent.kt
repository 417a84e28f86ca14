/*
 * Pairs a purchase result code with the product it applies to, with one constructor for each of
 * the two cases.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.StoreManager

class ProductPurchasedEvent {
    var mProduct: ProductInfo?
    var mResult: Int

    /**
     * The no-argument form defaults to StoreManager.RESULT_ERROR with a null product, so a bare
     * instance reads as a failed purchase.
     */
    constructor() {
        mResult = StoreManager.RESULT_ERROR
        mProduct = null
    }

    constructor(result: Int, product: ProductInfo) {
        mResult = result
        mProduct = product
    }
}
