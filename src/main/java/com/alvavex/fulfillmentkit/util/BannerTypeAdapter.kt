/*
 * Converts a Banner to and from a JSON object with "image" and "link" string fields for Gson.
 * Writing emits both keys, and reading fills a fresh Banner one field at a time, skipping unknown
 * keys.
 */
package com.alvavex.fulfillmentkit.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.alvavex.fulfillmentkit.model.Banner
import java.io.IOException

class BannerTypeAdapter : TypeAdapter<Banner>() {
  @Throws(IOException::class)
  override fun write(out: JsonWriter, banner: Banner) {
    out.beginObject()
    out.name("image").value(banner.image)
    out.name("link").value(banner.link)
    out.endObject()
  }

  @Throws(IOException::class)
  override fun read(`in`: JsonReader): Banner {
    val result = Banner()

    `in`.beginObject()
    while (`in`.hasNext()) {
      when (`in`.nextName()) {
        "image" -> try {
          result.image = `in`.nextString()
        } catch (e: IllegalStateException) {
          result.image = null
          `in`.skipValue()
        }

        "link" -> try {
          result.link = `in`.nextString()
        } catch (e: IllegalStateException) {
          result.link = null
          `in`.skipValue()
        }

        else -> `in`.skipValue()
      }
    }
    `in`.endObject()
    return result
  }
}
