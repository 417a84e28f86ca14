// Stand-in for Firebase Auth (Firebase is not served here): no user is signed in until a test signs one in with a provider
// (Facebook, Google, Twitter) whose stand-in it signed in; a credential of that user signs a user in, any other credential
// fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!credential.signedIn) return Task.forException(new Exception("No " + credential.provider + " account signed in"));
        currentUser = new FirebaseUser();
        return Task.forResult(new AuthResult() {});
    }

    public void signOut() {
        currentUser = null;
    }
}
