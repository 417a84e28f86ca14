package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import de.greenrobot.event.EventBus
import java.io.File
import org.apache.commons.io.FileUtils

/**
 * Deletes an issue's files on its own thread. It then posts a remove-issues event and a
 * downloaded-issues event so listeners refresh.
 */
class IssueManagerDeleteIssueClosure(private val mibToBeDeleted: File) : Thread() {

    /**
     * When an object implementing interface `Runnable` is used
     * to create a thread, starting the thread causes the object's
     * `run` method to be called in that separately executing
     * thread.
     *
     *
     * The general contract of the method `run` is that it may
     * take any action whatsoever.
     *
     * @see Thread.run
     */
    override fun run() {
        // deleteQuietly swallows failures and missing paths, so both events are posted even when
        // nothing was removed.
        FileUtils.deleteQuietly(mibToBeDeleted)

        val rie = RemoveIssuesEvent()
        rie.mRemoveIssuesButton = 1
        EventBus.getDefault().post(rie)

        val event = DownloadedIssuesEvent()
        event.mDownloadedIssuesButton = 1
        EventBus.getDefault().post(event)
    }

}
