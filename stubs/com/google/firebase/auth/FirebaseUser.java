// Stand-in for Firebase Auth's signed-in user (Firebase is not served here).
package com.google.firebase.auth;

public class FirebaseUser {
}
