// Stand-in for Twitter Kit's exception (Twitter Kit is a sign-in service: stand-in).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
