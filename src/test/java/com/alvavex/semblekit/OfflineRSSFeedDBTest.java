package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineRSSFeedDBTest {

    @Test
    public void storesUpdatesAndReturnsFeedsByUrl() {
        OfflineRSSFeedDB db = new OfflineRSSFeedDB(RuntimeEnvironment.getApplication());
        db.open();
        db.addRssFeedData("https://news.example/feed", "<rss>one</rss>");
        db.addRssFeedData("https://other.example/feed", "<rss>other</rss>");

        assertTrue(db.containsUrl("https://news.example/feed"));
        assertEquals("<rss>one</rss>", db.getRssFeedData("https://news.example/feed"));
        db.updateRssFeedData("https://news.example/feed", "<rss>two</rss>");
        assertEquals("<rss>two</rss>", db.getRssFeedData("https://news.example/feed"));
        assertEquals("<rss>other</rss>", db.getRssFeedData("https://other.example/feed"));
        db.close();
    }

    @Test
    public void unknownUrlHasNoData() {
        OfflineRSSFeedDB db = new OfflineRSSFeedDB(RuntimeEnvironment.getApplication());
        db.open();

        assertFalse(db.containsUrl("https://unknown.example/feed"));
        assertNull(db.getRssFeedData("https://unknown.example/feed"));
    }
}
