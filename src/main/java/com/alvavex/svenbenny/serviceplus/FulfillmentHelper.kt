/*
 * Fills cover image URL templates, emptying the <height> placeholder, and converts an object into
 * another class by a JSON round trip through Gson.
 */
package com.alvavex.svenbenny.serviceplus

import com.google.gson.Gson

@Deprecated(message = "Use {@link com.alvavex.fulfillmentkit.util.FulfillmentKitUtil} instead.")
object FulfillmentHelper {

    fun generateCoverImageUrl(imageUrl: String, id: Long, small: Boolean): String {
        // Example: "c/<id>_<width>" with id 7 and small true gives "c/7_344".
        return imageUrl.replace("<id>", id.toString())
                .replace("<width>", if (small) "344" else "600")
                .replace("<height>", "")
    }


    internal fun <T> map(classOfT: Class<T>, o: Any, gson: Gson): T {
        val json = gson.toJson(o)
        return gson.fromJson<T>(json, classOfT)
    }
}
