/*
 * Carries the GUID string of a selected issue, null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

public class IssueSelectedEvent {
    public String mIssueGUID = null;
}
