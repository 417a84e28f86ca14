/*
 * Requests adding or removing a favorite vertical. mType holds ADD (1) or REMOVE (2) and starts at
 * 0, which matches neither.
 */
package com.alvavex.svenbenny.mibkit.events;

public class FavoriteEvent {
    public static final int ADD    = 1;
    public static final int REMOVE = 2;

    public int       mType = 0;

    public int       mVerticalPosition = -1;
    public String    mVerticalID       = null;
    public String    mIssueID          = null;
}
