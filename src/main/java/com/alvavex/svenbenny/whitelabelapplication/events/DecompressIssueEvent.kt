/*
 * Carries the path of a file to decompress and an optional destination directory.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class DecompressIssueEvent(var mMIBFilePath: String, var mDestinationDirectory: String?)
