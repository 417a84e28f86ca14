package com.alvavex.svenbenny.whitelabelapplication.rssFeed

class RssFeedModel {
    var title: String? = null
    var description: String? = null
    var link: String? = null
    var feedImage: String? = null
}
