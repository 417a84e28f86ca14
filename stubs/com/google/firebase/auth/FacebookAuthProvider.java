// Stand-in for Firebase Auth's Facebook provider (Firebase is not served here).
package com.google.firebase.auth;

import com.facebook.login.LoginManager;

import java.util.Objects;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        com.facebook.AccessToken signedIn = LoginManager.getInstance().signedIn;
        return new AuthCredential("facebook.com", signedIn != null && Objects.equals(signedIn.getToken(), accessToken));
    }
}
