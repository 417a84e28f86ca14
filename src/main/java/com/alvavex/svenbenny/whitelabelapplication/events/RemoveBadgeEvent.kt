/*
 * Holds a nullable product that stays null until it is assigned after construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class RemoveBadgeEvent {
    var product: ProductInfo? = null
}
