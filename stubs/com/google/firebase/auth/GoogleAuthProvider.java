// Stand-in for Firebase Auth's Google provider (Firebase is not served here).
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Objects;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", GoogleSignIn.account != null && Objects.equals(GoogleSignIn.account.getIdToken(), idToken));
    }
}
