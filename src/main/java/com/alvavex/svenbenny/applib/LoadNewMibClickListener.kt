package com.alvavex.svenbenny.applib

import android.content.DialogInterface

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent

import de.greenrobot.event.EventBus

/**
 * Posts an event to load the given MIB when the dialog button is clicked.
 */
internal class LoadNewMibClickListener(private val mibPath: String) : DialogInterface.OnClickListener {

    /**
     * The button that fired is ignored. Whoever subscribes to LoadNewMIBEvent does the loading
     * from mibPath.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val newMibEvent = LoadNewMIBEvent()
        newMibEvent.setMMIBPath(mibPath)
        EventBus.getDefault().post(newMibEvent)
    }
}
