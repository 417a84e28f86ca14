package com.alvavex.svenbenny.mibkit.eventsTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushEventInDBTest {

    private static <T> List<T> awaitRows(Callable<List<T>> fetch, int size) throws Exception {
        List<T> rows = fetch.call();
        for (int i = 0; i < 200 && rows.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            rows = fetch.call();
        }
        return rows;
    }

    @Test
    public void eventRowsAreStoredAndReadBackThroughDaoAccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DaoAccess dao = AppDatabase.getAppDataBase(context).userDao();
        int apps = dao.fetchAllAppEvents().blockingGet().size();
        int issues = dao.fetchAllIssueEvents().blockingGet().size();
        int verticals = dao.fetchAllVerticalEvents().blockingGet().size();

        AppEvents app = new AppEvents();
        app.setUrl("http://example.test/launch");
        app.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Ad click"));
        IssueEvents issue = new IssueEvents();
        issue.setProduct_id("1001");
        issue.setPrice("2.99");
        VerticalEvents vertical = new VerticalEvents();
        vertical.setIssue_id(IssueIdFromPath.getIssueID("/data/issues/1001/"));
        vertical.setVertical_id("story");
        PushEventInDB.getInstance().insertInDB(context, app);
        PushEventInDB.getInstance().insertInDB(context, issue);
        PushEventInDB.getInstance().insertInDB(context, vertical);

        List<AppEvents> appRows = awaitRows(() -> dao.fetchAllAppEvents().blockingGet(), apps + 1);
        List<IssueEvents> issueRows = awaitRows(() -> dao.fetchAllIssueEvents().blockingGet(), issues + 1);
        List<VerticalEvents> verticalRows = awaitRows(() -> dao.fetchAllVerticalEvents().blockingGet(), verticals + 1);

        AppEvents storedApp = appRows.get(apps);
        assertEquals("http://example.test/launch", storedApp.getUrl());
        assertEquals(app.getAnalytics_event_id(), storedApp.getAnalytics_event_id());
        assertEquals(app.getOccured_at(), storedApp.getOccured_at());
        assertTrue(storedApp.getID() > 0);
        assertEquals("2.99", issueRows.get(issues).getPrice());
        assertEquals("1001", verticalRows.get(verticals).getIssue_id());
        assertEquals("story", verticalRows.get(verticals).getVertical_id());

        assertEquals(1, dao.deleteDataFromVerticalEvents(vertical.getOccured_at()));
        assertEquals(verticals, dao.fetchAllVerticalEvents().blockingGet().size());
    }
}
