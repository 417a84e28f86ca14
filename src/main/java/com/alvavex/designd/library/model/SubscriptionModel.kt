/*
 * Holds one subscription entry for the library list and carries it across Android Parcels. The
 * Parcel constructor and writeToParcel must keep the same field order, because a Parcel stores
 * values without names. CREATOR calls that constructor to rebuild an instance, and booleans go
 * through the int-based ParcelUtils helpers.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable

import com.alvavex.designd.library.util.readBoolean
import com.alvavex.designd.library.util.writeBoolean

data class SubscriptionModel(override val id: Long,
                             val issues : List<Long>,
                             val available: Boolean,
                             val title: String,
                             val description: String,
                             val coverUrl : String,
                             val showInLibrary: Boolean,
                             val imageWidth : Int = -1,
                             val imageHeight : Int = -1,
                             val price : String? = null,
                             val layout: Int = 2): LibraryItem {
    override val layoutType: Int
        get() = layout
    /**
     * Fixed at 2 for every subscription, unlike layoutType, which follows the layout field.
     */
    override val type: Long
        get() = 2L

    /**
     * Reads fields back in writeToParcel's order, and copies the issues array into a List.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.createLongArray().toList(),
            source.readBoolean(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readBoolean(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLongArray(issues.toLongArray())
        writeBoolean(available)
        writeString(title)
        writeString(description)
        writeString(coverUrl)
        writeBoolean(showInLibrary)
        writeInt(imageWidth)
        writeInt(imageHeight)
        // price may be null, since Parcel.writeString accepts null and readString returns it as
        // null.
        writeString(price)
        writeInt(layout)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscriptionModel> = object : Parcelable.Creator<SubscriptionModel> {
            override fun createFromParcel(source: Parcel): SubscriptionModel = SubscriptionModel(source)
            override fun newArray(size: Int): Array<SubscriptionModel?> = arrayOfNulls(size)
        }
    }
}
