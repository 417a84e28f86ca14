package com.alvavex.svenbenny.applib.events

/**
 * Reports a connectivity change, or asks for a connectivity receiver to be started.
 */
class NetworkConnectivityEvent {
    @JvmField var hasConnection: Boolean = false
    @JvmField var startBroadcastReceiver: Boolean = false

    fun setStartBroadcastReceiver(start: Boolean) { startBroadcastReceiver = start }
}
