/*
 * Describes a folder tree. Each Folders or nested SubFolders carries a name, an id, issue ids and
 * child SubFolders. getFoldersData and getSubFoldersData return new lists of shallow copies, taken
 * from the private folders list and from sub_folders, or null when that source is null. Equality
 * covers id, name, issue_ids and sub_folders but ignores folders.
 */
package com.alvavex.fulfillmentkit.model

import java.io.Serializable

class Folders : Serializable {

    var name: String? = null
    var id: Long = 0
    var issue_ids: List<Long>? = null
    var sub_folders: List<SubFolders>? = null

    /**
     * No constructor or setter here assigns it, and it is read only by getFoldersData.
     */
    private var folders: List<Folders>? = null

    constructor() {

    }

    constructor(name: String, id: Long, issue_ids: List<Long>, sub_folders: List<SubFolders>) {
        this.name = name
        this.id = id
        this.issue_ids = issue_ids
        this.sub_folders = sub_folders
    }

    /**
     * Copies the four public fields of each element into a new Folders. The issue and sub-folder
     * lists are shared, not cloned, and each copy's own folders stays null.
     */
    fun getFoldersData(): List<Folders>? {
        return if (folders != null) {
            val mFolders = ArrayList<Folders>()
            for (i in folders!!.indices) {
                // This local shadows the property, so the source list is reached through
                // this.folders.
                val folders = Folders()
                folders.id = this.folders!![i].id
                folders.name = this.folders!![i].name
                folders.issue_ids = this.folders!![i].issue_ids
                folders.sub_folders = this.folders!![i].sub_folders
                mFolders.add(folders)
            }
            mFolders
        } else
            null
    }

    /**
     * Same shallow copying applied to sub_folders. Deeper children are not copied, only
     * referenced.
     */
    fun getSubFoldersData(): List<SubFolders>? {
        return if (sub_folders != null) {
            val mSubFolders = ArrayList<SubFolders>()
            for (i in sub_folders!!.indices) {
                val subFolders = SubFolders()
                subFolders.id = sub_folders!![i].id
                subFolders.name = sub_folders!![i].name
                subFolders.issue_ids = sub_folders!![i].issue_ids
                subFolders.sub_folders = sub_folders!![i].sub_folders
                mSubFolders.add(subFolders)
            }
            mSubFolders
        } else
            null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val folders = other as Folders?

        if (id != folders!!.id) return false
        if (name != folders.name) return false
        return issue_ids == folders.issue_ids && sub_folders == folders.sub_folders

    }

    override fun hashCode(): Int {
        var result = name!!.hashCode()
        result = 31 * result + (id xor (id ushr 32)).toInt()
        result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
        result = 31 * result + if (sub_folders != null) sub_folders!!.hashCode() else 0
        return result
    }

    /**
     * One nested level of the tree. Its sub_folders holds further SubFolders, so the tree can be
     * any depth.
     */
    class SubFolders : Serializable {
        var name: String? = null
        var id: Long = 0
        var issue_ids: List<Long>? = null
        var sub_folders: List<SubFolders>? = null

        constructor() {

        }

        constructor(name: String, id: Long, issue_ids: List<Long>, sub_folders: List<SubFolders>) {
            this.name = name
            this.id = id
            this.issue_ids = issue_ids
            this.sub_folders = sub_folders
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            val folders = other as SubFolders

            if (id != folders.id) return false
            if (name != folders.name) return false
            // List equality recurses into child SubFolders, so whole subtrees must match.
            return issue_ids == folders.issue_ids && sub_folders == folders.sub_folders

        }

        override fun hashCode(): Int {
            var result = name!!.hashCode()
            result = 31 * result + (id xor (id ushr 32)).toInt()
            result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
            result = 31 * result + if (sub_folders != null) sub_folders!!.hashCode() else 0
            return result
        }
    }
}
