package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventUploader;
import com.calravik.retail.android.internal.service.http.HttpClient;
import com.calravik.retail.android.internal.service.http.HttpEventSyncer;
import com.calravik.retail.android.internal.service.http.SyncException;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlotSyncTest {
    private final MockWebServer server = new MockWebServer();
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final Clock clock = new Clock() {
        public long getTimeMillis() { return 60_000; }
        public Date getDate() { return new Date(60_000); }
        public Calendar getCalendar() { return Calendar.getInstance(); }
    };

    private final EventUploader.UploadCallback callback = new EventUploader.UploadCallback() {
        public void onUploadSuccess(Set<StoredEvent> events, List<Geofence2> geofences, Optional<Integer> a, Optional<List<Beacon>> b,
                                    Optional<Long> c, Optional<String> d, Optional<Integer> e, Optional<Integer> f, Optional<Boolean> g, Optional<String> h) {
            result.set(geofences);
        }

        public void onUploadError(Exception error) {
            result.set(error);
        }
    };

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void upload() throws Exception {
        HttpEventSyncer syncer = new HttpEventSyncer(new HttpClient("1.0", "app"), clock, () -> "com.example.app", server.url("/plot").toString());
        Set<StoredEvent> events = Collections.singleton(new StoredEvent("dev-1", "enable_service", new Date(0), Collections.emptyMap()));
        syncer.upload(events, new LatLng(52.0, 4.0), 25f, Optionals.empty(), new Present<>("nl"), Optionals.empty(),
                Collections.singletonMap("tier", "gold"), callback, new Present<>("tok"), false);
        PlotPushAndMatchingTest.await(() -> result.get() != null);
    }

    @Test
    public void uploadSendsEventsWithCredentialsAndLoadsTheGeofencesTheServerAnswers() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":\"ok\",\"geofences\":[{\"id\":\"shop\",\"latitude\":52.0,"
                + "\"longitude\":4.0,\"message\":\"Hi\",\"matchRange\":150}]}"));
        upload();

        assertTrue(String.valueOf(result.get()), result.get() instanceof List);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT", request.getMethod());
        assertEquals("/plot/storeEventsAndLoadNotifications", request.getPath());
        assertEquals("Basic " + Base64.encodeToString(":tok".getBytes(), Base64.NO_WRAP), request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("com.example.app", body.getString("identifier"));
        assertEquals(60, body.getJSONArray("events").getJSONObject(0).getInt("age"));
        assertEquals("gold", body.getJSONObject("segmentationProperties").getString("tier"));

        @SuppressWarnings("unchecked") List<Geofence2> geofences = (List<Geofence2>) result.get();
        assertEquals("shop", geofences.get(0).getName());
        assertEquals(150, geofences.get(0).getPriority());
    }

    @Test
    public void refusedUploadReportsTheServersError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"result\":\"error\",\"errorCode\":\"unauthorized\",\"errorMessage\":\"bad token\"}"));
        upload();

        assertTrue(result.get() instanceof SyncException);
        assertEquals("unauthorized<bad token>", ((SyncException) result.get()).getMessage());
    }
}
