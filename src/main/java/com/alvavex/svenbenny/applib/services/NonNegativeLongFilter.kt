package com.alvavex.svenbenny.applib.services

import rx.functions.Func1

/**
 * Helper-Class, that passes only the row ids of bookmarks that were inserted properly
 * (a negative id means the insert failed or was skipped).
 */
internal class NonNegativeLongFilter : Func1<Any?, Boolean> {
    /**
     * The upstream must emit Long values, otherwise the cast throws ClassCastException.
     */
    override fun call(t: Any?): Boolean {
        return (t as Long) >= 0
    }

    companion object {
        val instance = NonNegativeLongFilter()
    }
}
