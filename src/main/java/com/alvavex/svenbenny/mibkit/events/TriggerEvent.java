package com.alvavex.svenbenny.mibkit.events;

/**
 * Event is triggered when user taps on a trigger element, for example an embedded video, a slider image, ...
 */
public class TriggerEvent {

	/**
	 * Stays null until the sender assigns the id of the tapped element.
	 */
	public String mTriggerId = null;

	public TriggerEvent() {
		super();
	}

}
