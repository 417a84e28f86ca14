package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.applib.services.AnalyticsDataPushService;
import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.whitelabelapplication.fcm.WhiteLabelMessagingService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The analytics of a start: the configured handlers, the app's database and the backend's events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowSaxXml.class})
public class AnalyticsTest {
    @Rule public final AppHost host = new AppHost();

    private DaoAccess db() {
        return AppDatabase.getAppDataBase(host.app).userDao();
    }

    private int storedRows() {
        return db().fetchAllAppEvents().blockingGet().size() + db().fetchAllIssueEvents().blockingGet().size()
                + db().fetchAllVerticalEvents().blockingGet().size();
    }

    @Test
    @Config(instrumentedPackages = "issue18.read")
    public void aReadIssuesEventsReachTheHandlersTheDatabaseAndTheBackend() throws Exception {
        host.edit("config.json", s -> s.replace("\"integrations\": {}",
                "\"integrations\": {\"flurry\": {\"key\": \"flurry-key\"}, \"google\": {\"key\": \"UA-1\"}}"));
        host.edit("library.json", s -> s.replace("\"entitlements\": []", "\"entitlements\": [101]"));
        File verticals = new File(host.data, "files/mib-issue/verticals");
        FileUtils.copyDirectory(new File(verticals, "cover"), new File(verticals, "inside"));
        host.edit("files/mib-issue/verticals/inside/vertical.xml", s -> s.replace("\"cover\"", "\"inside\""));
        host.edit("files/mib-issue/issue.xml", s -> s.replace("</verticals>", "<vertical link=\"inside\" name=\"Inside\"/></verticals>"));
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        AppHost.download(activity);

        visible(activity, R.id.read_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ContentFragment reader = (ContentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.nowreading_title));
        ((IssueViewPager) reader.getView().findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.idleUntil(() -> db().fetchAllVerticalEvents().blockingGet().size() == 2, () -> show(activity));

        List<String> flurry = new ArrayList<>();
        for (Pair<String, Map<String, String>> event : FlurryAgent.events) flurry.add(event.first + " " + event.second.get("article"));
        assertTrue(flurry.toString(), flurry.containsAll(List.of("Issue Opened sample-0101", "Article Entered cover",
                "Article Viewed cover", "Article Entered inside")));
        List<String> google = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(host.app).newTracker("UA-1").hits) google.add(hit.get("&ec") + " " + hit.get("&el"));
        assertTrue(google.toString(), google.containsAll(List.of("Issue Opened sample-0101", "Article Entered inside")));
        List<String> issueEvents = new ArrayList<>();
        for (IssueEvents event : db().fetchAllIssueEvents().blockingGet()) issueEvents.add(event.getAnalytics_event_id());
        assertTrue(issueEvents.toString(), issueEvents.containsAll(List.of("5", "6", "22"))); // paid download start, complete, read

        shadowOf(host.app).clearStartedServices();
        new Instrumentation().callActivityOnStop(activity); // the user leaves and comes back: the next start
        new Instrumentation().callActivityOnStart(activity);
        Intent push = shadowOf(host.app).getNextStartedService();
        while (!push.getComponent().getClassName().equals(AnalyticsDataPushService.class.getName())) {
            push = shadowOf(host.app).getNextStartedService();
        }
        Robolectric.buildService(AnalyticsDataPushService.class, push).create().startCommand(0, 1);
        AppHost.idleUntil(() -> storedRows() == 0, () -> String.valueOf(host.stub.posted("events")));
        String body = host.stub.posted("events").get(0);
        assertTrue(body, body.contains("\"issue_events\"") && body.contains("\"inside\""));
        assertEquals(0, storedRows());
    }

    @Test
    @Config(instrumentedPackages = "issue18.notification")
    public void aStartFromATappedNotificationRecordsTheClick() throws Exception {
        Robolectric.buildService(WhiteLabelMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", Map.of("payload", "{\"message\": \"A new issue\"}")));
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        host.launch(shadowOf(notification.contentIntent).getSavedIntent(), AppHost::libraryShown);
        AppHost.idleUntil(() -> !db().fetchAllAppEvents().blockingGet().isEmpty(), () -> "");
        assertEquals(1, db().fetchAllAppEvents().blockingGet().size());
        assertEquals("36", db().fetchAllAppEvents().blockingGet().get(0).getAnalytics_event_id()); // Notification clicked
    }
}
