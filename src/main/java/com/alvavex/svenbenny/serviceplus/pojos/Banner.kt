/*
 * Holds one banner's image and link strings; Gson reads and writes them through BannerTypeAdapter.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(BannerTypeAdapter::class)
@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Banner} instead.")
class Banner {

    var image: String? = null
        internal set
    var link: String? = null
        internal set

}
