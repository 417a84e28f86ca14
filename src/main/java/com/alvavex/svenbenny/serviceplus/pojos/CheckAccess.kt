/*
 * Holds a single read-only access_revoked flag that defaults to false.
 */
package com.alvavex.svenbenny.serviceplus.pojos

class CheckAccess {
    val access_revoked = false
}
