package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Logger2;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlotStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAndEventsAreReadBackFromTheDatabase() {
        ComponentsImpl first = new ComponentsImpl(app);
        first.getSettings().setPublicKey("tok");
        first.getSettings().setServiceEnabled(true);
        first.getSettings().setProperty("tier", "gold");
        first.getEventLog().addEvent("dev-1", "enable_service", new Date());

        ComponentsImpl reopened = new ComponentsImpl(app);
        Settings2 settings = reopened.getSettings();
        assertEquals("tok", settings.observePublicKey().get());
        assertTrue(settings.observeServiceEnabled().get());
        assertEquals("gold", settings.getCustomProperties().get("tier"));
        assertEquals("enable_service", reopened.getEventLog().getEvents().iterator().next().getType());

        reopened.getEventLog().saveEvents(reopened.getEventLog().getEvents());
        assertTrue(reopened.getEventLog().getEvents().isEmpty());
    }

    @Test
    public void loggedWarningsAndErrorsAreStoredAsErrorEventsForTheNextSync() throws Exception {
        ComponentsImpl components = new ComponentsImpl(app);
        Logger2.info(app, "Plot/Test", "just so you know");
        Logger2.error(app, "Plot/Test", "sync failed", new IllegalStateException("offline"));

        PlotPushAndMatchingTest.await(() -> !components.getEventLog().getEvents().isEmpty());
        StoredEvent event = components.getEventLog().getEvents().iterator().next();
        assertEquals(1, components.getEventLog().getEvents().size());
        assertEquals("error", event.getType());
        assertEquals("ERROR", event.getExtra().get("level"));
        assertEquals("sync failed", event.getExtra().get("message"));
        assertTrue(event.getExtra().get("exception").contains("offline"));
    }
}
