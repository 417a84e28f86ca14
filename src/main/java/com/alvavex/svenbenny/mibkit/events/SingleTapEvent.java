package com.alvavex.svenbenny.mibkit.events;

/**
 * Event is triggered when user taps shortly on screen
 */
public class SingleTapEvent {

}
