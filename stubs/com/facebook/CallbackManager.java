// Stand-in for the Facebook SDK's callback manager (Facebook login is a sign-in service: stand-in): it hands the login
// screen's answer to the registered callback; with no Facebook user signed in, that answer is a cancel.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return com.facebook.login.widget.LoginButton.deliver(this, requestCode);
                }
            };
        }
    }
}
