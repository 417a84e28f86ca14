package com.alvavex.svenbenny.serviceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.backendstub.BackendStub;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Banner;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
public class FulfillmentServiceTest {

    private BackendStub stub;
    private FulfillmentService service;

    @Before
    public void bindToStandIn() throws Exception {
        stub = new BackendStub(0, new File("stubs/backend-data"));
        service = bind(stub.baseUrl() + "v1/");
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    private FulfillmentService bind(String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, baseUrl)
                .putString(FulfillmentService.GOOGLE_AUTH_URL, stub.baseUrl() + "google/")
                .putString(FulfillmentService.GOOGLE_API_URL, stub.baseUrl() + "google/")
                .commit();
        FulfillmentService created = Robolectric.buildService(FulfillmentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FulfillmentService.class), created.onBind(new Intent()));
        AtomicReference<IBinder> bound = new AtomicReference<>();
        app.bindService(new Intent(app, FulfillmentService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.set(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return ((FulfillmentService.FulfillmentBinder) await(bound)).getService();
    }

    /** Runs the main looper until background work has posted a result. */
    private static <T> T await(AtomicReference<T> result) {
        long end = System.currentTimeMillis() + 10_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }

    private AppConfig appConfig() {
        AtomicReference<AppConfig> config = new AtomicReference<>();
        service.addAppConfigRequestListener(config::set);
        return await(config);
    }

    @Test
    public void fetchesAppConfigAndCallsEveryConfigListener() {
        AtomicReference<AppConfig> first = new AtomicReference<>();
        AtomicReference<AppConfig> second = new AtomicReference<>();
        service.addAppConfigRequestListener(first::set);
        service.addAppConfigRequestListener(second::set);

        AppConfig config = await(first);
        assertSame(config, await(second));
        assertEquals(2, config.getMax_issue_request_size());
        assertEquals("inactive", config.getSubscriptionApiState());
        assertTrue(service.isAppConfigReceived());
        assertSame(config, appConfig());

        String userAgent = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("USER_AGENT", null);
        assertEquals(service.getUserAgent(), userAgent);
        assertTrue(userAgent, userAgent.startsWith("demo-brand ") && userAgent.endsWith("; sample-api-key)"));
    }

    @Test
    public void requestsLibraryIssuesSubscriptionsFoldersAndCategories() {
        appConfig();
        AtomicReference<Library> library = new AtomicReference<>();
        service.requestLibrary(library::set, false);
        assertEquals(Arrays.asList(101L, 102L, 103L), await(library).getAvailable_issues());
        // a banner's field that the app does not read is passed over
        assertEquals("x", new Gson().fromJson("{\"image\":\"b.png\",\"id\":3,\"link\":\"x\"}", Banner.class).getLink());
        assertSame(library.get(), service.getMLibrary());

        AtomicReference<List<ServicePlusIssue>> issues = new AtomicReference<>();
        service.requestAvailableIssues(new Listeners.IssueRequestListener() {
            @Override
            public void onRequestSuccess(List<ServicePlusIssue> resultList) {
                issues.set(resultList);
            }

            @Override
            public void onRequestFail() {
            }
        });
        List<ServicePlusIssue> all = await(issues);
        assertEquals(3, all.size());
        assertEquals("pdf", all.get(1).getContent_type());
        assertEquals(stub.baseUrl() + "files/grid-issue.zip", all.get(2).getContent_url());
        assertEquals("issue.101", all.get(0).getProductIdentifier("google"));

        AtomicReference<List<ServicePlusSubscription>> subscriptions = new AtomicReference<>();
        service.requestAvailableSubscriptions(new Listeners.SubscriptionRequestListener() {
            @Override
            public void onRequestSuccess(List<ServicePlusSubscription> resultList) {
                subscriptions.set(resultList);
            }

            @Override
            public void onRequestFail() {
            }
        });
        assertEquals("Monthly", await(subscriptions).get(0).getTitle());

        AtomicReference<Folders> folders = new AtomicReference<>();
        service.requestFolders(folders::set);
        assertEquals("All issues", await(folders).getFoldersData().get(0).getName());

        AtomicReference<CheckAccess> access = new AtomicReference<>();
        service.requestCheckAccess(access::set);
        assertFalse(await(access).getAccess_revoked());

        assertEquals("Sample", service.getCategories().toBlocking().first().getCategories().get(0).getName());
    }

    @Test
    public void postsDownloadCompleteAndPushIdThatTheStandInRecords() {
        AtomicReference<String> downloadComplete = new AtomicReference<>();
        service.postDownloadComplete(101L, 1001, new Listeners.PostDownloadCompleteListener() {
            @Override
            public void onSuccess() {
                downloadComplete.set("success");
            }

            @Override
            public void onFail() {
                downloadComplete.set("fail");
            }
        });
        assertEquals("success", await(downloadComplete));
        assertEquals(1, stub.posted("issues/101/mibs/1001/download_complete").size());

        AtomicReference<String> registered = new AtomicReference<>();
        service.registerGCMId("push-id-1", new Listeners.RegisterGCMIdListener() {
            @Override
            public void onSuccess() {
                registered.set("success");
            }

            @Override
            public void onFail() {
                registered.set("fail");
            }
        });
        assertEquals("success", await(registered));
        assertEquals(Arrays.asList("{\"registration_id\":\"push-id-1\"}"), stub.posted("device"));
    }

    @Test
    public void failedRequestsReachTheListenerAsFailures() throws Exception {
        stub.stop();
        AtomicReference<Object> library = new AtomicReference<>();
        service.requestLibrary(result -> library.set(result == null ? "failed" : result), false);
        assertEquals("failed", await(library));

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        try {
            service = bind(server.url("/v1/").toString());
            AtomicReference<Object> config = new AtomicReference<>();
            service.addAppConfigRequestListener(result -> config.set(result == null ? "failed" : result));
            assertEquals("failed", await(config));
            assertFalse(service.isAppConfigReceived());
            assertNull(service.getMAppConfig());
        } finally {
            server.shutdown();
        }
    }
}
