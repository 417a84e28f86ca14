package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders

class IssueManagerMRequestFolderListenerClosure internal constructor(private val issueManager: IssueManager) : Listeners.FoldersRequestListener {


    /**
     * A null result keeps the previous folder data and rows unchanged.
     */
    override fun onResult(folders: Folders?) {
        // Results are ignored while the manager is not initialized.
        if (!issueManager.isInitialized) {
            return
        }
        // Check if folder data has been returned
        if (folders != null) {

            // Store the folders data
            issueManager.foldersData = folders.getFoldersData()
            // If the library feed has been received, process the folder rows
            if (issueManager.mFulfillmentBinder!!.service.mLibrary != null) {
                // Clearing first makes each response replace the rows instead of appending
                // duplicates. Folder data is stored even without the library, so it stays
                // available later.
                issueManager.folderList.clear()
                issueManager.folderList.addAll(
                        issueManager.folderAllData(
                                issueManager.productList,
                                issueManager.foldersData
                        )
                )
                // Tell the UI to update the folder list
                issueManager.folderList.notifyDataSetChanged()

            }
        }
    }


}
