/*
 * Builds library entries for issues stored on disk as directories, and carries them between
 * Android components as Parcelables. modelFromPath first checks the directory's content_type.txt
 * through getContentType. PDF, HTML, video and grid issues are built straight from the directory
 * itself. Any other type falls through to parsing issue.xml for a description and a link, which
 * then locates a cover thumbnail through ThumbnailFileFilter. writeToParcel and the Parcel
 * constructor must stay in the same field order.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.alvavex.designd.library.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * One issue directory as a library item; for the content-typed branches of modelFromPath,
 * description holds the type name ("pdf", "html", "video" or "grid") rather than prose.
 */
data class LocalIssueModel(
    val path: String,
    val title: String,
    val description: String,
    val dateAdded: String,
    val coverPath: String?,
    val coverFallback: Int = R.drawable.cover_fallback,
    val selected: Boolean = false,
    val layout: Int = 1
) : LibraryItem {

    /**
     * Every local issue reports the same id of -1 and type 0, so these cannot tell two local
     * issues apart.
     */
    override val id: Long
        get() = -1
    override val type: Long
        get() = 0
    override val layoutType: Int
        get() = layout

    // layout is not parcelled and falls back to its default
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readBoolean()
    )

    /**
     * Fields are written in exactly the order the Parcel constructor reads them back; adding or
     * reordering one here needs the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(dateAdded)
        dest.writeString(coverPath)
        dest.writeInt(coverFallback)
        dest.writeBoolean(selected)
    }

    override fun describeContents(): Int { return 0 }

    companion object {

        private const val TAG = "LocalIssueModel"

        /**
         * Required by Parcelable so the platform can recreate instances and arrays from a Parcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<LocalIssueModel> =
            object : Parcelable.Creator<LocalIssueModel> {
                override fun createFromParcel(source: Parcel): LocalIssueModel = LocalIssueModel(source)
                override fun newArray(size: Int): Array<LocalIssueModel?> = arrayOfNulls<LocalIssueModel>(size)
            }

        @Throws(IOException::class)
        fun modelFromPath(path: File, fallbackTitle: String = "", layout: Int = 1): LocalIssueModel? {
            if(path.exists() && path.isDirectory) {
                val contentType = getContentType(path.path)
                if(contentType == "pdf") {
                    val thumb = File(path.path + "/thumbnails/", "0")
                    return LocalIssueModel(path.path, Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value?: fallbackTitle, "pdf", Date(path.lastModified()).toString(), thumb.path, layout=layout)
                } else if(contentType == "html") {
                    return LocalIssueModel(path.path, Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value?: fallbackTitle, "html", Date(path.lastModified()).toString(), "", layout=layout)
                } else if(contentType == "video") {
                    return LocalIssueModel(path.path, Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value?: fallbackTitle, "video", Date(path.lastModified()).toString(), "", layout=layout)
                } else if(contentType == "grid") {
                    return LocalIssueModel(path.path, Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value?: fallbackTitle, "grid", Date(path.lastModified()).toString(), "", layout=layout)
                }
                // Reached for "mib" (the default when content_type.txt is absent) and for any
                // unrecognised type text.
                val xml = File(path, "issue.xml")
                if(!xml.exists()) {
                    return null
                }
                var link: String? = null
                var description = ""
                var inputStream: FileInputStream? = null
                try {
                    inputStream = FileInputStream(xml)
                    val factory = XmlPullParserFactory.newInstance()
                    val xmlParser = factory.newPullParser()
                    xmlParser.setInput(inputStream, null)
                    var eventType = xmlParser.eventType
                    // Walks every event in the document; a later <description> or <verticals>
                    // overwrites values taken from an earlier one.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        var tag: String?
                        when (eventType) {
                            XmlPullParser.START_DOCUMENT -> {
                            }
                            XmlPullParser.START_TAG -> {
                                tag = xmlParser.name
                                if(tag == "verticals") {
                                    // the first tag inside <verticals> carries the link
                                    var next = xmlParser.next()
                                    var verticalsDone = false
                                    // Stops at the first start tag inside <verticals>, or at its
                                    // closing tag if it is empty, in which case link stays null.
                                    while(!verticalsDone) {
                                        if(next == XmlPullParser.END_TAG && xmlParser.name == "verticals") {
                                            verticalsDone = true
                                        } else if(next == XmlPullParser.START_TAG) {
                                            link = xmlParser.getAttributeValue(null, "link")
                                            verticalsDone = true
                                        } else {
                                            next = xmlParser.next()
                                        }
                                    }
                                } else if(xmlParser.name == "description") {
                                    // nextText fails if <description> contains child elements,
                                    // leaving whatever description was set before.
                                    try {
                                        description = xmlParser.nextText()
                                    } catch (e: XmlPullParserException) {
                                        // just fall through with empty description.
                                    }

                                }
                            }
                            XmlPullParser.END_TAG -> {
                            }
                        }
                        eventType = xmlParser.next()
                    }
                } catch (ex: FileNotFoundException) {
                    Log.e(TAG, "file not found: " + ex, ex)
                } catch (ex: IOException) {
                    Log.e(TAG, "io error: " + ex, ex)
                } catch (ex: XmlPullParserException) {
                    Log.e(TAG, "xml error: " + ex, ex)
                } finally {
                    try {
                        inputStream?.close()
                    } catch (ex: IOException) {
                        // close failure is ignored.
                    }

                }
                var cover: String? = null
                if(link != null) {
                    // Looks in verticals/<link>/thumbnails; listFiles returns null if that
                    // directory is missing, leaving cover null.
                    val thumbFiles = File(path, "verticals" + File.separator + link + File.separator + "thumbnails").listFiles(ThumbnailFileFilter(path, link))
                    // get first item, if any.
                    val coverPath = thumbFiles?.firstOrNull()?.path
                    if(coverPath != null) {
                        cover = "file://" + coverPath
                    }
                }

                return LocalIssueModel(path.path, Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value?: fallbackTitle, description, Date(path.lastModified()).toString(), cover, layout=layout)
            } else {
                return null
            }
        }

        @Throws(IOException::class)
        fun getContentType(path: String): String {
            val typeFile = File(path, "content_type.txt")
            if(typeFile.exists()) {
                val buf = ByteArray(typeFile.length().toInt())
                val inputStream = FileInputStream(typeFile)
                try {
                    inputStream.read(buf)
                } finally {
                    inputStream.close()
                }
                return String(buf)
            } else {
                return "mib"
            }
        }
    }
}
