package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.drawer;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.screen;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The library's folders and banner, the drawer's Live, News and Help items and internal:// links open what they name, from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class NavigationTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    @Config(instrumentedPackages = "issue21.folder")
    public void aFolderOpensAndListsItsIssues() throws Exception {
        host.edit("folders.json", s -> "{\"folders\": [{\"id\": 1, \"name\": \"Magazines\", \"issue_ids\": [101, 102], \"sub_folders\":"
                + " [{\"id\": 3, \"name\": \"Grids\", \"issue_ids\": [103], \"sub_folders\": []}]},"
                + " {\"id\": 2, \"name\": \"Documents\", \"issue_ids\": [102], \"sub_folders\": []}]}");
        host.launch(AppHost::libraryShown); // the first start learns from the app config that the library has folders
        WhiteLabelActivity activity = host.launch(a -> screen(a).contains("Magazines"));
        assertEquals(Arrays.asList("Magazines", "Grids", "Sample PDF issue", "A one-page PDF", "Sample MIB issue", "A one-vertical MIB issue"),
                openFolder(activity, "Magazines"));
    }

    /** Taps the Library's folder titled {@code name}: the texts of the dialog it opens, its buttons aside. */
    private static List<String> openFolder(WhiteLabelActivity activity, String name) throws Exception {
        View folder = AppHost.titled(activity.findViewById(R.id.content), name);
        while (!(folder instanceof ProductItemView)) folder = (View) folder.getParent();
        folder.findViewById(R.id.image).performClick();
        AppHost.idleUntil(() -> folderShown(activity) != null, () -> String.valueOf(folderShown(activity)));
        return folderShown(activity).stream().filter(text -> !text.startsWith("[")).collect(Collectors.toList());
    }

    @Test
    @Config(instrumentedPackages = "issue24.refresh")
    public void withFoldersAPullToRefreshListsAnIssueAddedToTheBackend() throws Exception {
        host.launch(AppHost::libraryShown); // the first start learns from the app config that the library has folders
        WhiteLabelActivity activity = host.launch(a -> screen(a).contains("All issues"));
        String issue = new String(Files.readAllBytes(new File(host.data, "issues/102.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(host.data, "issues/104.json").toPath(),
                issue.replace("102", "104").replace("Sample PDF issue", "Added issue").getBytes(StandardCharsets.UTF_8));
        host.edit("folders.json", s -> s.replace("[]}]}", "[]}, {\"id\": 2, \"name\": \"New issues\", \"issue_ids\": [104], \"sub_folders\": []}]}"));

        activity.onRefresh(); // the pull's listener: the app config again, then the activity restarts
        AppHost.idleUntil(activity::isFinishing, () -> show(activity));
        WhiteLabelActivity restarted = host.launch(shadowOf(host.app).getNextStartedActivity(), a -> screen(a).contains("New issues"));
        assertEquals(Arrays.asList("New issues", "Added issue", "A one-page PDF"), openFolder(restarted, "New issues"));
    }

    @Test
    @Config(instrumentedPackages = "issue33.banner")
    public void withFoldersABannerWhoseImageCannotBeLoadedIsStillShown() throws Exception {
        host.edit("library.json", s -> s.replace("\"banners\": []", "\"banners\": [{\"image\": \"{{base}}files/missing.png\", \"link\": \"x\"}]"));
        host.launch(AppHost::libraryShown); // the first start learns from the app config that the library has folders
        WhiteLabelActivity activity = host.launch(a -> screen(a).contains("All issues"));
        ViewPager banners = activity.findViewById(R.id.bannerView);
        AppHost.idleUntil(() -> banners.getAdapter() != null, () -> show(activity));
        assertEquals(1, banners.getAdapter().getCount());
    }

    /** The texts of the folder dialog, once it is shown. */
    private static List<String> folderShown(WhiteLabelActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("libraryFolderViewDialog");
        return dialog == null || dialog.getDialog() == null ? null : texts(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    @Config(instrumentedPackages = "issue21.live", shadows = AppHost.Brand.class)
    public void aLiveWindowsDrawerItemLoadsThatWindowsUrlEachTimeItIsTapped() throws Exception {
        AppHost.Brand.bools.put("brand_live_enabled", true); // a brand with live windows
        host.edit("config.json", s -> s.replaceFirst("\\{", "{\"live_windows\": [{\"name\": \"Live news\", \"live_url\": \"{{base}}live/news\"},"
                + " {\"name\": \"Live sport\", \"live_url\": \"{{base}}live/sport\"}],"));
        WhiteLabelActivity activity = host.launch(a -> AppHost.libraryShown(a) && drawer(a).contains("Live sport"));
        for (String window : new String[] {"Live news", "Live sport", "Live news"}) { // the first window again: on top again
            AppHost.tapDrawerItem(activity, window);
            String url = host.stub.baseUrl() + window.toLowerCase().replace(' ', '/');
            AppHost.idleUntil(() -> url.equals(liveUrl(activity)), () -> String.valueOf(liveUrl(activity)));
            assertEquals(url, liveUrl(activity));
        }
    }

    @Test
    @Config(instrumentedPackages = "issue33.rss")
    public void aFeedWithoutAUrlSaysItCannotBeLoadedAndStopsItsProgressBar() throws Exception {
        host.edit("config.json", s -> s.replace("\"rss_feed\": {\"enabled\": false}", "\"rss_feed\": {\"enabled\": true}")); // a feed without its url
        WhiteLabelActivity activity = host.launch(a -> AppHost.libraryShown(a) && drawer(a).contains("News"));
        AppHost.tapDrawerItem(activity, "News");
        AppHost.idleUntil(() -> activity.getString(R.string.fetch_feed_error).equals(ShadowToast.getTextOfLatestToast()), () -> show(activity));
        assertEquals(activity.getString(R.string.fetch_feed_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.feed_progress_bar).getVisibility());
    }

    /** The address that the live screen on top loaded. */
    private static String liveUrl(WhiteLabelActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(LiveFragment.class::isInstance)
                .map(live -> shadowOf((WebView) live.getView()).getLastLoadedUrl()).reduce((below, top) -> top).orElse(null);
    }

    @Test
    @Config(instrumentedPackages = "issue21.help", shadows = ShadowSaxXml.class)
    public void helpOpensTheBundledHelpIssueInTheReader() throws Exception {
        WhiteLabelActivity activity = host.launch(a -> AppHost.libraryShown(a) && new File(a.getDemoMIBPath(), "issue.xml").exists());
        AppHost.tapDrawerItem(activity, "Help");
        AppHost.idleUntil(() -> helpReader(activity) != null, () -> show(activity));
        assertEquals("help", helpReader(activity).getMibIssue().getIssueGUID());
        assertEquals("Toolbar: Help", show(activity).split("\n")[0]);
    }

    /** The reader that the Help screen shows. */
    private static ContentFragment helpReader(WhiteLabelActivity activity) {
        Fragment help = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.help_title));
        return help == null ? null : (ContentFragment) help.getChildFragmentManager().getFragments().stream()
                .filter(ContentFragment.class::isInstance).findFirst().orElse(null);
    }

    @Test
    @Config(instrumentedPackages = "issue21.issueLink")
    public void anIssueLinkOpensThatIssuesPreviewInTheLibrary() throws Exception {
        WhiteLabelActivity activity = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/101")), AppHost::libraryShown);
        Fragment library = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.issues_title));
        DialogFragment preview = (DialogFragment) library.getChildFragmentManager().findFragmentByTag("preview");
        assertEquals(Arrays.asList("Sample MIB issue", "A one-vertical MIB issue"),
                texts(preview.getDialog().getWindow().getDecorView()).subList(0, 2));
    }
}
