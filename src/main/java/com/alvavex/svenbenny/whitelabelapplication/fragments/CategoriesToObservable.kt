/*
 * Turns one Categories object into a stream that emits each Category in its categories collection,
 * one at a time, for use with flatMap.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category
import rx.Observable
import rx.functions.Func1

internal class CategoriesToObservable : Func1<Categories, Observable<Category>> {

    override fun call(categories: Categories): Observable<Category> {
        return Observable.from(categories.categories)
    }

    companion object {

        val CATEGORIES_MAPPER = CategoriesToObservable()
    }
}
