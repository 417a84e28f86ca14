package com.alvavex.fulfillmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FulfillmentKitServiceTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointServiceAtServer() throws Exception {
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("alvavex_api_url", server.url("/v1/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Cache-Control", "no-store").setBody(body);
    }

    @Test
    public void fetchesConfigLibraryAndIssuesThenFallsBackToFileCache() throws Exception {
        FulfillmentKitService service = Robolectric.buildService(FulfillmentKitService.class).create().get();
        server.enqueue(json("{\"max_issue_request_size\":2}"));
        server.enqueue(json("{\"available_issues\":[11,12,13],\"banners\":[{\"image\":\"b.png\",\"link\":\"x\"}]}"));
        server.enqueue(json("[{\"id\":11,\"title\":\"One\"},{\"id\":12,\"title\":\"Two\"}]"));
        server.enqueue(json("[{\"id\":13,\"title\":\"Three\",\"content_type\":\"pdf\"}]"));

        ApplicationConfig config = service.requestApplicationConfig().toBlocking().first();
        assertEquals(2, config.getMax_issue_request_size());
        RecordedRequest configRequest = server.takeRequest();
        assertEquals("/v1/config", configRequest.getPath());
        String userAgent = configRequest.getHeader("User-Agent");
        assertTrue(userAgent, userAgent.startsWith("demo-brand ") && userAgent.contains("(GooglePlay ")
                && userAgent.endsWith("; sample-api-key)"));

        service.setSessionToken("token-1");
        Library library = service.requestLibrary().toBlocking().first();
        assertEquals(Arrays.asList(11L, 12L, 13L), library.getAvailable_issues());
        assertEquals("b.png", library.getBanners().get(0).getImage());
        assertEquals("/v1/library?session_token=token-1", server.takeRequest().getPath());

        List<Issue> issues = issues(service, library.getAvailable_issues());
        assertEquals(3, issues.size());
        assertEquals("Three", issues.get(2).getTitle());
        assertEquals("/v1/issues/11,12", server.takeRequest().getPath());
        assertEquals("/v1/issues/13", server.takeRequest().getPath());

        server.shutdown();
        service = Robolectric.buildService(FulfillmentKitService.class).create().get(); // the app started again, offline
        service.setSessionToken("token-1");
        assertEquals(config, service.requestApplicationConfig().toBlocking().first());
        assertEquals(library.getAvailable_issues(), service.requestLibrary().toBlocking().first().getAvailable_issues());
        // Offline, each chunk of ids gives its own cached issues: each issue once.
        List<Long> ids = new ArrayList<>();
        for (Issue issue : issues(service, library.getAvailable_issues())) {
            ids.add(issue.getId());
        }
        assertEquals(library.getAvailable_issues(), ids);
    }

    /** The issues of all the chunks that requestIssues answers for these ids, in order. */
    private static List<Issue> issues(FulfillmentKitService service, List<Long> ids) {
        List<Issue> issues = new ArrayList<>();
        for (java.util.Collection<Issue> chunk : service.requestIssues(ids).toBlocking().toIterable()) {
            issues.addAll(chunk);
        }
        return issues;
    }
}
