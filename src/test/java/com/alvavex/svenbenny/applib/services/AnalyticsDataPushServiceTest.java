package com.alvavex.svenbenny.applib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvavex.backendstub.BackendStub;
import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsDataPushServiceTest {
    private AppDatabase db;

    @Before
    public void storeEvents() {
        db = AppDatabase.getAppDataBase(RuntimeEnvironment.getApplication());
        AppEvents app = new AppEvents();
        app.setAnalytics_event_id("7");
        app.setOccured_at("2020-01-01T10:00:00Z");
        db.userDao().insertAppEvent(app);
        VerticalEvents vertical = new VerticalEvents();
        vertical.setAnalytics_event_id("9");
        vertical.setVertical_id("cover");
        vertical.setIssue_id("101");
        vertical.setOccured_at("2020-01-01T10:00:01Z");
        db.userDao().insertVerticalEvents(vertical);
    }

    private void push(String baseUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE)
                .edit().putString("BASE_URL", baseUrl).commit();
        Robolectric.buildService(AnalyticsDataPushService.class, new Intent()).create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int storedRows() {
        return db.userDao().fetchAllAppEvents().blockingGet().size()
                + db.userDao().fetchAllVerticalEvents().blockingGet().size();
    }

    @Test
    public void postsTheStoredEventsAndDeletesThemOnSuccess() throws Exception {
        BackendStub stub = new BackendStub(0, new File("stubs/backend-data"));
        try {
            push(stub.baseUrl() + "v1/");
            waitFor(() -> !stub.posted("events").isEmpty());
            waitFor(() -> storedRows() == 0);
            List<String> bodies = stub.posted("events");
            String body = bodies.get(0);
            assertTrue(body, body.contains("\"app_events\"") && body.contains("\"vertical_events\"") && body.contains("cover"));
            assertTrue(body, !body.contains("issue_events"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void keepsTheEventsWhenTheBackendRefuses() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        int stored = storedRows();
        try {
            push(server.url("/v1/").toString());
            waitFor(() -> server.getRequestCount() == 1);
            assertEquals("/v1/events", server.takeRequest().getPath());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(stored, storedRows());
        } finally {
            server.shutdown();
        }
    }
}
