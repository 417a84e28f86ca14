package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.service.Settings2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlotPushAndMatchingTest {
    private static final String PUSH = "{\"publicToken\":\"tok\",\"geofenceNotifications\":[{\"id\":\"shop\","
            + "\"latitude\":52.0,\"longitude\":4.0,\"message\":\"Welcome to the shop\",\"data\":\"promo\",\"matchRange\":100}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String pack(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private Intent gcmMessage(String from) throws Exception {
        Bundle data = new Bundle();
        data.putString("plot", pack(PUSH));
        Robolectric.setupService(SyncGcmListenerService.class).onMessageReceived(from, data);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void topicPushIsStoredAndEnteringTheGeofenceShowsItsNotificationOnce() throws Exception {
        ComponentsImpl components = new ComponentsImpl(app);
        components.getTriggerStore().getNotifications();
        Intent forwarded = gcmMessage("/topics/tok_android");
        Robolectric.buildService(PlotBackgroundService.class, forwarded).create().startCommand(0, 1);

        await(() -> components.getTriggerStore().getNotifications().size() == 1);
        assertEquals("Welcome to the shop", components.getTriggerStore().getNotifications().get(0).getMessage());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        components.getNotificationManager().handleTrigger(new LocationWithAccuracy(52.01, 4.0, 10), Collections.emptyList());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        components.getNotificationManager().handleTrigger(new LocationWithAccuracy(52.0005, 4.0, 10), Collections.emptyList());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome to the shop", shadowOf(shown).getContentText());
        assertEquals(1, components.getSentStore().getSentNotifications().size());

        manager.cancelAll();
        components.getNotificationManager().handleTrigger(new LocationWithAccuracy(52.0005, 4.0, 10), Collections.emptyList());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void messagesNotSentToATopicAreNotForwarded() throws Exception {
        assertNull(gcmMessage("123456789"));
    }

    @Test
    public void initIntentStoresPublicTokenCooldownAndSegmentationProperty() throws Exception {
        Intent init = new Intent(app.getPackageName() + ".plot.internal.init_service", null, app, PlotBackgroundService.class)
                .putExtra("public_token", "tok")
                .putExtra("cooldown_period", 300)
                .putExtra("property", new String[]{"tier", "gold"});
        Settings2 settings = new ComponentsImpl(app).getSettings();
        settings.observePublicKey();
        Robolectric.buildService(PlotBackgroundService.class, init).create().startCommand(0, 1);

        await(() -> "gold".equals(settings.getCustomProperties().get("tier")));
        assertEquals("tok", settings.observePublicKey().get());
        assertEquals(300, (int) settings.observeCooldownPeriod().get());
    }
}
