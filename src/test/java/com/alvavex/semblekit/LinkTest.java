package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.alvavex.semblekit.activities.ArticlePageActivity;
import com.alvavex.semblekit.activities.PageActivity;
import com.alvavex.semblekit.events.LinkEvent;
import com.alvavex.semblekit.model.blocks.AppContent;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.utils.LinkParser;
import com.pkmmte.pkrss.Article;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkTest {

    /** A SembleApplication over the test grid. */
    public static class GridApplication extends SembleApplication {
        private AppContent content() {
            try {
                return GridContentTest.read(new File(getGridContentDirectory(), "grid.json"), AppContent.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public File getGridContentDirectory() {
            try {
                return GridContentTest.gridDir();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getFirstPageWithTag(String tag) {
            for (Map.Entry<String, PageInfo> page : content().getGrid().entrySet()) {
                if (page.getValue().getTags() != null && page.getValue().getTags().contains(tag)) {
                    return page.getKey();
                }
            }
            return null;
        }

        @Override
        public PageInfo getPageInfo(String pageId) {
            return content().getGrid().get(pageId);
        }
    }

    @After
    public void tearDown() {
        if (EventBus.getDefault().isRegistered(RuntimeEnvironment.getApplication())) {
            EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void clickOnLinkedBlockCallsTheGridFragment() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GridFragment grid = GridFragment.attachTo(activity);
        Block block = GridContentTest.GSON.fromJson("{\"class\":\"ColoredBlock\",\"rect\":\"{{0, 0}, {1, 1}}\","
                + "\"linkType\":2,\"linkID\":\"toArticle\",\"transition\":1}", Block.class);

        block.getView(activity, new File("assets")).performClick();

        assertEquals(1, grid.calls.size());
        assertEquals("toArticle", ((Block) grid.calls.get(0)).getLinkId());
    }

    @Test
    public void webViewLinksGoToTheGridTheDialerOrTheBrowser() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GridFragment grid = GridFragment.attachTo(activity);
        WebView webView = new WebView(activity);
        String internal = "internal://page?link=story&transition=fade";

        assertTrue(new SembleWebViewClient(true).shouldOverrideUrlLoading(webView, internal));
        assertEquals(internal, grid.calls.get(0));
        InternalLinkEvent event = LinkParser.getInternalLinkEvent(internal, "home", activity);
        assertEquals("story", event.pageTag);
        assertEquals(1, event.transition);

        assertTrue(new SembleWebViewClient(false).shouldOverrideUrlLoading(webView, "tel:12345"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());

        assertFalse(new SembleWebViewClient(false).shouldOverrideUrlLoading(webView, "https://web.example/a"));
        assertTrue(new SembleWebViewClient(true).shouldOverrideUrlLoading(webView, "https://web.example/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://web.example/a", browser.getDataString());
    }

    @Test
    @Config(application = GridApplication.class)
    public void postedLinkEventsOpenTheLinkedPage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File grid = GridContentTest.gridDir();

        EventBus.getDefault().post(new LinkEvent(2, 1, "toArticle", "home", activity));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("article", page.getStringExtra("page-id"));
        assertEquals(new File(grid, "article").getPath(), page.getStringExtra("content-dir"));
        assertEquals(R.anim.semble_fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        Article article = new Article();
        article.putExtra("title", "Story");
        EventBus.getDefault().post(new LinkEvent(-1, 0, "toArticle", "home", activity, article));
        Intent articlePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticlePageActivity.class.getName(), articlePage.getComponent().getClassName());
        assertEquals("Story", ((Article) articlePage.getParcelableExtra(ArticlePageActivity.RSS_FEED_ELEMENT)).getExtraString("title"));

        EventBus.getDefault().post(new LinkEvent(2, 0, "toPdf", "home", activity));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://" + activity.getPackageName() + ".fileprovider"
                + new File(grid, "brochure/brochure.pdf").getPath(), pdf.getDataString());

        EventBus.getDefault().post(new InternalLinkEvent("story", 0, "home", activity));
        assertEquals("article", shadowOf(activity).getNextStartedActivity().getStringExtra("page-id"));
    }
}
