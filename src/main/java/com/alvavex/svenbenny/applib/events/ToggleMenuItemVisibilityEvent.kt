package com.alvavex.svenbenny.applib.events

/**
 * Asks the base activity to refresh its menu items; the value is the visibility state.
 */
class ToggleMenuItemVisibilityEvent(val visibility: Int)
