/*
 * Converts a Banner to and from a JSON object with "image" and "link" keys. When reading, a value
 * of the wrong type becomes null instead of failing the whole parse.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

@Deprecated("Use {@link com.alvavex.fulfillmentkit.util.BannerTypeAdapter} instead.")
class BannerTypeAdapter: TypeAdapter<Banner>() {

    override fun write(out: JsonWriter, banner: Banner) {

        out.beginObject()
        out.name("image").value(banner.image)
        out.name("link").value(banner.link)
        out.endObject()
    }

    override fun read(`in`: JsonReader): Banner {

        val banner = Banner()
        `in`.beginObject()

        while(`in`.hasNext()) {

            when(`in`.nextName()) {

                "image" -> {
                    // nextString throws IllegalStateException when the value is not a string or a
                    // number, such as a JSON null, object or array. The catch stores null, and
                    // skipValue consumes that token so the next nextName call stays aligned.
                    try {
                        banner.image = `in`.nextString()
                    } catch (e: IllegalStateException) {
                        banner.image = null
                        `in`.skipValue()
                    }

                }

                "link" -> {
                    try {
                        banner.link = `in`.nextString()
                    } catch (e: IllegalStateException) {
                        banner.link = null
                        `in`.skipValue()
                    }

                }

                else -> `in`.skipValue()
            }
        }

        `in`.endObject()

        return banner
    }
}
