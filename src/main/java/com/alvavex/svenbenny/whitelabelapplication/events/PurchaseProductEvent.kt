/*
 * Wraps the product to purchase, which is null only when the no-argument constructor is used.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class PurchaseProductEvent {
    var mProduct: ProductInfo?

    constructor() {
        mProduct = null
    }

    constructor(product: ProductInfo) {
        mProduct = product
    }
}
