/*
 * Finishes a Twitter sign-in once the Firebase credential step completes. On success it builds a
 * Retrofit client that signs its requests with OAuth 1.0a, using the Twitter session and the
 * activity's auth config. It then fetches the user's profile by screen name, wraps selected fields
 * in a login_data JSON object and posts it through the activity, shows logout, and dismisses the
 * dialog. A failure of either the Firebase task or the profile request hides the loading layout,
 * shows the login layout again and shows an error toast.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity.Companion.AlvaVexSocialLoginDialog
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.internal.network.OAuth1aInterceptor
import com.twitter.sdk.android.core.models.User
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the login dialog, used for UI changes and to reach its activity, and the Twitter session,
 * used both to sign requests and to choose the user name to look up.
 */
internal class TwitterLoginCompleteListener(
    private val dialog: AlvaVexSocialLoginDialog,
    private val session: TwitterSession
) :
    OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val activity: WhiteLabelActivity = dialog.activity as WhiteLabelActivity
            val fireBaseUser = activity.fireBaseAuth.currentUser
            // If Firebase reports success but has no current user, nothing more happens: the
            // loading layout stays visible and the dialog stays open.
            if (fireBaseUser != null) {
                // The base URL comes from the FulfillmentService preferences file and falls back
                // to the Twitter 1.1 API root when no value is stored.
                val builder = Retrofit
                    .Builder()
                    .baseUrl(activity.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString(FulfillmentService.TWITTER_API_URL, "https://api.twitter.com/1.1/")!!)
                    .addConverterFactory(GsonConverterFactory.create())
                // The OAuth1a interceptor signs every request this client sends.
                val retrofit = builder.client(
                    OkHttpClient.Builder()
                        .addInterceptor(
                            OAuth1aInterceptor(
                                session,
                                (dialog.activity as WhiteLabelActivity).twitterAuthConfig
                            )
                        )
                        .build()
                ).build()
                val service = retrofit.create(
                    BackendService::class.java
                )
                // The request runs asynchronously, and exactly one of the two callbacks below
                // fires later.
                service.getUserDetails(session.userName)
                    .enqueue(object : Callback<User>() {
                        override fun success(result: Result<User>?) {
                            // Every field is read null-safely, so a missing result or profile
                            // yields nulls instead of an exception.
                            val name: String? = result?.data?.name
                            val screenName: String? = result?.data?.screenName
                            val location: String? = result?.data?.location
                            val verified: Boolean? = result?.data?.verified
                            val followers_count: Int? = result?.data?.followersCount
                            val friends_count: Int? = result?.data?.friendsCount
                            val profileUrl: String? = result?.data?.profileImageUrl
                            val userData = JSONObject()
                            val userDetails = JSONObject()
                            // Fields whose value is null are left out, because JSONObject.put with
                            // a null value removes the key.
                            userDetails.put("source", "twitter")
                            userDetails.put("name", name)
                            userDetails.put("screen_name", screenName)
                            userDetails.put("location", location)
                            userDetails.put("verified", verified)
                            userDetails.put("followers_count", followers_count)
                            userDetails.put("friends_count", friends_count)
                            userDetails.put("profile_image_url_https", profileUrl)
                            // The profile is nested under a login_data key before the activity
                            // converts it into a request body and posts it.
                            userData.put("login_data", userDetails)
                            val body = (dialog.activity as WhiteLabelActivity)
                                .userDataRequestBody(userData)
                            (dialog.activity as WhiteLabelActivity)
                                .postUserSocialLoginData(body)
                            (dialog.activity as WhiteLabelActivity).showLogout()
                            dialog.dialog.dismiss()
                        }

                        // Restores the sign-in buttons so the user can retry, the same handling as
                        // for the failed Firebase task below.
                        override fun failure(exception: TwitterException?) {
                            dialog.socialLoginLoadingLayout?.visibility = View.GONE
                            dialog.socialLoginLayout?.visibility = View.VISIBLE
                            Toast.makeText(
                                dialog.activity,
                                dialog.resources.getString(R.string.social_login_authentication_failure),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    })
            }
        } else {
            dialog.socialLoginLoadingLayout?.visibility = View.GONE
            dialog.socialLoginLayout?.visibility = View.VISIBLE
            Toast.makeText(
                dialog.activity,
                dialog.resources.getString(R.string.social_login_authentication_failure),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

}
