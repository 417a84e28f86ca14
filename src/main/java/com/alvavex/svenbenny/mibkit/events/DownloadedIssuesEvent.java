/*
 * Carries one int button value, which stays 0 unless the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DownloadedIssuesEvent {
    public int mDownloadedIssuesButton    = 0;
}
