/*
 * RxJava subscriber that appends each emitted issue batch to the caller's list, then hands that
 * list to the listener on completion, or reports failure on error.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

import rx.Subscriber

class FulfillmentServiceRequestIssuesClosure(private val listener: Listeners.IssueRequestListener?, private val result: ArrayList<ServicePlusIssue>) : Subscriber<List<ServicePlusIssue>>() {

    override fun onCompleted() {
        // The listener must be non-null here, because !! throws otherwise.
        listener!!.onRequestSuccess(this.result)
    }

    override fun onError(e: Throwable) {
        listener!!.onRequestFail()
    }

    override fun onNext(servicePlusIssues: List<ServicePlusIssue>) {
        this.result.addAll(servicePlusIssues)
    }

}
