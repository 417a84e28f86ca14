package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toolbar;

import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The blocks of a MIB issue opened from the Library (links, sharing, panoramas, media) and the app rater. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowSaxXml.class})
public class ReaderBlocksTest {
    @Rule public final AppHost host = new AppHost();

    private File cover() {
        return new File(host.data, "files/mib-issue/verticals/cover");
    }

    /** The sample issue's vertical ({@code attributes}) with these tower blocks, downloaded and opened with Read. */
    private WhiteLabelActivity read(String attributes, String blocks) throws Exception {
        FileUtils.writeStringToFile(new File(cover(), "vertical.xml"), "<vertical vertical-id=\"cover\" " + attributes + "><tower>"
                + blocks + "</tower></vertical>", StandardCharsets.UTF_8);
        host.edit("library.json", s -> s.replace("\"entitlements\": []", "\"entitlements\": [101]"));
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        AppHost.download(activity);
        visible(activity, R.id.read_button).performClick();
        AppHost.idleUntil(() -> visible(activity, R.id.pager) != null, () -> show(activity));
        return activity;
    }

    /** A block of the tower that holds only this tap area. */
    private static String area(String id, String attributes) {
        return "<block id=\"" + id + "\" type=\"image\" width=\"768\" height=\"200\"><clickable_area id=\"" + id + "-area\" "
                + attributes + " type=\"0\" x=\"0\" y=\"0\" width=\"768\" height=\"200\"/></block>";
    }

    /** Taps the view of the block {@code id} and runs the main looper past the tap's highlight. */
    private static void tap(Activity activity, String id) {
        visible(activity, RenderUtils.getValidHashIdFromString(id)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean shareShown(WhiteLabelActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shareActionItem).isVisible();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    @Test
    @Config(instrumentedPackages = "issue20.link")
    public void aLinkBlockOpensTheWebViewOnItsUrl() throws Exception {
        String url = host.stub.baseUrl() + "files/cover.png";
        WhiteLabelActivity activity = read("", area("link", "url=\"" + url + "\""));
        assertFalse(shareShown(activity)); // the config turns sharing off
        tap(activity, "link");
        WebView web = AppHost.started(WebViewActivity.class).findViewById(com.alvavex.svenbenny.mibkit.R.id.webview_dialog_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(instrumentedPackages = "issue20.share")
    public void sharingOpensTheSharePreviewWithThePage() throws Exception {
        host.edit("config.json", s -> s.replace("\"sharing\": {\"enabled\": false", "\"sharing\": {\"enabled\": true"));
        FileUtils.writeStringToFile(new File(cover(), "assets/page.pdf"), "%PDF-1.4", StandardCharsets.UTF_8);
        WhiteLabelActivity activity = read("sharing=\"true\" sharing-url=\"page.pdf\"", area("share", "url=\"share://page\""));
        assertTrue(shareShown(activity));
        tap(activity, "share");
        AlvaVexSharePreviewActivity preview = AppHost.started(AlvaVexSharePreviewActivity.class);
        String page = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "my_issues/101/verticals/cover/assets/page.pdf").getPath();
        assertEquals(View.VISIBLE, preview.findViewById(com.alvavex.svenbenny.mibkit.R.id.pdf_viewer).getVisibility());
        WebView pdf = preview.findViewById(com.alvavex.svenbenny.mibkit.R.id.pdf_viewer_webView);
        assertTrue(shadowOf(pdf).getLastLoadedUrl().endsWith("?file=" + Uri.encode(page, "/")));
    }

    @Test
    @Config(instrumentedPackages = "issue20.shareItem")
    public void theReadersShareItemSharesThePagesUrl() throws Exception {
        host.edit("config.json", s -> s.replace("\"sharing\": {\"enabled\": false", "\"sharing\": {\"enabled\": true"));
        WhiteLabelActivity activity = read("sharing=\"true\" sharing-url=\"https://news.example/cover\"", area("link", "url=\"/cover\""));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shareActionItem, 0);
        Intent shared = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://news.example/cover", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Cover from Sample", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(instrumentedPackages = "issue20.panorama")
    public void aPanoramaBlockOpensThePanoramaOfItsFaces() throws Exception {
        String faces = "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            FileUtils.copyFile(new File(host.data, "files/cover.png"), new File(cover(), "assets/face" + i + ".png"));
            faces += "<img src=\"face" + i + ".png\" width=\"512\" height=\"512\"/>";
            names.add("face" + i + ".png");
        }
        WhiteLabelActivity activity = read("", "<block id=\"pano\" type=\"image\" width=\"768\" height=\"400\"><panorama num-assets=\"6\" "
                + "full-screen=\"1\" initial-fov=\"100\" minimum-fov=\"0\" maximum-fov=\"100\" left-limit=\"-180\" right-limit=\"180\" "
                + "up-limit=\"90\" down-limit=\"-90\">" + faces + "</panorama></block>");
        View block = visible(activity, RenderUtils.getValidHashIdFromString("pano"));
        touch(block, MotionEvent.ACTION_DOWN, 10);
        touch(block, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idle();

        PanoramaActivity panorama = AppHost.started(PanoramaActivity.class);
        assertEquals(names, panorama.getIntent().getStringArrayListExtra("imagepaths").stream() // the downloaded issue's faces
                .map(face -> new File(Uri.parse(face).getPath())).filter(File::isFile).map(File::getName).collect(Collectors.toList()));
    }

    @Test
    @Config(instrumentedPackages = "issue20.video")
    public void aVideoBlockPlaysInTheMediaActivity() throws Exception {
        FileUtils.writeStringToFile(new File(cover(), "assets/clip.mp4"), "video", StandardCharsets.UTF_8);
        WhiteLabelActivity activity = read("", "<block id=\"video\" type=\"media\" width=\"768\" height=\"432\">"
                + "<media mediaid=\"clip\" src=\"clip.mp4\" mediatype=\"popup\" auto-start=\"0\" x=\"0\" y=\"0\" width=\"768\" height=\"432\"/></block>"
                + area("play", "url=\"media://clip\""));
        tap(activity, "play");
        MediaActivity media = AppHost.started(MediaActivity.class);
        AlvaVexVideoView video = media.findViewById(com.alvavex.svenbenny.mibkit.R.id.mediaVideoView);
        assertTrue(video.isPlaying());
        assertTrue(shadowOf(video).getVideoURIString().endsWith("verticals/cover/assets/clip.mp4"));
    }

    /** Starts the app with the config's rate-review thresholds; whether the rater's dialog has shown a while later. */
    private boolean raterAsks(int appUseCount) throws Exception {
        host.edit("config.json", s -> s.replace("\"android_rate_review\": {\"enabled\": false}", "\"android_rate_review\": "
                + "{\"enabled\": true, \"minimum_days\": 0, \"app_use_count\": " + appUseCount + ", \"app_event_count\": 0}"));
        host.launch(AppHost::libraryShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.rate_review_title) != null);
    }

    @Test
    @Config(instrumentedPackages = "issue20.rater")
    public void theRaterAsksOnceTheConfigsThresholdsAreMet() throws Exception {
        assertTrue(raterAsks(1)); // the first launch
    }

    @Test
    @Config(instrumentedPackages = "issue20.raterUnmet")
    public void theRaterWaitsWhileTheConfigsThresholdsAreUnmet() throws Exception {
        assertFalse(raterAsks(2));
    }
}
