// Stand-in for Firebase Auth's credential (Firebase is not served here).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }
}
