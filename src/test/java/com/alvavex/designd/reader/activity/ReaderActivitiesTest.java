package com.alvavex.designd.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.alvavex.designd.favorites.service.FavoritesService;
import com.alvavex.designd.reader.fragment.MibContentFragment;
import com.alvavex.semblekit.FeedViewTest;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper;
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment;
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowSaxXml.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class ReaderActivitiesTest {
    private Application app;

    @Before
    public void bindFavorites() {
        app = RuntimeEnvironment.getApplication();
        FavoritesService favorites = Robolectric.buildService(FavoritesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FavoritesService.class), favorites.onBind(new Intent()));
    }

    private File copy(String from, String name) throws Exception {
        File dir = new File(app.getFilesDir(), name);
        FileUtils.copyDirectory(new File(from), dir);
        return dir;
    }

    private ContentReaderActivity openContent(File dir, String type) {
        Intent intent = new Intent(app, ContentReaderActivity.class)
                .putExtra(ContentReaderActivity.FILE_PATH, dir.getPath() + File.separator)
                .putExtra(ContentReaderActivity.FILE_NAME, "Sample")
                .putExtra(ContentReaderActivity.CONTENT_TYPE, type);
        ContentReaderActivity activity = Robolectric.buildActivity(ContentReaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void mibReaderActivityOpensTheIssueAtItsMibPath() throws Exception {
        File issue = copy("stubs/backend-data/files/mib-issue", "my_issues/101");
        Intent intent = new Intent(app, MibReaderActivity.class).putExtra(MibReaderActivity.MIB_PATH, issue.getPath());
        MibReaderActivity activity = Robolectric.buildActivity(MibReaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MibContentFragment reader = (MibContentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MibReaderActivity.MIB_CONTENT_FRAGMENT_TAG);
        assertEquals("sample-0101", reader.getMibIssue().getIssueGUID());
    }

    @Test
    public void zipReaderFragmentShowsAnHtmlIssuesIndex() throws Exception {
        File html = copy("src/test/resources/applib/html-issue", "my_issues/102");
        ContentReaderActivity activity = openContent(html, "html");
        ZipReaderFragment reader = (ZipReaderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ContentReaderActivity.HTML_CONTENT_FRAGMENT_TAG);
        assertEquals("file://" + html.getPath() + "/index.html", shadowOf(reader.mWebView).getLastLoadedUrl());
        // turned: the restored page is the only one
        ContentReaderActivity turned = Robolectric.buildActivity(ContentReaderActivity.class, activity.getIntent())
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void showPdfContentFragmentShowsAPdfPage() throws Exception {
        File pdf = new File(app.getFilesDir(), "my_issues/103");
        FileUtils.copyFile(new File("stubs/backend-data/files/pdf-issue.pdf"), new File(pdf, "data"));
        new PDFContentUnziper(pdf + "/data", app).unZipPDF(pdf.getPath());
        ContentReaderActivity activity = openContent(pdf, "pdf");
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag(ContentReaderActivity.PDF_CONTENT_FRAGMENT_TAG);
        ViewPager pager = reader.getView().findViewById(R.id.pdf_view_pager);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void gridPageFragmentShowsAGridPageAndFollowsALinkToTheNextPage() throws Exception {
        File grid = copy("src/test/resources/applib/grid-issue", "my_issues/104");
        ContentReaderActivity activity = openContent(grid, "grid");
        GridPageFragment home = (GridPageFragment) activity.getSupportFragmentManager().findFragmentByTag("Grid");
        assertEquals("home", home.getArguments().getString(GridPageFragment.EXTRA_PAGE_ID_KEY));
        ViewGroup blocks = home.getView().findViewById(com.alvavex.semblekit.R.id.content);
        assertEquals(1, blocks.getChildCount());

        blocks.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridPageFragment next = (GridPageFragment) activity.getSupportFragmentManager().findFragmentByTag("Grid");
        assertEquals("next", next.getArguments().getString(GridPageFragment.EXTRA_PAGE_ID_KEY));
        assertNotNull(next.getView());
    }

    @Test
    public void gridFeedReadOnceIsShownAgainWithTheBackendDown() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the manifest's, as the platform starts it
        MockWebServer backend = new MockWebServer();
        backend.enqueue(new MockResponse().setBody(FeedViewTest.RSS));
        File grid = copy("src/test/resources/applib/grid-issue", "my_issues/105");
        FileUtils.writeStringToFile(new File(grid, "home/page.json"), "{\"pageId\":\"home\",\"class\":\"GeckoPage\",\"content\":["
                + FeedViewTest.feedBlock(backend.url("/feed").toString(), "rss", "") + "]}", StandardCharsets.UTF_8);
        assertEquals(List.of("First story", "Second story"), feedRows(openContent(grid, "grid")));

        backend.shutdown();
        assertEquals(List.of("First story", "Second story"), feedRows(openContent(grid, "grid")));
    }

    /** The titles of the rows of the feed block that the grid page shows first, once its feed is loaded. */
    private static List<String> feedRows(ContentReaderActivity activity) throws InterruptedException {
        GridPageFragment home = (GridPageFragment) activity.getSupportFragmentManager().findFragmentByTag("Grid");
        FeedView feed = (FeedView) ((ViewGroup) home.getView().findViewById(com.alvavex.semblekit.R.id.content)).getChildAt(0);
        for (int i = 0; i < 500 && feed.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return FeedViewTest.rowTitles(feed);
    }
}
