package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.calravik.plotstub.PlotServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The SDK as the README's example starts it, against the Plot server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlotTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<PlotBackgroundService> service;
    private PlotServerStub server;
    private int startId;

    @Before
    public void startServer() throws Exception {
        server = new PlotServerStub(0, new File("stubs/plot-data/campaigns.json"));
        app.getSharedPreferences("PlotServer", Context.MODE_PRIVATE).edit().putString("BASE_URL", server.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(PlotBackgroundService.class).create();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void placeDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the intents the SDK started its service with, as the platform would. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) texts.add(String.valueOf(shadowOf(n).getContentText()));
        return texts;
    }

    private void startAsTheReadmeShows() {
        Plot.init(app, new PlotConfiguration("tok"));
        Plot.enable();
        deliver();
    }

    @Test
    public void insideAServerGeofenceItsNotificationShowsAndTheNextSyncReportsIt() throws Exception {
        placeDevice(52.3677, 4.9041);
        startAsTheReadmeShows();

        PlotPushAndMatchingTest.await(() -> shownTexts().contains("Welcome to the shop"));
        assertTrue(Plot.isEnabled());
        assertTrue(server.received().get(0).contains("\"identifier\":\"" + app.getPackageName() + "\""));

        service.withIntent(new Intent(app.getPackageName() + ".plot.internal.location_request", null, app, PlotBackgroundService.class))
                .startCommand(0, ++startId);
        PlotPushAndMatchingTest.await(() -> server.received().stream().anyMatch(body -> body.contains("notification_sent")));
        assertEquals(1, shownTexts().size());
    }

    @Test
    public void disableStopsTracking() throws Exception {
        placeDevice(52.0, 4.0);
        startAsTheReadmeShows();
        PlotPushAndMatchingTest.await(() -> !server.received().isEmpty());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        Plot.disable();
        deliver();
        PlotPushAndMatchingTest.await(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(Plot.isEnabled());

        int syncs = server.received().size();
        placeDevice(52.3677, 4.9041);
        service.withIntent(new Intent(app.getPackageName() + ".plot.internal.location_request", null, app, PlotBackgroundService.class))
                .startCommand(0, ++startId);
        PlotPushAndMatchingTest.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(syncs, server.received().size());
        assertTrue(shownTexts().isEmpty());
    }

    @Test
    public void aRangedBeaconOfTheServersUuidShowsItsCampaign() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconManager.getInstanceForApplication(app).placeBeacon(new Beacon(
                Identifier.parse("F7826DA6-4FA2-4E98-8024-BC5B71E0893E"), Identifier.parse("1"), Identifier.parse("2")));
        placeDevice(52.0, 4.0);
        startAsTheReadmeShows();

        PlotPushAndMatchingTest.await(() -> shownTexts().contains("Ask at the counter for today's offer"));
        assertEquals(1, shownTexts().size());
    }
}
