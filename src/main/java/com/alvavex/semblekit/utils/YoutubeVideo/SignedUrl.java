/*
 * Parses an &-separated key=value string and joins its url and sig values into one URL with a
 * signature parameter.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

import java.util.HashMap;
import java.util.Map;

final class SignedUrl {
    String url;

    public SignedUrl(String signedUrl) {
        String[] parts = signedUrl.split("&");
        Map<String, String> params = new HashMap<>();
        for (String param : parts) {
            // Each pair is split on every "=". Only the first two pieces are kept, pairs with no
            // value are skipped, and a repeated key overwrites the earlier one.
            String[] dicts = param.split("=");
            if (dicts.length >= 2) {
                params.put(dicts[0], dicts[1]);
            }
        }

        url = params.get("url") + "&signature=" + params.get("sig");
    }
}
