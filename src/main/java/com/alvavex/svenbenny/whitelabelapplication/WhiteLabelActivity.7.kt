package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.GoogleAuthProvider
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.InternalLinkEvent
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * This is main activity, responsible for handling main components of App i.e fragments.
 * This is base activity which handles functionalities centrally and responds via
 * callbacks as needed in subclasses
 */
open class WhiteLabelActivity : AlvaVexActivity() {

    private var isRefreshing = false

    override fun onRefresh() {
        if (NetworkUtils.isConnectionAvailable(this)) {
            if (isFulfillmentServiceBound) {
                mFulfillmentBinder!!.service.appConfigReceived = false
                mFulfillmentBinder!!.service.mAppConfig = null
                mFulfillmentBinder!!.service.mLibrary = null
                mFulfillmentBinder!!.service.requestAppConfig(object : Listeners.AppConfigRequestListener {
                    override fun onResult(config: AppConfig?) {
                        mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
                        if (config != null) {
                            mFulfillmentBinder!!.service.mAppConfig = config
                            // This reload the config values
                            AppRater.mInstance = null // clear the previous config data
                            PULLTOREFRESH_CALLED = true
                            setRefreshing(true)
                            val gridContentSingleton = GridAppContentSingleton.getInstance()
                            gridContentSingleton.pullToRefresh = true
                            showSocialLoginDialog = true
                            val intent = intent
                            overridePendingTransition(0, 0)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            finish()
                            overridePendingTransition(0, 0)
                            startActivity(intent)
                        } else {
                            pullToRefreshView.isRefreshing = false
                            Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
            isRefreshing = true
        } else {
            Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            pullToRefreshView.isRefreshing = false
        }
    }

    fun notificationClickAnalytics(data: Intent?) {
        if (data != null) {
            val isNotificationClick = data.getBooleanExtra("ISNOTIFICATIONCLICK", false)
            if (isNotificationClick) {
                val appEvents = AppEvents()
                appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Notification clicked")
                PushEventInDB.getInstance().insertInDB(this, appEvents)
            }
        }
    }

    open fun appConfigReceived(appConfig: AppConfig?) {}

    fun onEventMainThread(event: LinkEvent) {
        var targetPageId: String? = null
        when (event.type) {
            -1 -> {
                if (event.targetId != null && event.sourcePageId != null) {
                    targetPageId = getPageId(event.targetId!!, event.sourcePageId!!)
                }
                if (targetPageId != null)
                    startPage(targetPageId, event.transition, event.article, resources.getString(R.string.nowreading_title))
            }
            2 -> {
                if (event.targetId != null && event.sourcePageId != null) {
                    targetPageId = getPageId(event.targetId!!, event.sourcePageId!!)
                }
                if (targetPageId != null)
                    startPage(targetPageId, event.transition, null, resources.getString(R.string.nowreading_title))
            }
        }
    }

    fun onEventMainThread(event: InternalLinkEvent) {
        val targetPageId = getFirstPageWithTag(event.pageTag)
        if (targetPageId != null) {
            startPage(targetPageId, event.transition, null, resources.getString(R.string.nowreading_title))
        } else {
            LogUtils.d(LOG_TAG, "Unable to find page with tag: " + event.pageTag)
        }
    }


    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        fireBaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        if (fireBaseAuth.currentUser != null) {
                            val name = acct.displayName
                            val given_name = acct.givenName
                            val family_name = acct.familyName
                            val email = acct.email
                            val profilePicUrl: String?

                            val profilePics = acct.photoUrl
                            profilePicUrl = if (profilePics != null) {
                                profilePics.toString()
                            } else {
                                null
                            }

                            val userDataObject = JSONObject()
                            val user_login_data = JSONObject()
                            user_login_data.put("source", "google")
                            user_login_data.put("person_name", name)
                            user_login_data.put("person_given_name", given_name)
                            user_login_data.put("person_family_name", family_name)
                            user_login_data.put("person_email", email)
                            user_login_data.put("person_photo", profilePicUrl)
                            userDataObject.put("login_data", user_login_data)

                            val userData = userDataRequestBody(userDataObject)
                            postUserSocialLoginData(userData)
                            showLogout()

                            val socialDialog = supportFragmentManager.findFragmentByTag("socialLoginDialog")
                            if (socialDialog != null && socialDialog.isVisible) {
                                supportFragmentManager.beginTransaction().remove(socialDialog).commit()
                            }
                        }

                    } else {
                        if (socialLoginLoadingLayout != null)
                            socialLoginLoadingLayout?.visibility = View.GONE
                        if (socialLoginLayout != null)
                            socialLoginLayout?.visibility = View.VISIBLE
                        Toast.makeText(applicationContext, resources.getString(R.string.social_login_authentication_failure), Toast.LENGTH_SHORT).show()
                    }
                }
    }

    private fun showSocialLoginDialog() {
        val socialDialog = supportFragmentManager.findFragmentByTag("socialLoginDialog")
        if (socialDialog == null) {
            val dialog = AlvaVexSocialLoginDialog()
            dialog.show(supportFragmentManager, "socialLoginDialog")
        }
    }

    private fun initializeTwitterLoginButton(twitterLoginBt: TwitterLoginButton) {
        twitterLoginButton = twitterLoginBt
    }

    private fun initializeSocialLoginLayout(layout: RelativeLayout) {
        socialLoginLayout = layout
    }

    private fun initializeSocialLoginLoadingLayout(layout: RelativeLayout) {
        socialLoginLoadingLayout = layout
    }

    fun postUserSocialLoginData(userDataRequestBody: RequestBody?) {
        if (isFulfillmentServiceBound)
            mFulfillmentBinder!!.service.postUserSocialLoginData(userDataRequestBody,
                    Listeners.PostUserSocialLoginDataListener { })
    }

    fun userDataRequestBody(userDataObject: JSONObject?): RequestBody? {
        val JSON = MediaType.parse("application/json; charset=utf-8")
        try {
            val jsonObject = JSONObject(userDataObject.toString())
            return RequestBody.create(JSON, jsonObject.toString())
        } catch (e: JSONException) {
        }

        return null
    }

    /**
     * Inclusive Alert dialog
     */
    class InclusiveIssueAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val titleId = this.arguments!!.getInt("title")
            val msgId = this.arguments!!.getInt("msg")
            val id = this.arguments!!.getInt("id")
            return AlertDialog.Builder(this.activity)
                    .setTitle(titleId)
                    .setMessage(msgId)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        IssueManager.getInstance()!!.startDownload(id)
                        (activity as WhiteLabelActivity).switchVisibleFragment(resources.getString(R.string.nowreading_title), 0)
                    }
                    .setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
                    .create()
        }

        companion object {

            fun newInstance(title: Int, msg: Int, id: Int): InclusiveIssueAlertDialogFragment {
                val frag = InclusiveIssueAlertDialogFragment()
                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putInt("id", id)
                frag.arguments = args
                return frag
            }
        }


    }


    companion object {
        lateinit var ARCHIVE_TAG: String
        lateinit var ABOUT_TAG: String
        lateinit var FAVORITES_TAG: String
        lateinit var ISSUES_TAG: String
        lateinit var MYACCOUNT_TAG: String
        lateinit var HELP_TAG: String
        lateinit var LIVE_TAG: String

        var isOmnitureEnabled: Boolean = false
        var isOmniture4xEnabled: Boolean = false
        var isMyAccountEnabled: Boolean = false
        var isSingleIssueApp: Boolean = false
        lateinit var PREFERENCE_FILE: String
            private set
        var isSingleIssueAppGoogle: Boolean = false
        var isSingleIssueAppAmazon: Boolean = false
        lateinit var RSS_FEED_URL: String
            private set
        var isRSSFeedEnabled: Boolean = false
        var isLiveEnabled: Boolean = false

        private var showSocialLoginDialog: Boolean = false

        lateinit var ARCHIVE_FRAG: String
            private set

        @JvmField
        val LOG_TAG: String = WhiteLabelActivity::class.java.simpleName

        class AlvaVexSocialLoginDialog : DialogFragment() {

            private lateinit var socialLoginLayout: RelativeLayout
            private lateinit var socialLoginLoadingLayout: RelativeLayout

            private var skipSocialLogin: Button? = null
            private var fbLoginButton: LoginButton? = null
            private var twitterLoginButton: TwitterLoginButton? = null
            private var googleLoginButton: SignInButton? = null

        }
    }
}
