// Stand-in for Firebase Auth's Twitter provider (Firebase is not served here).
package com.google.firebase.auth;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Objects;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        TwitterSession signedIn = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return new AuthCredential("twitter.com", signedIn != null
                && Objects.equals(signedIn.getAuthToken().token, token) && Objects.equals(signedIn.getAuthToken().secret, secret));
    }
}
