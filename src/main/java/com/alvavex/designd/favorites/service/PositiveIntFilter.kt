/*
 * Passes only Int values above zero, so zero-row deletes send nothing.
 */
package com.alvavex.designd.favorites.service

import rx.functions.Func1

internal object PositiveIntFilter : Func1<Int, Boolean> {
    override fun call(integer: Int?): Boolean {
        return integer!! > 0
    }
}
