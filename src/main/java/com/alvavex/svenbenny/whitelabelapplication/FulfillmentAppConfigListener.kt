/*
 * Waits for the fulfillment service's app configuration on behalf of the fulfillment service
 * connection; a non-null result runs the manager's init, and a null one shows a long toast
 * instead.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

internal class FulfillmentAppConfigListener(
        private val mConnection: IssueManagerMFulfillmentServiceConnectionClosure
    ) : Listeners.AppConfigRequestListener {

    override fun onResult(appConfig: AppConfig?) {
        // This is a one-shot listener: it unregisters itself before acting.
        mConnection.manager.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
        if (appConfig != null) {
            mConnection.manager.init()
        } else {
            Toast.makeText(mConnection.manager.mContext,
                    R.string.unable_to_fetch_appconfig,
                    Toast.LENGTH_LONG).show()
        }
    }

}
