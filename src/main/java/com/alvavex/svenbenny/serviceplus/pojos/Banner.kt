package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.a.b as JsonAdapter

@JsonAdapter(a = BannerTypeAdapter::class)
@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Banner} instead.")
class Banner {

    var image: String? = null
        internal set
    var link: String? = null
        internal set

}
