/*
 * Holds a subscription's expiry time in milliseconds and auto-renew flag.
 */
package com.alvavex.fulfillmentkit.googlesubscription.model

data class Subscription(val expiryTimeMillis: Long, val autoRenewing: Boolean)
