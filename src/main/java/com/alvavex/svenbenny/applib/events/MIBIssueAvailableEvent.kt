package com.alvavex.svenbenny.applib.events

/**
 * Posted when the reader has parsed its MIB issue.
 */
class MIBIssueAvailableEvent
