/*
 * Wraps an int showButton value, set by the constructor and publicly writable.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ShowArchiveEvent {

	public int mShowButton = 0;

	public ShowArchiveEvent( int showButton ) {
		mShowButton = showButton;
	}
	
	public int showButton() {
		return mShowButton;
	}
	
}
