package com.alvavex.svenbenny.whitelabelapplication.gcm

class GcmMessage {
    var message: String? = null
    var issueTitle: String? = null
    var issueId: Long = -1
}
