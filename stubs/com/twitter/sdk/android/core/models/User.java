// Stand-in for Twitter Kit's User model (Twitter Kit is a sign-in service, not served here).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/** A Twitter user as the users/show endpoint returns it. */
public class User {
    public String name;
    @SerializedName("screen_name")
    public String screenName;
    public String location;
    public boolean verified;
    @SerializedName("followers_count")
    public int followersCount;
    @SerializedName("friends_count")
    public int friendsCount;
    @SerializedName("profile_image_url_https")
    public String profileImageUrl;
}
