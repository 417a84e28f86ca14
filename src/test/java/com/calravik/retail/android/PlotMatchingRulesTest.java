package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.b.SegmentationOperator;
import com.calravik.retail.android.internal.b.b.PushEvent;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlotMatchingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentsImpl components = new ComponentsImpl(app);

    private static Geofence2 place(String id, double longitude, boolean onExit, int dwellMinutes, List<CooldownGroup> cooldownGroups,
                                   List<String> segmentationIds, List<Geofence> segmentationProperties) {
        return new Geofence2(id, new LatLng(52.0, longitude), "Hello from " + id, Collections.emptyList(), "", 100, onExit, dwellMinutes,
                cooldownGroups, false, false, false, segmentationIds, segmentationProperties);
    }

    private static Geofence2 place(String id, double longitude, List<CooldownGroup> cooldownGroups) {
        return place(id, longitude, false, 0, cooldownGroups, Collections.emptyList(), Collections.emptyList());
    }

    private void load(Geofence2... places) {
        components.getTriggerStore().handleEvent(new PushEvent("tok", new Present<>(Arrays.asList(places)),
                Optionals.empty(), Optionals.empty(), Optionals.empty()));
    }

    private List<String> at(double longitude) {
        components.getNotificationManager().handleTrigger(new LocationWithAccuracy(52.0, longitude, 10), Collections.emptyList());
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            shown.add(String.valueOf(shadowOf(n).getContentText()));
        Collections.sort(shown);
        return shown;
    }

    @Test
    public void exitTriggerShowsOnlyOnLeavingAfterHavingBeenInside() {
        load(place("exit", 4.0, true, 0, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

        assertEquals(0, at(4.1).size());
        assertEquals(0, at(4.0).size());
        assertEquals(Collections.singletonList("Hello from exit"), at(4.1));
    }

    @Test
    public void dwellShowsOnlyOnceTheDwellTimeHasPassedInside() {
        Geofence2 cafe = place("cafe", 4.0, false, 10, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        load(cafe);
        assertEquals(0, at(4.0).size());

        Clock hourAgo = new Clock() {
            public long getTimeMillis() { return new Date().getTime() - 3_600_000; }
            public Date getDate() { return new Date(getTimeMillis()); }
            public Calendar getCalendar() {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(getTimeMillis());
                return c;
            }
        };
        NotificationStore enteredAnHourAgo = new NotificationStore(hourAgo, new DatabaseHelper(app, "plot.db"));
        enteredAnHourAgo.saveItems(Collections.emptySet());
        enteredAnHourAgo.saveItems(Collections.singleton(cafe));

        assertEquals(Collections.singletonList("Hello from cafe"), at(4.0));
    }

    @Test
    public void groupAndAppCooldownsHoldBackTheNextGeofence() {
        List<CooldownGroup> promo = Collections.singletonList(new CooldownGroup("promo", 3600));
        load(place("a", 4.0, promo), place("b", 4.01, promo), place("c", 4.02, Collections.emptyList()),
                place("d", 4.03, Collections.emptyList()));

        assertEquals(1, at(4.0).size());
        assertEquals(1, at(4.01).size());
        assertEquals(2, at(4.02).size());

        components.getSettings().setCooldownPeriod(3600);
        assertEquals(Arrays.asList("Hello from a", "Hello from c"), at(4.03));
    }

    @Test
    public void segmentedGeofenceShowsOnlyAfterItsSegmentWasSeen() {
        load(place("second", 4.0, false, 0, Collections.emptyList(), Collections.emptyList(),
                        Collections.singletonList(new Geofence("visited", 1, SegmentationOperator.GE_SEGMENTATION_OPERATOR, 3600))),
                place("first", 4.01, false, 0, Collections.emptyList(), Collections.singletonList("visited"), Collections.emptyList()));

        assertEquals(0, at(4.0).size());
        assertEquals(1, at(4.01).size());
        assertEquals(2, at(4.0).size());
    }
}
