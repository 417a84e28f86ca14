package com.alvavex.svenbenny.applib.services

import rx.functions.Func1

/**
 * Helper-Class, that passes only delete results where at least one bookmark row was deleted.
 */
internal class PositiveIntFilter : Func1<Any?, Boolean> {
    /**
     * The delete count is 0 when no row matched. A non-Int value makes the cast throw.
     */
    override fun call(t: Any?): Boolean {
        return (t as Int) > 0
    }

    companion object {
        val instance = PositiveIntFilter()
    }
}
