/*
 * Groups the callback interfaces that service requests report to. Result listeners receive one
 * nullable object, request listeners split success from failure, and the post and registration
 * listeners carry no data. The closure classes in this package turn Retrofit and RxJava outcomes
 * into calls on these interfaces.
 */
package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

@Deprecated(message = "")
class Listeners {

    @Deprecated(message = "")
    interface RequestLibraryListener {
        /**
         * The parameter is nullable, so implementations must handle a null result.
         */
        fun onResult(library: Library?)
    }

    @Deprecated(message = "")
    interface AppConfigRequestListener {
        fun onResult(appConfig: AppConfig?)
    }

    @Deprecated(message = "")
    interface CheckAccessRequestListener {
        fun onResult(checkAccess: CheckAccess?)
    }

    @Deprecated(message = "")
    interface FoldersRequestListener {
        fun onResult(folders: Folders?)
    }

    @Deprecated(message = "")
    interface IssueRequestListener {
        /**
         * Receives the list built by FulfillmentServiceRequestIssuesClosure, which holds only the
         * caller's initial contents when no batch was emitted.
         */
        fun onRequestSuccess(resultList: List<ServicePlusIssue>)
        fun onRequestFail()
    }

    @Deprecated(message = "")
    interface SubscriptionRequestListener {
        fun onRequestSuccess(resultList: List<ServicePlusSubscription>)
        fun onRequestFail()
    }

    interface UpdateUI {
        fun update()
    }

    @Deprecated(message = "")
    interface VerifyGooglePurchaseListener {
        /**
         * verified is true only for status 200 or 201; other statuses still arrive here, not in
         * onRequestFail.
         */
        fun onRequestSuccess(verified: Boolean)
        fun onRequestFail()
    }

    @Deprecated(message = "")
    interface AmazonPurchaseIssueListener {
        /**
         * The Amazon verify closures pass only 2xx codes here.
         */
        fun onRequestSuccess(responseCode: Int)
        fun onRequestFail()
    }

    @Deprecated(message = "")
    interface AmazonUpdateListener {
        /**
         * Receives any status code, errors included, from
         * FulfillmentServiceUpdateAmazonPurchasesClosure.
         */
        fun onRequestSuccess(responseCode: Int)
        fun onRequestFail()
    }

    @Deprecated(message = "")
    interface RegisterGCMIdListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated(message = "")
    interface PostDownloadCompleteListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated(message = "")
    interface PostUserSocialLoginDataListener {
        fun onSuccess()
        fun onFail()
    }

    @Deprecated(message = "")
    interface PostSubscriptionDataListener {
        fun onSuccess()
        fun onFail()
    }
}
