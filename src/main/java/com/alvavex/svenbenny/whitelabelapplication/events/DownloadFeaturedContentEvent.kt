/*
 * Holds an integer download value and a long id, both starting at zero.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class DownloadFeaturedContentEvent {
    var download: Int = 0
    var id: Long = 0
}
