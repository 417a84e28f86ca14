// Stand-in for the Facebook SDK's login manager (Facebook login is a sign-in service: stand-in).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    public AccessToken signedIn;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** For tests only: signs a Facebook user in. */
    public void signInForTest(AccessToken token) {
        signedIn = token;
    }

    public void logOut() {
        signedIn = null;
    }
}
