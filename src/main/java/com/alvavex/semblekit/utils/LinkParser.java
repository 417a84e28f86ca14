/*
 * Static helpers for link strings: detecting internal links, turning them into InternalLinkEvents,
 * and mapping sms, mailto and tel links to Android Intents.
 */
package com.alvavex.semblekit.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alvavex.semblekit.InternalLinkEvent;
import com.alvavex.semblekit.activities.PageTransition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser {
    public static boolean isInternal(String link) {
        // The prefix check is case-sensitive.
        return link.startsWith("internal://");
    }

    public static InternalLinkEvent getInternalLinkEvent(String link, String sourceBlock, Activity activity) {
        Uri uri = Uri.parse(link);

        String link0 = uri.getQueryParameter("link");
        String effect = uri.getQueryParameter("transition");

        // The target page comes from the link query parameter; if it is missing or empty, no event
        // is made. The transition value is passed to PageTransition even when it is absent.
        if (TextUtils.isEmpty(link0))
            return null;

        return new InternalLinkEvent(link0, PageTransition.getTransition(effect), sourceBlock, activity);
    }

    public static Intent createIntent(String link) {
        Uri uri = Uri.parse(link);
        Intent intent = null;

        if (link.startsWith("sms:")) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);

            String query = uri.getQuery();

            if (query != null) {
                // Captures the first body value, lazily up to the next & or the end of the query,
                // so body=Hi&x=1 gives Hi.
                Pattern pattern = Pattern.compile("body=(.+?)(?:&|$)");
                Matcher matcher = pattern.matcher(query);

                if (matcher.find())
                    intent.putExtra("sms_body", matcher.group(1));
            }
        } else if (link.startsWith("mailto:")) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else if (link.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        // Returns null for any other scheme, including http links, so callers must check the
        // result.
        return intent;
    }
}
