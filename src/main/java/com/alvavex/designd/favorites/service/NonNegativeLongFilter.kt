/*
 * Passes only non-negative Long values, so insert results of -1 are dropped.
 */
package com.alvavex.designd.favorites.service

import rx.functions.Func1

internal object NonNegativeLongFilter : Func1<Long, Boolean> {
    override fun call(aLong: Long?): Boolean {
        return aLong!! >= 0
    }
}
