package com.alvavex.svenbenny.whitelabelapplication

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.app.Dialog
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.TwitterAuthProvider
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import org.json.JSONObject

// WhiteLabelActivity with its nested social login dialog,
// which builds the sign-in views and handles Facebook, Google and Twitter login results.
@Suppress("PrivatePropertyName")
open class WhiteLabelActivity : AlvaVexActivity() {

    companion object {
        private const val RC_SIGN_IN = 9001

        class AlvaVexSocialLoginDialog : DialogFragment() {

            private var fbLoginButton: LoginButton? = null
            private var googleLoginButton: SignInButton? = null
            private var twitterLoginButton : TwitterLoginButton? = null
            private var skipSocialLogin : Button? = null
            var socialLoginLayout: RelativeLayout? = null
            var socialLoginLoadingLayout: RelativeLayout? = null

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDialogStyle)
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                      savedInstanceState: Bundle?): View? {
                val view = inflater.inflate(R.layout.social_sign_in_dialog, container, false)
                socialLoginLayout = view?.findViewById(R.id.social_sign_in_layout)
                socialLoginLoadingLayout = view?.findViewById(R.id.social_sign_in_loading_layout)
                (this.activity as WhiteLabelActivity).initializeSocialLoginLayout(socialLoginLayout)
                (this.activity as WhiteLabelActivity).initializeSocialLoginLoadingLayout(socialLoginLoadingLayout)
                fbLoginButton = view?.findViewById(R.id.fb_login_button)
                if (resources.getBoolean(R.bool.enable_facebook_sign_in)) {
                    fbLoginButton?.visibility = View.VISIBLE
                    fbLoginButton?.setReadPermissions("email", "public_profile")
                    fbLoginButton?.registerCallback((this.activity as WhiteLabelActivity).fbCallbackManager,
                        object : FacebookCallback<LoginResult> {
                            override fun onSuccess(loginResult: LoginResult?) {
                                socialLoginLayout?.visibility = View.GONE
                                socialLoginLoadingLayout?.visibility = View.VISIBLE
                                loginResult?.accessToken?.let { handleFacebookAccessToken(it) }
                            }
                            override fun onCancel() {}
                            override fun onError(exception: FacebookException?) {}
                        })
                } else {
                    fbLoginButton?.visibility = View.GONE
                }
                googleLoginButton = view?.findViewById(R.id.google_login_button)
                val tv = googleLoginButton?.getChildAt(0) as TextView?
                tv?.text = resources.getString(R.string.social_login_google_sign_in)
                tv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                if (resources.getBoolean(R.bool.enable_google_sign_in)) {
                    googleLoginButton?.visibility = View.VISIBLE
                    googleLoginButton?.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            googleSignIn()
                        }
                    })
                } else {
                    googleLoginButton?.visibility = View.GONE
                }
                twitterLoginButton = view?.findViewById(R.id.twitter_login_button)
                twitterLoginButton?.text = resources.getString(R.string.social_login_twitter_sign_in)
                twitterLoginButton?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                if (resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                    twitterLoginButton?.visibility = View.VISIBLE
                    twitterLoginButton?.callback = object : Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>?) {
                            socialLoginLayout?.visibility = View.GONE
                            socialLoginLoadingLayout?.visibility = View.VISIBLE
                            handleTwitterSession(result!!.data)
                        }
                        override fun failure(exception: TwitterException) {

                        }
                    }
                    (this.activity as WhiteLabelActivity).initializeTwitterLoginButton(twitterLoginButton)
                } else {
                    twitterLoginButton?.visibility = View.GONE
                }
                skipSocialLogin = view.findViewById(R.id.skip_social_login)
                skipSocialLogin?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        this@AlvaVexSocialLoginDialog.dialog.dismiss()
                    }
                })
                return view
            }

            private fun googleSignIn() {
                val signInIntent = (this.activity as WhiteLabelActivity).googleSignInClient.signInIntent
                this.activity?.startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            fun handleFacebookAccessToken(token: AccessToken?) {
                var authCredential : AuthCredential? = null
                token?.token?.let { tok -> authCredential = FacebookAuthProvider.getCredential(tok) }
                authCredential?.let {
                    (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.signInWithCredential(
                        it
                    )
                        .addOnCompleteListener(this@AlvaVexSocialLoginDialog.activity!!,
                            object : OnCompleteListener<AuthResult> {
                                override fun onComplete(task: Task<AuthResult>) {
                                    if (task.isSuccessful) {
                                        val firebaseUser : FirebaseUser? = (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.currentUser
                                        if (firebaseUser != null) {
                                            facebookGraphApiResponse(token)
                                        }
                                    } else {
                                        socialLoginLoadingLayout?.visibility = View.GONE
                                        socialLoginLayout?.visibility = View.VISIBLE
                                        var authenticationFailureMessage = resources.getString(R.string.social_login_authentication_failure)
                                        Toast.makeText(
                                            this@AlvaVexSocialLoginDialog.activity,
                                            authenticationFailureMessage,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                }
            }

            private fun facebookGraphApiResponse(accessToken : AccessToken?) {
                var fieldParams = "name,first_name,last_name,email,picture"
                var name: String? = null
                var firstName : String? = null
                var lastName : String? = null
                var email : String? = null
                var picture : String? = null
                val request: GraphRequest = GraphRequest(accessToken,
                    accessToken?.userId + "?fields=" + fieldParams,
                    null,
                    HttpMethod.GET,
                    object : GraphRequest.Callback {
                        override fun onCompleted(response: GraphResponse) {
                            if (response.jsonObject.has("name")) {
                                name = response.jsonObject.get("name") as String
                            }
                            if (response.jsonObject.has("first_name")) {
                                firstName = response.jsonObject.get("first_name") as String
                            }
                            if (response.jsonObject.has("last_name")) {
                                lastName = response.jsonObject.get("last_name") as String
                            }
                            if (response.jsonObject.has("email")) {
                                email = response.jsonObject.get("email") as String
                            }
                            if (response.jsonObject.has("picture") && response.jsonObject.getJSONObject("picture").has("data")) {
                                picture = response.jsonObject.getJSONObject("picture").getJSONObject(
                                    "data"
                                ).get("url") as String
                            }
                            var userData = JSONObject()
                            var loginData = JSONObject()
                            loginData.put("source", "facebook")
                            loginData.put("name", name)
                            loginData.put("first_name", firstName)
                            loginData.put("last_name", lastName)
                            loginData.put("email", email)
                            loginData.put("picture", picture)
                            userData.put("login_data", loginData)
                            var userDataRequestBody = (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).userDataRequestBody(userData)
                            (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).postUserSocialLoginData(userDataRequestBody)
                            (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).showLogout()
                            this@AlvaVexSocialLoginDialog.dialog.dismiss()
                        }
                    });
                request.executeAsync()
            }

            private fun handleTwitterSession(session : TwitterSession) {
                val authToken = session.authToken
                val authTokenToken = authToken as TwitterAuthToken
                val token : String = authTokenToken.token
                val secret : String = authTokenToken.secret
                val credential = TwitterAuthProvider.getCredential(token, secret)
                (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.signInWithCredential(credential).addOnCompleteListener(this@AlvaVexSocialLoginDialog.activity!!, TwitterLoginCompleteListener(this, session))
            }

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = super.onCreateDialog(savedInstanceState)
                // Do not show a title bar
                val win = dialog.window
                win?.requestFeature(Window.FEATURE_NO_TITLE)
                return dialog
            }

            override fun onStart() {
                super.onStart()
                val dialog = dialog
                if (dialog != null) {
                    val width = ViewGroup.LayoutParams.MATCH_PARENT
                    val height = ViewGroup.LayoutParams.MATCH_PARENT
                    dialog.window?.setLayout(width, height)
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                }
            }
        }
    }

    var socialLoginLayout: RelativeLayout? = null
    var socialLoginLoadingLayout: RelativeLayout? = null

    private var twitterLoginButton : TwitterLoginButton? = null
}
