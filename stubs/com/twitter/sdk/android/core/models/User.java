// Stand-in for Twitter Kit's User model (Twitter Kit is a sign-in service, not served here).
package com.twitter.sdk.android.core.models;

/** A Twitter user as the users/show endpoint returns it. */
public class User {
}
