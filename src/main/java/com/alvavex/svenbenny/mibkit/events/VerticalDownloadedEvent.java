/*
 * Public mutable record of an issue URL, vertical link and position, filled by the constructor.
 */
package com.alvavex.svenbenny.mibkit.events;

public class VerticalDownloadedEvent {

    public String issueUrl;
    public String verticalLink;
    public int position;

    public VerticalDownloadedEvent ( String issueUrl, String verticalLink, int position ) {
        this.issueUrl = issueUrl;
        this.verticalLink = verticalLink;
        this.position = position;
    }
}
