/*
 * Defines the analytics event names as string constants and maps each one to a numeric id string.
 * The constructor fills a static map shared by all instances, and getEventId looks a name up in
 * it. Callers therefore construct an instance and then pass one of these constants to get the id
 * for an event record. Each construction replaces the shared map with a freshly built, identical
 * one.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

public class AlvaVexAnalyticsEvents {

    //Paid/Free issue - 8 events
    // purchase - 8 events
    // delete issue - 1 event
    // read issue - 1 event

    public static final String FREE_ISSUE_DOWNLOAD_START = "Free issue download start";
    public static final String FREE_ISSUE_DOWNLOAD_COMPLETE = "Free issue download complete";
    public static final String FREE_ISSUE_DOWNLOAD_CANCEL = "Free issue download cancel";
    public static final String FREE_ISSUE_DOWNLOAD_FAIL = "Free issue download failed";
    public static final String PAID_ISSUE_DOWNLOAD_START = "Paid issue download start";
    public static final String PAID_ISSUE_DOWNLOAD_COMPLETE = "Paid issue download complete";
    public static final String PAID_ISSUE_DOWNLOAD_CANCEL = "Paid issue download cancel";
    public static final String PAID_ISSUE_DOWNLOAD_FAIL = "Paid issue download failed";

    public static final String PAID_ISSUE_PURCHASE_START = "Paid issue purchase start";
    public static final String PAID_ISSUE_PURCHASE_CANCEL = "Paid issue purchase cancel";
    public static final String PAID_ISSUE_PURCHASE_FAIL = "Paid issue purchase fail";
    public static final String PAID_ISSUE_PURCHASE_COMPLETE = "Paid issue purchase complete";

    public static final String SUBSCRIPTION_API_ISSUE_DOWNLOAD_START = "Subscription api issue download start";
    public static final String SUBSCRIPTION_API_ISSUE_DOWNLOAD_COMPLETE = "Subscription api issue download complete";
    public static final String SUBSCRIPTION_API_ISSUE_DOWNLOAD_CANCEL = "Subscription api issue download cancel";
    public static final String SUBSCRIPTION_API_ISSUE_DOWNLOAD_FAILED = "Subscription api issue download failed";

    public static final String SUBSCRIPTION_PURCHASE_START = "Subscription purchase start";
    public static final String SUBSCRIPTION_PURCHASE_CANCEL = "Subscription purchase cancel";
    public static final String SUBSCRIPTION_PURCHASE_FAIL = "Subscription purchase fail";
    public static final String SUBSCRIPTION_PURCHASE_COMPLETE = "Subscription purchase complete";

    public static final String DELETE_ISSUE = "Delete issue";
    public static final String READ_ISSUE = "Read issue";
    public static final String ISSUE_SEARCH = "Issue search";

    /**
     * ISSUE_FREE, ISSUE_PAID and ISSUE_SUBSCRIPTION_API are never put into the map, so getEventId
     * returns null for all three.
     */
    public static final String ISSUE_FREE = "free";

    public static final String ISSUE_PAID = "paid";

    public static final String ISSUE_SUBSCRIPTION_API = "subscriptions-api";

    public static final String ADD_BOOKMARK = "Add bookmark";

    public static final String REMOVE_BOOKMARK = "Remove bookmark";

    public static final String PLAY_AUDIO_MEDIA = "Play audio media";
    public static final String PLAY_VIDEO_MEDIA = "Play video media";

    public static final String EXTERNAL_CLICKABLE_AREA = "External clickable area";

    public static final String INTERNAL_CLICKABLE_AREA = "Internal clickable area";

    public static final String JUMP_LINKS_CLICKABLE_AREA = "Jump links clickable area";

    //Banner - 1
    public static final String BANNER_CLICK = "Banner click";

    //Folder - 1
    public static final String FOLDER_CLICK = "Folder click";

    //Ad - 1
    public static final String AD_CLICK = "Ad click";

    //Application Analytics - 2
    public static final String APPLICATION_LAUNCH = "Application launch";
    public static final String APPLICATION_EXIT = "Application exit";

    //Menu AlvaVexAnalyticsEvents - 5
    public static final String VIEW_MENU_LIBRARY = "View menu library";
    public static final String VIEW_MENU_MY_ACCOUNT = "View menu my_account";
    public static final String VIEW_MENU_LIVE = "View menu live";
    public static final String VIEW_MENU_HELP= "View menu help";
    public static final String VIEW_MENU_RSS = "View menu RSS";


    public static final String LOGIN = "Login";
    public static final String LOGOUT = "Logout";
    public static final String NOTIFICATION_CLICKED = "Notification clicked";
    public static final String OPEN_UNIVERSAL_LINK = "Open universal link";
    public static final String VERTICAL_SHARE = "Vertical share";

    public static final String VIEW_VERTICAL = "View vertical";

    /**
     * Static, so every instance reads the same map, and the most recent constructor call is the
     * one that set it. The values are decimal strings, not ints.
     */
    private static HashMap<String,String> appEventList;


    /**
     * Construction is the only place the map gets filled. Because calling getEventId needs an
     * instance, the map has always been built by the time a lookup runs.
     */
    public AlvaVexAnalyticsEvents()
    {
        eventsList();
    }

    /**
     * Puts 46 entries with ids "1" through "46", one for each event constant. The keys are the
     * exact display strings, so lookups are sensitive to case and spacing.
     */
    private void eventsList()
    {
        appEventList = new HashMap<>();

        // Example: getEventId(FREE_ISSUE_DOWNLOAD_START) returns "1", while getEventId("free issue
        // download start") returns null because the case differs.
        appEventList.put(FREE_ISSUE_DOWNLOAD_START, "1");
        appEventList.put(FREE_ISSUE_DOWNLOAD_COMPLETE, "2");
        appEventList.put(FREE_ISSUE_DOWNLOAD_CANCEL, "3");
        appEventList.put(FREE_ISSUE_DOWNLOAD_FAIL, "4");
        appEventList.put(PAID_ISSUE_DOWNLOAD_START, "5");
        appEventList.put(PAID_ISSUE_DOWNLOAD_COMPLETE, "6");
        appEventList.put(PAID_ISSUE_DOWNLOAD_CANCEL, "7");
        appEventList.put(PAID_ISSUE_DOWNLOAD_FAIL, "8");

        // Purchase ids run from 9 to 12, directly after the eight download events.
        appEventList.put(PAID_ISSUE_PURCHASE_START, "9");
        appEventList.put(PAID_ISSUE_PURCHASE_CANCEL, "10");
        appEventList.put(PAID_ISSUE_PURCHASE_FAIL, "11");
        appEventList.put(PAID_ISSUE_PURCHASE_COMPLETE, "12");

        // Ids 13 to 16 cover the subscription-api download events in the order start, complete,
        // cancel, failed, the same order used for free and paid downloads.
        appEventList.put(SUBSCRIPTION_API_ISSUE_DOWNLOAD_START, "13");
        appEventList.put(SUBSCRIPTION_API_ISSUE_DOWNLOAD_COMPLETE, "14");
        appEventList.put(SUBSCRIPTION_API_ISSUE_DOWNLOAD_CANCEL, "15");
        appEventList.put(SUBSCRIPTION_API_ISSUE_DOWNLOAD_FAILED, "16");

        // Subscription purchase ids 17 to 20 follow the same start, cancel, fail, complete order
        // as paid purchases.
        appEventList.put(SUBSCRIPTION_PURCHASE_START, "17");
        appEventList.put(SUBSCRIPTION_PURCHASE_CANCEL, "18");
        appEventList.put(SUBSCRIPTION_PURCHASE_FAIL, "19");
        appEventList.put(SUBSCRIPTION_PURCHASE_COMPLETE, "20");

        // Ids 21 to 23 are the issue actions, so READ_ISSUE maps to "22".
        appEventList.put(DELETE_ISSUE, "21");
        appEventList.put(READ_ISSUE, "22");
        appEventList.put(ISSUE_SEARCH, "23");

        // FOLDER_CLICK takes 24 and BANNER_CLICK takes 25, the reverse of their declaration order,
        // so ids follow this method rather than the order of the constants.
        appEventList.put(FOLDER_CLICK, "24");
        appEventList.put(BANNER_CLICK, "25");
        appEventList.put(AD_CLICK, "26");

        // Launch and exit take ids 27 and 28.
        appEventList.put(APPLICATION_LAUNCH, "27");
        appEventList.put(APPLICATION_EXIT, "28");

        // The five menu views take ids 29 to 33.
        appEventList.put(VIEW_MENU_LIBRARY, "29");
        appEventList.put(VIEW_MENU_MY_ACCOUNT, "30");
        appEventList.put(VIEW_MENU_LIVE, "31");
        appEventList.put(VIEW_MENU_HELP, "32");
        appEventList.put(VIEW_MENU_RSS, "33");

        // Ids 34 to 40 cover the account, notification, link, share and bookmark events.
        // ADD_BOOKMARK and REMOVE_BOOKMARK get 39 and 40 even though they are declared earlier in
        // the class.
        appEventList.put(LOGIN, "34");
        appEventList.put(LOGOUT, "35");
        appEventList.put(NOTIFICATION_CLICKED, "36");
        appEventList.put(OPEN_UNIVERSAL_LINK, "37");
        appEventList.put(VERTICAL_SHARE, "38");
        appEventList.put(ADD_BOOKMARK, "39");
        appEventList.put(REMOVE_BOOKMARK, "40");

        // The media and clickable-area events take ids 41 to 45.
        appEventList.put(PLAY_AUDIO_MEDIA, "41");
        appEventList.put(PLAY_VIDEO_MEDIA, "42");
        appEventList.put(EXTERNAL_CLICKABLE_AREA, "43");
        appEventList.put(INTERNAL_CLICKABLE_AREA, "44");
        appEventList.put(JUMP_LINKS_CLICKABLE_AREA, "45");

        // VIEW_VERTICAL has the highest id, 46. A new event needs an unused id and its own put
        // here, or getEventId returns null for it.
        appEventList.put(VIEW_VERTICAL, "46");

    }

    /**
     * Returns the id string for an exact name match, or null for an unknown name. HashMap also
     * accepts a null name and returns null for it.
     */
    public String getEventId(String name)
    {
        return appEventList.get(name);
    }
}
