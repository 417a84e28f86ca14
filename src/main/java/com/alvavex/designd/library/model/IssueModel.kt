/*
 * An immutable library entry for one issue that implements LibraryItem and can travel through
 * Android Parcels. The Parcel constructor and writeToParcel must read and write the twelve
 * properties in the same order and with the same types. CREATOR rebuilds instances through that
 * constructor.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable

data class IssueModel(
        override val id: Long,
        val title: String,
        val description: String,
        val releaseDate: String,
        val coverUrl: String,
        val contentUrl: String,
        val additionalFileUrl: String = "",
        val imageWidth: Int = LibraryItem.NO_SIZE,
        val imageHeight: Int = LibraryItem.NO_SIZE,
        val price: String? = null,
        val layout: Int = LibraryItem.LAYOUT_TYPE_MEDIUM,
        val selected: Boolean = false) : LibraryItem {

    /**
     * Returns the layout passed at construction, which defaults to the medium layout.
     */
    override val layoutType: Int
        get() = layout

    override val type: Long
        get() = LibraryItem.TYPE_ISSUE

    /**
     * Reads values in exactly the order writeToParcel writes them, so adding or reordering a
     * property means changing both together.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readInt(),
        source.readBoolean()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(description)
        writeString(releaseDate)
        writeString(coverUrl)
        writeString(contentUrl)
        writeString(additionalFileUrl)
        writeInt(imageWidth)
        writeInt(imageHeight)
        writeString(price)
        writeInt(layout)
        writeBoolean(selected)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<IssueModel> = object : Parcelable.Creator<IssueModel> {
            override fun createFromParcel(source: Parcel): IssueModel = 
                IssueModel(source)

            override fun newArray(size: Int): Array<IssueModel?> = arrayOfNulls(size)
        }
    }
}
