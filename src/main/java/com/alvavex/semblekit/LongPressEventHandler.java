package com.alvavex.semblekit;

/**
 * Interface for an event that handles long presses.
 */
public interface LongPressEventHandler {

    /**
     * Called once a long press is detected. It receives no event details.
     */
    void onLongPressActivated ();

}
