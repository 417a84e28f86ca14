package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView

/**
 * Opens a folder of the library: its sub-folders and issues in a folder dialog.
 */
class FolderClickListener(private val folder: Folders, adapter: LibraryViewAdapter, item: Any, imageView: ImageView, description: TextView?,
                          databaseDownloadButton: TextView, badge: View, purchase: Button, download: Button, cancel: Button, read: Button,
                          play: Button, favorite: FavoriteStarView, progress: ProgressBar, columnWidth: Int, thumbnail: View, title: TextView?) : View.OnClickListener {

    override fun onClick(v: View) {
        val bundle = Bundle()
        bundle.putSerializable(LibraryFolderViewDialog.FOLDERDATA, ArrayList(folder.sub_folders ?: emptyList()))
        bundle.putSerializable(LibraryFolderViewDialog.ISSUESID, ArrayList(folder.issue_ids ?: emptyList<Long>()))
        bundle.putString(LibraryFolderViewDialog.FOLDERTITLE, folder.name)
        val dialog = LibraryFolderViewDialog()
        dialog.arguments = bundle
        dialog.show((v.context as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
    }
}
