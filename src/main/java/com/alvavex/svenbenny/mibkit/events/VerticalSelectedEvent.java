package com.alvavex.svenbenny.mibkit.events;

/**
 * Event is triggered when a vertical is selected from left-menu
 */
public class VerticalSelectedEvent {

	/**
	 * -1 and null mark a selection the sender has not filled in.
	 */
	public int mPosition = -1;
	public String mIssueGUID = null;
	public boolean isPdfContent = false;

	public VerticalSelectedEvent() {
}

}
