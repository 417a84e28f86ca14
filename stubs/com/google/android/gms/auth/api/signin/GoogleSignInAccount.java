// Stand-in for Google Sign-In's account (Play services are not served here).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken, displayName, givenName, familyName, email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String idToken, String displayName, String givenName, String familyName, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() { return idToken; }
    public String getDisplayName() { return displayName; }
    public String getGivenName() { return givenName; }
    public String getFamilyName() { return familyName; }
    public String getEmail() { return email; }
    public Uri getPhotoUrl() { return photoUrl; }
}
