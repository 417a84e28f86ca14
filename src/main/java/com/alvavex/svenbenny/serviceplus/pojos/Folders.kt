/*
 * Models a folder tree in which each Folders has a name, an id, a list of issue ids and nested
 * SubFolders, and SubFolders nest further in the same way. Both classes are Serializable, so
 * instances can be passed as serialized objects. getFoldersData and subFoldersData build new list
 * elements and copy the fields into them. The issue_ids and sub_folders lists inside those
 * elements are the same list objects as in the source.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.io.Serializable

class Folders : Serializable {
    var name: String? = null
    var id: Long = 0
    var issue_ids: MutableList<Long>? = null
    var sub_folders: List<SubFolders>? = null

    constructor() {

    }

    constructor(name: String, id: Long, issue_ids: MutableList<Long>, sub_folders: List<SubFolders>) {
        this.name = name
        this.id = id
        this.issue_ids = issue_ids
        this.sub_folders = sub_folders
    }

    private val folders: List<Folders>? = null


    /**
     * Returns null when folders is null, and an empty list when folders is empty. Otherwise it
     * returns one new Folders for each entry, in the source order.
     */
    fun getFoldersData(): List<Folders>? {
        if (folders != null) {
            val foldersList = ArrayList<Folders>()
            for (folder in folders) {
                val folders1 = Folders()
                folders1.id = folder.id
                folders1.name = folder.name
                folders1.issue_ids = folder.issue_ids
                folders1.sub_folders = folder.sub_folders
                foldersList.add(folders1)
            }
            return foldersList
        }
        return null
    }

    val subFoldersData: List<SubFolders>?
        get() {
            if (sub_folders != null) {
                val foldersList = ArrayList<SubFolders>()
                // The !! is needed because sub_folders is a mutable var, so Kotlin does not
                // smart-cast it to non-null after the null check above.
                for (folder in sub_folders!!) {
                    val folders1 = SubFolders()
                    folders1.id = folder.id
                    folders1.name = folder.name
                    folders1.issue_ids = folder.issue_ids
                    folders1.sub_folders = folder.sub_folders
                    foldersList.add(folders1)
                }
                return foldersList
            }
            return null
        }

    /**
     * Has the same fields as Folders and can nest to any depth through its own sub_folders.
     */
    class SubFolders : Serializable {
        var name: String? = null
        var id: Long = 0
        var issue_ids: MutableList<Long>? = null
        var sub_folders: List<SubFolders>? = null

        constructor() {

        }

        constructor(name: String, id: Long, issue_ids: MutableList<Long>, sub_folders: List<SubFolders>) {
            this.name = name
            this.id = id
            this.issue_ids = issue_ids
            this.sub_folders = sub_folders
        }

    }
}
