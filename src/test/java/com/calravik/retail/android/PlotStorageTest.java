package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calravik.retail.android.internal.service.Settings2;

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
        first.getSettings().setToken("tok");
        first.getSettings().setTrackingEnabled(true);
        first.getSettings().setProperty("tier", "gold");
        first.getEventLog().addEvent("dev-1", "enable_service", new Date());

        ComponentsImpl reopened = new ComponentsImpl(app);
        Settings2 settings = reopened.getSettings();
        assertEquals("tok", settings.observeRegion().get());
        assertTrue(settings.observeActive().get());
        assertEquals("gold", settings.getCustomProperties().get("tier"));
        assertEquals("enable_service", reopened.getEventLog().getEvents().iterator().next().getType());

        reopened.getEventLog().saveEvents(reopened.getEventLog().getEvents());
        assertTrue(reopened.getEventLog().getEvents().isEmpty());
    }
}
