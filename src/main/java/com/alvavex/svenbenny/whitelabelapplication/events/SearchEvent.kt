/*
 * Carries a single flag telling whether search is open.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class SearchEvent(var searchIsOpen: Boolean)
