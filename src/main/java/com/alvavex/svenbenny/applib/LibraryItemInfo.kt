package com.alvavex.svenbenny.applib

import android.os.Parcel
import android.os.Parcelable
import android.text.format.Time

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlin.text.equals

import org.apache.commons.io.IOUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parcel order is path, name, thumbnail path, then upload time in millis. writeToParcel and
 * readFromParcel must keep it in step.
 */
class LibraryItemInfo() : Parcelable {
    private var mUploadDate: Time
    var issuePath: String? = null
        private set

    /**
     * Public getter for the issue name.
     *
     * @return the issue name
     */
    var issueName: String? = null
        private set
    /**
     * Public getter for the thumbnail path.
     *
     * @return the path to the thumbnail file
     */
    var thumbNailPath: String? = null
        private set

    init {
        mUploadDate = Time()
    }

    constructor(source: Parcel) : this() {
        readFromParcel(source)
    }

    /**
     * Reads the issue name from the brand element of the issue xml.
     *
     * @param issueFd
     * the input stream of the issue xml
     * @return the verticals link
     */
    internal fun populateIssueName(issueFd: InputStream): String? {
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()

            parser.setInput(issueFd, null)

            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // A brand tag is read only if it comes before verticals; parsing stops at
                    // verticals.
                    if (parser.name.equals("brand", ignoreCase = true)) {
                        issueName = parser.nextText()
                    } else if (parser.name.equals("verticals", ignoreCase = true)) {
                        // Text and whitespace are skipped up to the first child tag. An END_TAG
                        // means verticals is empty, and null is returned.
                        var childEvent = parser.next()
                        while (childEvent != XmlPullParser.START_TAG &&
                                childEvent != XmlPullParser.END_TAG &&
                                childEvent != XmlPullParser.END_DOCUMENT) {
                            childEvent = parser.next()
                        }
                        return if (childEvent == XmlPullParser.START_TAG) parser.getAttributeValue(null, "link") else null
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // On any parse or read error the name becomes "Error!" and null is returned, so no
            // thumbnail path is set.
            issueName = "Error!"
        } catch (e: FileNotFoundException) {
            issueName = "Error!"
        } catch (e: IOException) {
            issueName = "Error!"
        }

        return null
    }

    /**
     * Determines the correct path and filetype for the thumbnail and sets
     * the path to the corresponding object variable.
     */
    internal fun parseThumbNailPath(firstVerticalPath: String?) {
        if (firstVerticalPath == null) {
            return
        }

        // For example, path /a and vertical v give /a/verticals/v/thumbnails/v followed by a
        // suffix.
        val thumbnailPath = issuePath + File.separator +
                "verticals" + File.separator +
                firstVerticalPath + File.separator +
                "thumbnails" + File.separator +
                firstVerticalPath

        // The PNG path is used whenever the JPG is absent; the PNG's own existence is not checked.
        if (!File(thumbnailPath + THUMBNAIL_SUFFIX_JPG).exists()) {
            thumbNailPath = thumbnailPath + THUMBNAIL_SUFFIX_PNG
        } else {
            thumbNailPath = thumbnailPath + THUMBNAIL_SUFFIX_JPG
        }
    }

    /**
     * Populates this object with values read out of the issue.xml file found
     * in the provided path
     *
     * @param path
     * The absolute path of a mibIssue we are interested in
     */
    fun fillFromPath(path: String) {
        issuePath = path

        val xmlFile = File(issuePath + File.separator + "issue.xml")

        //set the uploaddate
        mUploadDate!!.set(xmlFile.lastModified())

        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(xmlFile)
            parseThumbNailPath(populateIssueName(fis))
        } catch (e: FileNotFoundException) {
            // no issue.xml: leave the fields unset
            return
        } finally {
            // fis stays null when opening fails; closeQuietly ignores null.
            IOUtils.closeQuietly(fis)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(issuePath)
        parcel.writeString(issueName)
        parcel.writeString(thumbNailPath)
        parcel.writeLong(mUploadDate!!.toMillis(false))
    }

    private fun readFromParcel(source: Parcel) {
        issuePath = source.readString()
        issueName = source.readString()
        thumbNailPath = source.readString()
        mUploadDate = Time()
        mUploadDate!!.set(source.readLong())
    }

    companion object {
        private val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"
        private val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"
        @JvmField
        val CREATOR: Parcelable.Creator<LibraryItemInfo> = object : Parcelable.Creator<LibraryItemInfo> {
            override fun createFromParcel(source: Parcel): LibraryItemInfo {
                return LibraryItemInfo(source)
            }

            override fun newArray(size: Int): Array<LibraryItemInfo?> {
                return arrayOfNulls<LibraryItemInfo>(size)
            }
        }
    }
}
