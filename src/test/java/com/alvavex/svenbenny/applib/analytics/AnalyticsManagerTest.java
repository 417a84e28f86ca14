package com.alvavex.svenbenny.applib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsManagerTest {

    @Test
    public void postedEventsReachEveryConfiguredService() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsManager.getInstance().initialize(Arrays.asList(
                new LocalyticsHandler(app, "key", null, false),
                new FlurryHandler(app, "flurry-key"),
                new GoogleAnalyticsHandler(app, "UA-1"),
                new FacebookAnalyticsHandler(activity, "fb-app")));

        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = AnalyticsEvent.DESC_ISSUE_OPENED;
        event.mParameters.put(AnalyticsEvent.ATTR_PARAM_ISSUE, "101");
        EventBus.getDefault().post(event);

        assertTrue(Localytics.events.contains("Issue Opened"));
        assertEquals("Issue Opened", FlurryAgent.events.get(FlurryAgent.events.size() - 1).first);
        assertEquals("101", GoogleAnalytics.getInstance(app).newTracker("UA-1").hits.get(0).get("&ea"));
        assertEquals("101", AppEventsLogger.events.get(AppEventsLogger.events.size() - 1).second.getString("issue"));
    }
}
