/*
 * Holds a single integer, mRemoveIssuesButton, that starts at zero.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class RemoveIssuesEvent {

    var mRemoveIssuesButton: Int = 0
}
