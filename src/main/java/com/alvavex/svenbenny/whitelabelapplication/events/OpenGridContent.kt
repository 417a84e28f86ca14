/*
 * Carries a fragment string, a grid path and an isUpdated flag, all required at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenGridContent(var fragment: String, var gridPath: String, var isUpdated: Boolean)
