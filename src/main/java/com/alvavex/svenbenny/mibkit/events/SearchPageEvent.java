/*
 * Holds one public show flag, false unless a sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

public class SearchPageEvent {
	public boolean show = false;
}
