package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.SparseArray;

import com.alvavex.semblekit.utils.ytvideo.YouTubeExtractor;
import com.alvavex.semblekit.utils.ytvideo.YouTubeUriExtractor;
import com.alvavex.semblekit.utils.ytvideo.YtFile;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YouTubeExtractorTest {
    private final MockWebServer server = new MockWebServer();
    private final List<Object[]> results = new ArrayList<>();
    private String realBaseUrl;

    @Before
    public void setUp() throws Exception {
        server.start();
        realBaseUrl = YouTubeExtractor.baseUrl;
        YouTubeExtractor.baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        YouTubeExtractor.baseUrl = realBaseUrl;
        server.shutdown();
    }

    private void extract(String link) throws Exception {
        new YouTubeUriExtractor(RuntimeEnvironment.getApplication()) {
            @Override
            public void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles) {
                results.add(new Object[]{videoId, videoTitle, ytFiles});
            }
        }.extract(link);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void watchPageGivesTheVideosStreamsAndTitle() throws Exception {
        server.enqueue(new MockResponse().setBody("<html><script>var ytInitialPlayerResponse = {"
                + "\"videoDetails\":{\"videoId\":\"abcdefghijk\",\"title\":\"Launch {day};\"},"
                + "\"streamingData\":{\"formats\":[{\"itag\":18,\"url\":\"https://video.example/18.mp4\"}],"
                + "\"adaptiveFormats\":[{\"itag\":137,\"signatureCipher\":\"s=x\"},{\"itag\":140,\"url\":\"https://video.example/140.m4a\"}]}"
                + "};var meta = 1;</script></html>"));
        extract("https://www.youtube.com/watch?v=abcdefghijk");

        assertEquals("/watch?v=abcdefghijk", server.takeRequest().getPath());
        assertEquals("abcdefghijk", results.get(0)[0]);
        assertEquals("Launch {day};", results.get(0)[1]);
        SparseArray<YtFile> files = (SparseArray<YtFile>) results.get(0)[2];
        assertEquals(2, files.size());
        assertEquals("https://video.example/18.mp4", files.get(18).getUrl());
        assertEquals("https://video.example/140.m4a", files.get(140).getUrl());
    }

    @Test
    public void pageWithoutPlayerGivesNoStreams() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("<html>gone</html>"));
        extract("https://youtu.be/abcdefghijk");

        assertEquals("abcdefghijk", results.get(0)[0]);
        assertNull(results.get(0)[2]);
    }
}
