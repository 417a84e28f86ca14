package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.Transition;

/**
 * Event is triggered when a transition is required
 */
public class TransitionEvent {

	/**
	 * -1 and null mean not set. The sender assigns both after construction.
	 */
	public int mPosition = -1;
	public Transition mTransition = null;
	
	public TransitionEvent() {
}

	
}
