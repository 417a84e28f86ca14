/*
 * Declares a cache of Fulfillment Kit data: the getters return RxJava Observables that callers
 * subscribe to, and the putters take the values to store and return nothing. Issues and
 * subscriptions are looked up by collections of Long ids, while the application config, library
 * and categories are each one value. clear empties the whole cache.
 */
package com.alvavex.fulfillmentkit.cache

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import rx.Observable

/**
 * Contract for a cache of Fulfillment Kit data.
 */
interface FulfillmentKitCache {
    // GETTERS
    fun getApplicationConfig(): Observable<ApplicationConfig>

    fun getLibrary(): Observable<Library>

    fun getIssues(ids: Collection<Long>): Observable<Collection<Issue>>

    fun getSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>>

    fun getCategories(): Observable<Categories>


    // PUTTERS
    fun putApplicationConfig(config: ApplicationConfig)

    fun putLibrary(library: Library)

    fun putIssues(issues: Collection<Issue>)

    fun putSubscriptions(subscriptions: Collection<Subscription>)

    fun putCategories(categories: Categories)


    // CLEAR
    fun clear()
}
