/*
 * Downloads an RSS document from a URL and pull-parses it into RssFeedModel items. parse walks the
 * start and end tags in order. It fills the current model from its link, description, title and
 * image tags, and appends that model to the result when its item closes. Any failure is printed,
 * and the items collected up to that point are returned. The stream is closed whether or not
 * parsing succeeds, and the network read blocks the calling thread.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream
import java.net.URL

class RssFeedProvider {

    companion object {
        private val CHANNEL = "channel"
        private val ITEM = "item"
        private val LINK = "link"
        private val PUB_DATE = "pubDate"
        private val TITLE = "title"
        private val DESCRIPTION = "description"
        private val ENCLOSURE = "enclosure"
        private val MEDIA_CONTENT = "media:content"
        private val IMAGE = "image"
    }

    fun parse(rssFeed: String): MutableList<RssFeedModel> {
        val rssFeedModelList: MutableList<RssFeedModel> = mutableListOf()
        val parser = Xml.newPullParser()
        var rssFeedStream: InputStream? = null
        try {
            // With namespace processing off, a prefixed tag keeps its full raw name such as
            // media:content, which the MEDIA_CONTENT comparison depends on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            rssFeedStream = URL(rssFeed).openConnection().getInputStream()
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(rssFeedStream, null)
            var eventType: Int = parser.eventType
            var isItemTag = false
            var rssFeedModelLoop: RssFeedModel? = null
            // The loop stops at the end of the document or at the first closing channel tag, so
            // anything after that tag is never read.
            while (eventType != XmlPullParser.END_DOCUMENT && !isItemTag) {
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> {
                        //Begin document
                    }
                    XmlPullParser.START_TAG -> {
                        val rawName: String? = parser.name
                        if (rawName != null) {
                            if (rawName.equals(ITEM, ignoreCase = true)) {
                                // Each item start creates a fresh model. Tags that come before the
                                // first item, such as the channel's own title and link, are
                                // ignored because the model is still null.
                                rssFeedModelLoop = RssFeedModel()
                            } else if (rssFeedModelLoop != null) {
                                if (rawName.equals(LINK, ignoreCase = true)) {
                                    rssFeedModelLoop.link = parser.nextText()
                                } else if (rawName.equals(DESCRIPTION, ignoreCase = true)) {
                                    // The predicate trim strips leading and trailing spaces,
                                    // newlines and other control characters, meaning every char at
                                    // or below a space.
                                    rssFeedModelLoop.description = parser.nextText().trim { it <= ' ' }
                                } else if (rawName.equals(ENCLOSURE, ignoreCase = true) || rawName.equals(IMAGE, ignoreCase = true) || rawName.equals(MEDIA_CONTENT, ignoreCase = true)) {
                                    // Image tags carry their address in a url attribute rather
                                    // than as text, and a missing attribute gives null. If an item
                                    // has both an enclosure and a media:content tag, the later
                                    // tag's url wins.
                                    var attribute: String? = parser.getAttributeValue(null, "url")
                                    rssFeedModelLoop.feedImage = attribute
                                } else if (rawName.equals(TITLE, ignoreCase = true)) {
                                    rssFeedModelLoop.title = parser.nextText().trim { it <= ' ' }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val name: String = parser.name!!
                        if (name.equals(ITEM, ignoreCase = true) && rssFeedModelLoop != null) {
                            rssFeedModelList.add(rssFeedModelLoop)
                        } else if (name.equals(CHANNEL, ignoreCase = true)) {
                            isItemTag = true
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch(e: Exception) {
            e.printStackTrace()
        } finally {
            if (rssFeedStream != null) {
                try {
                    rssFeedStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return rssFeedModelList
    }
}
