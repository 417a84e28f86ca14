package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedViewTest {
    public static final String RSS = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>\n"
            + "<item><title>First story</title><link>https://news.example/1</link>"
            + "<description><![CDATA[<p>One</p>]]></description><media:content url=\"https://news.example/1.jpg\"/></item>\n"
            + "<item><title>Second story</title><link>https://news.example/2</link></item>\n"
            + "</channel></rss>";

    private final MockWebServer server = new MockWebServer();
    private FragmentActivity activity;
    private GridFragment grid;

    @Before
    public void setUp() throws Exception {
        server.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        grid = GridFragment.attachTo(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A feed block of one row's height at the top of a page, showing each item's image and title. */
    public static String feedBlock(String feedURL, String feedType, String extra) {
        return "{\"class\":\"GeckoPageFeedBlock\",\"rect\":\"{{0, 0}, {1, 0.2}}\",\"linkType\":-1,"
                + "\"feedURL\":\"" + feedURL + "\",\"feedType\":\"" + feedType + "\"," + extra
                + "\"backgroundColor\":\"1 1 1 1\",\"separationLineSeparateElements\":true,\"separationLineThickness\":1,"
                + "\"elementArray\":[{\"type\":\"Image\",\"element\":\"media:content\",\"rect\":\"{{0, 0}, {0.3, 1}}\"},"
                + "{\"type\":\"Text\",\"element\":\"title\",\"rect\":\"{{0.3, 0}, {0.7, 1}}\",\"color\":\"0 0 0 1\",\"fontSize\":14}]}";
    }

    private FeedView load(String feedType, String extra) throws Exception {
        Block block = GridContentTest.GSON.fromJson(feedBlock(server.url("/feed").toString(), feedType, extra), Block.class);
        FeedView view = (FeedView) block.getView(activity, new File("assets"));
        for (int i = 0; i < 500 && grid.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    public static List<String> rowTitles(FeedView view) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) view.getChildAt(i);
                titles.add(((TextView) row.getChildAt(0)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void rssFeedShowsOneRowPerItemAndRowClickOpensTheArticle() throws Exception {
        server.enqueue(new MockResponse().setBody(RSS));
        FeedView view = load("rss", "");

        assertEquals("/feed", server.takeRequest().getPath());
        assertEquals(List.of("First story", "Second story"), rowTitles(view));
        // Rows of 200 px plus a 1 px separator each (the block's rect is one row).
        assertEquals(2 * (200 + Math.round(activity.getResources().getDisplayMetrics().density)), view.getLayoutParams().height);

        grid.calls.clear();
        view.getChildAt(0).performClick();
        view.getChildAt(2).performClick();
        assertEquals("<p>One</p>", ((Article) grid.calls.get(0)).getExtraString("description"));
        assertEquals("https://news.example/1.jpg", ((Article) grid.calls.get(0)).getExtraString("media:content"));
        assertEquals("https://news.example/2", ((Article) grid.calls.get(1)).getExtraString("link"));
    }

    @Test
    public void csvFeedIsSplitOnItsSeparatorAndDecodedWithItsEncoding() throws Exception {
        Buffer body = new Buffer().write("title;link\nCaf\u00e9 news;https://news.example/c\nPlain;x\n".getBytes(StandardCharsets.ISO_8859_1));
        server.enqueue(new MockResponse().setBody(body));
        FeedView view = load("csv", "\"CSVSeparator\":59,\"CSVEncoding\":5,");

        assertEquals(List.of("Caf\u00e9 news", "Plain"), rowTitles(view));
    }
}
