package com.alvavex.svenbenny.applib.events

/**
 * Asks the base activity to open the MIB issue at [mMIBPath].
 */
class LoadNewMIBEvent {
    @JvmField var mMIBPath: String? = null
    @JvmField var mUrl: String? = null
    @JvmField var mStartVertical: Int = -1
    @JvmField var mReadMibBackwards: Boolean = false
    @JvmField var mStartVerticalId: String? = null
    @JvmField var mStartBlockId: String? = null

    fun setMMIBPath(path: String?) { mMIBPath = path }
    fun setMUrl(url: String?) { mUrl = url }
    fun setMStartVertical(vertical: Int) { mStartVertical = vertical }
    fun setMReadMibBackwards(backwards: Boolean) { mReadMibBackwards = backwards }
}
