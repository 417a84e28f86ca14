// Stand-in for Firebase Auth's credential (Firebase is not served here).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    /** Whether the provider's user that a test signed in holds this credential. */
    final boolean signedIn;

    AuthCredential(String provider, boolean signedIn) {
        this.provider = provider;
        this.signedIn = signedIn;
    }
}
