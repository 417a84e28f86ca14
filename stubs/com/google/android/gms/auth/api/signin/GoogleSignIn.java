// Stand-in for Google Sign-In (Play services are not served here): no Google account is signed in until a test signs
// one in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The account a test signed in (Firebase Auth's stand-in signs in with its credential). */
    public static GoogleSignInAccount account;

    /** For tests only: signs the given account in. */
    public static void signInForTest(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return account != null ? Task.forResult(account) : Task.forException(new ApiException("No Google account signed in"));
    }
}
