package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Issues downloaded by MIBDownloadService over OkHttp (the Kindle path) from a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MIBDownloadServiceTest {

    private static final String ISSUE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<issue mib-version=\"6.80\" orientation=\"auto\">\n"
            + "  <toc tocViewWidth=\"600\" tocViewHeight=\"800\"><vertical link=\"toc\" name=\"Contents\"/></toc>\n"
            + "  <verticals>\n"
            + "    <vertical link=\"cover\" name=\"Cover\"/>\n"
            + "    <vertical link=\"story\" name=\"Story\"/>\n"
            + "  </verticals>\n"
            + "</issue>\n";

    private final MockWebServer server = new MockWebServer();
    private DownloadBinder binder;
    private File issueDir;
    private final CountDownLatch done = new CountDownLatch(1);
    private final AtomicInteger failure = new AtomicInteger();
    private final CountDownLatch progress = new CountDownLatch(1);
    private final MIBDownloadService.SimpleIssueDownloadListener listener = new MIBDownloadService.SimpleIssueDownloadListener() {
        @Override
        public void onProgress(String url, long downloaded, long total) {
            if (downloaded > 0) progress.countDown();
        }

        @Override
        public void onComplete(String url) {
            done.countDown();
        }

        @Override
        public void onFailed(String url, int errorCode) {
            failure.set(errorCode);
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        ShadowBuild.setModel("KFTHWI");
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        MIBDownloadService service = Robolectric.buildService(MIBDownloadService.class).create().get();
        binder = (DownloadBinder) service.onBind(new Intent(context, MIBDownloadService.class));
        issueDir = new File(context.getFilesDir(), "issues/1001");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] issueZip() throws Exception {
        return zip("issue.xml", ISSUE_XML,
                "verticals/toc/vertical.xml", "<vertical vertical-id=\"toc\"><tower/></vertical>",
                "verticals/toc/thumbnails/toc_stwt_00.jpg", "t",
                "verticals/cover/vertical.xml", "<vertical vertical-id=\"cover\"><tower/></vertical>",
                "verticals/cover/assets/cover.jpg", "jpeg",
                "verticals/cover/thumbnails/cover_stwt_00.jpg", "t",
                "verticals/story/vertical.xml", "<vertical vertical-id=\"story\"><tower/></vertical>",
                "verticals/story/assets/text1.png", "png",
                "verticals/story/thumbnails/story_stwt_00.jpg", "t");
    }

    private String download(MockResponse response) {
        server.enqueue(response);
        String url = server.url("/issues/1001.mib").toString();
        binder.downloadIssue(url, "MagazineTest/1.0", issueDir.getPath(), listener, "mib",
                false, false, true, 0, false);
        return url;
    }

    private static void idleUntil(CountDownLatch latch) throws InterruptedException {
        idleUntil(latch, 400);
    }

    private static void idleUntil(CountDownLatch latch, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(25, TimeUnit.MILLISECONDS);
        }
    }

    private boolean isDownloaded() {
        return MIBDownloadService.isIssueDownloaded(issueDir.getPath(), false, false, true, 0);
    }

    @Test
    public void downloadsUnpacksAndReportsTheIssue() throws Exception {
        download(new MockResponse().setBody(new Buffer().write(issueZip())));
        idleUntil(done);

        assertEquals(0, failure.get());
        assertEquals("MagazineTest/1.0", server.takeRequest().getHeader("User-agent"));
        assertTrue(new File(issueDir, "verticals/story/assets/text1.png").isFile());
        assertTrue(new File(issueDir, "verticals/cover/.downloaded").isFile());
        assertTrue(isDownloaded());
    }

    @Test
    public void cancelledDownloadLeavesNoIssueMarkedDownloaded() throws Exception {
        String url = download(new MockResponse().setBody(new Buffer().write(issueZip()))
                .throttleBody(128, 200, TimeUnit.MILLISECONDS));
        idleUntil(progress);

        binder.cancelIssueDownload(url);
        idleUntil(done, 160);

        assertEquals(1, done.getCount());
        assertFalse(isDownloaded());
        assertFalse(issueDir.exists());
        File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void zipEntryEscapingItsFolderIsRefused() throws Exception {
        download(new MockResponse().setBody(new Buffer().write(zip("issue.xml", ISSUE_XML, "../escaped.txt", "x"))));
        idleUntil(done);

        assertEquals(MIBDownloadService.ERROR_CORRUPTED_DATA, failure.get());
        assertFalse(new File(issueDir.getParentFile(), "escaped.txt").exists());
        assertFalse(isDownloaded());
    }
}
