// Stand-in for Twitter Kit's entry point (Twitter Kit is a sign-in service: stand-in).
package com.twitter.sdk.android.core;

public class Twitter {
    static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
