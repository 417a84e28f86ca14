package com.alvavex.svenbenny.whitelabelapplication.events

// destinationDirectory is accepted but not stored; mDestinationDirectory is set separately
class DecompressIssueEvent(var mMIBFilePath: String, destinationDirectory: String) {
    var mDestinationDirectory: String? = null
}
