package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvavex.semblekit.activities.ArticlePageActivity;
import com.alvavex.semblekit.activities.FullscreenActivity;
import com.alvavex.semblekit.activities.PageActivity;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.CircleView;
import com.alvavex.semblekit.blockviews.LineView;
import com.alvavex.semblekit.blockviews.OvalView;
import com.alvavex.semblekit.blockviews.RectView;
import com.alvavex.semblekit.blockviews.SembleImageView;
import com.alvavex.semblekit.blockviews.SembleTextView;
import com.alvavex.semblekit.blockviews.SembleVideoView;
import com.alvavex.semblekit.blockviews.SembleWebView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.AppContent;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.model.deserializer.BlockDeserializer;
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter;
import com.alvavex.semblekit.model.deserializer.RectDeserializer;
import com.alvavex.semblekit.model.deserializer.TagsDeserializer;
import com.alvavex.semblekit.utils.Rect;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pkmmte.pkrss.Article;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridContentTest {

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Block.class, new BlockDeserializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Rect.class, new RectDeserializer())
            .registerTypeAdapter(Tags.class, new TagsDeserializer())
            .create();

    static File gridDir() throws Exception {
        return new File(GridContentTest.class.getResource("/semblekit/grid").toURI());
    }

    static <T> T read(File file, Class<T> type) throws Exception {
        try (FileReader reader = new FileReader(file)) {
            return GSON.fromJson(reader, type);
        }
    }

    private static List<BlockView> blockViews(android.app.Activity activity) {
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content = (ViewGroup) content.getChildAt(0);
        List<BlockView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            views.add((BlockView) content.getChildAt(i));
        }
        return views;
    }

    private static void assertPlaced(BlockView view, float left, float top, float width, float height, float scale) {
        assertEquals(left * scale, view.getX(), 0.5f);
        assertEquals(top * scale, view.getY(), 0.5f);
        assertEquals(Math.round(width * scale), view.getLayoutParams().width);
        assertEquals(Math.round(height * scale), view.getLayoutParams().height);
    }

    @Test
    public void gridJsonParsesIntoAppContent() throws Exception {
        AppContent content = read(new File(gridDir(), "grid.json"), AppContent.class);

        assertEquals("editor@example.com", content.getEmail());
        assertEquals("home", content.getAppInfo().getStartPage());
        assertEquals("Sample Grid", content.getAppInfo().getApplicationName());
        assertEquals(1556704800000L, content.getAppInfo().getDate().getTime());
        assertEquals("g1", content.getAppInfo().getGridInfo().getGridID());
        PageInfo home = content.getGrid().get("home");
        assertEquals("GeckoPage", home.getPageType());
        assertEquals("article", home.getLinks().get("toArticle"));
        assertEquals(Arrays.asList("home", "start"), home.getTags().getList());
        assertEquals(Arrays.asList("article", "story"), content.getGrid().get("article").getTags().getList());
        assertEquals("brochure.pdf", content.getGrid().get("brochure").getPdfFileName());
    }

    @Test
    public void pageActivityBuildsEachBlockAtItsRect() throws Exception {
        File home = new File(gridDir(), "home");
        Intent intent = new Intent().putExtra("page-id", "home").putExtra("content-dir", home.getPath());
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        float w = activity.getResources().getDisplayMetrics().widthPixels;
        float h = activity.getResources().getDisplayMetrics().heightPixels;

        // The unknown "HologramBlock" is left out.
        List<BlockView> views = blockViews(activity);
        assertEquals(8, views.size());
        assertTrue(views.get(0) instanceof RectView);
        assertPlaced(views.get(0), 0, 0, 1, 0.3f, w);
        assertTrue(views.get(3) instanceof SembleImageView);
        assertPlaced(views.get(3), 0, 0.3f, 1, 0.5f, w);
        assertTrue(views.get(4) instanceof LineView);
        assertPlaced(views.get(4), 0.5f, 0.81f, 0.02f, 0.3f, w);

        // A bottom-pinned block sits its "fromBottom" above the screen's bottom.
        assertTrue(views.get(7).isPinned());
        assertEquals(h - 0.1f * w - 0.05f * w, views.get(7).getY(), 0.5f);

        // The text block takes its measured height and pushes the blocks below it by the difference.
        SembleTextView text = (SembleTextView) views.get(5);
        assertEquals(0.05f * w, text.getX(), 0.5f);
        float shift = text.getActualRect().getHeight() - 0.01f * w;
        assertTrue(shift > 0);
        assertTrue(views.get(1) instanceof CircleView);
        assertPlaced(views.get(1), 0.1f, 1.5f + shift / w, 0.2f, 0.2f, w);
        assertTrue(views.get(2) instanceof OvalView);
        assertTrue(views.get(6) instanceof SembleVideoView);
        assertEquals(1.8f * w + shift, views.get(6).getY(), 0.5f);
    }

    @Test
    public void videoBlockPlaysItsYoutubeVideoFullscreen() throws Exception {
        File home = new File(gridDir(), "home");
        Intent intent = new Intent().putExtra("content-dir", home.getPath());
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        ((ViewGroup) blockViews(activity).get(6)).getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1abcdefghijk", started.getStringExtra("MYVIDEO_URL"));
        FullscreenActivity player = Robolectric.buildActivity(FullscreenActivity.class, started).setup().get();
        WebView webView = player.findViewById(R.id.fullscreen_video);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("https://www.youtube.com/embed/abcdefghijk?start=0"));
    }

    @Test
    public void articlePageFillsTaggedBlocksFromTheArticle() throws Exception {
        File page = new File(gridDir(), "article");
        Article article = new Article();
        article.putExtra("link", "https://news.example/story-1");
        Intent intent = new Intent().putExtra("content-dir", page.getPath())
                .putExtra(ArticlePageActivity.RSS_FEED_ELEMENT, article);
        ArticlePageActivity activity = Robolectric.buildActivity(ArticlePageActivity.class, intent).setup().get();

        List<BlockView> views = blockViews(activity);
        assertEquals(3, views.size());
        WebView tagged = (WebView) ((SembleWebView) views.get(1)).getChildAt(0);
        assertEquals("https://news.example/story-1", shadowOf(tagged).getLastLoadedUrl());
        WebView local = (WebView) ((SembleWebView) views.get(2)).getChildAt(0);
        assertEquals("file://" + new File(page, "assets/html/index.html").getPath(), shadowOf(local).getLastLoadedUrl());
    }
}
