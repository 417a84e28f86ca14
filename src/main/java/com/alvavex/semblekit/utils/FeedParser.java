package com.alvavex.semblekit.utils;

import android.util.Log;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.parser.Parser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * RSS and Atom parser: each item (entry) becomes an Article holding the text of every
 * child tag under the tag's name, or its url/href attribute (media:content, enclosure, Atom link).
 */
public class FeedParser extends Parser {
    private static final String TAG = "FeedParser";

    @Override
    public List<Article> parse(String rssStream) {
        List<Article> articles = new ArrayList<>();
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(rssStream));
            Article article = null;
            String tag = null;
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                    if (tag.equals("item") || tag.equals("entry")) {
                        article = new Article();
                        articles.add(article);
                    } else if (article != null) {
                        String url = xpp.getAttributeValue(null, "url");
                        if (url == null) {
                            url = xpp.getAttributeValue(null, "href");
                        }
                        if (url != null) {
                            article.putExtra(tag, url);
                        }
                    }
                } else if (event == XmlPullParser.TEXT && article != null && tag != null && !xpp.getText().trim().isEmpty()) {
                    article.putExtra(tag, xpp.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Unable to parse feed", e);
        }
        return articles;
    }
}
