/*
 * Carries one analytics report: a description, a screen tag and a map of named parameters, along
 * with string constants for descriptions, parameter keys and int video types that callers fill in.
 * The fields are public and mutable, so the sender builds the event by assigning them directly.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    /**
     * READ_SCREEN is the only screen tag constant defined here.
     */
    public static final String READ_SCREEN = "Reading";

    public static final String DESC_ISSUE_OPENED = "Issue Opened";
    public static final String DESC_ISSUE_DELIVERY_STARTED = "Issue Download Started";
    public static final String DESC_ISSUE_DOWNLOADED = "Issue Downloaded";
    public static final String DESC_ISSUE_DELIVERED = "Issue Delivered";
    public static final String DESC_ISSUE_DELIVERY_FAILED = "Issue Download Failed";
    public static final String DESC_ITEM_PURCHASED = "Item purchased";
    public static final String DESC_ARTICLE_SHARED = "Article Shared";
    public static final String DESC_ARTICLE_ENTERED = "Article Entered";
    public static final String DESC_ARTICLE_EXITED = "Article Viewed";
    public static final String DESC_APP_EXIT = "App Exit";
    public static final String DESC_VERTICAL_BOOKMARKED = "Vertical Bookmarked";
    public static final String DESC_LINK_INVOKED = "Link Area";
    public static final String DESC_GESTURE = "Gesture";
    public static final String DESC_VIDEO_PLAYED = "Video Played";
    public static final String DESC_VIDEO_START = "Video Start";
    public static final String DESC_VIDEO_COMPLETE = "Video Complete";

    /**
     * REPORT_ATTR_PARAM_DURATION and ATTR_PARAM_VIDEO_DURATION share the key "duration", and
     * REPORT_ATTR_PARAM_EXIT_ARTICLE and ATTR_PARAM_ARTICLE share "article". Putting both members
     * of a pair into one mParameters map therefore keeps only the later value.
     */
    public static final String REPORT_ATTR_PARAM_DURATION = "duration";
    public static final String REPORT_ATTR_PARAM_ISSUE_SIZE = "issue size";
    public static final String REPORT_ATTR_PARAM_DOWNLOAD_TIME = "download time";
    public static final String REPORT_ATTR_PARAM_EXIT_ARTICLE = "article";
    public static final String REPORT_ATTR_PARAM_PCT_READ = "pct read";

    public static final String ATTR_PARAM_ARTICLE = "article";
    public static final String ATTR_PARAM_LINK = "link";
    public static final String ATTR_PARAM_LINK_TYPE = "link type";
    public static final String ATTR_PARAM_TYPE = "type";
    public static final String ATTR_PARAM_ISSUE = "issue";
    public static final String ATTR_PARAM_NAV_METHOD = "navigation method";
    public static final String ATTR_PARAM_ARTICLES_READ = "articles read";
    public static final String ATTR_PARAM_SHARED_PAGES = "shared pages";
    public static final String ATTR_PARAM_SHARE_METHOD = "method";
    public static final String ATTR_PARAM_VIDEO_ID = "video id";
    public static final String ATTR_PARAM_VIDEO_DURATION = "duration";
    public static final String ATTR_PARAM_PRICE = "price";
    public static final String ATTR_PARAM_CURRENCY = "currency";
    public static final String ATTR_PARAM_GESTURE = "gesture";

    /**
     * The video types are plain ints 0, 1 and 2, and nothing here ties them to the DESC_VIDEO
     * strings.
     */
    public static final int TYPE_VIDEO_PLAYED = 0;
    public static final int TYPE_VIDEO_START = 1;
    public static final int TYPE_VIDEO_COMPLETE = 2;

    /**
     * Each event gets its own HashMap, and putting a key a second time replaces the earlier value.
     */
    public Map<String,String> mParameters = new HashMap<String,String>();
    /**
     * Both stay null until the caller sets them.
     */
    public String mEventDescription = null;
    public String mScreenTag = null;
}
