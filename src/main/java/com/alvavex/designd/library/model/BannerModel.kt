/*
 * A Parcelable library item for a banner that holds a link and an image URL. The strings are
 * written to and read from a Parcel in a fixed order. Every banner reports id -1, layout type 0,
 * which the adapter maps to the banner layout, and type 3.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class BannerModel (
        val link: String,
        val imageUrl: String
) : LibraryItem {
    /**
     * Reads link and then imageUrl, the same order writeToParcel writes them; reordering either
     * side would swap the fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(link)
        writeString(imageUrl)
    }

    override val id: Long get() = -1

    override val layoutType: Int get() = 0

    override val type: Long get() = 3

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BannerModel> = object : Parcelable.Creator<BannerModel> {
            override fun createFromParcel(source: Parcel): BannerModel = BannerModel(source)
            override fun newArray(size: Int): Array<BannerModel?> = arrayOfNulls(size)
        }
    }
}
