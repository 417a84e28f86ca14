package com.alvavex.svenbenny.applib.events

/**
 * Asks the base activity to show the screen with the given title tag.
 */
class SwitchFragmentEvent(val fragment: String)
