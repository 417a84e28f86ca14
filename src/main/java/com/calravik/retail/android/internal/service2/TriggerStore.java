/*
 * Store of notifications and geotriggers: loads them for a location and reports a boolean through
 * a callback, applies push events, and lets listeners with that same callback type be added or
 * removed. It also exposes both lists, a token, reset and reload.
 */
package com.calravik.retail.android.internal.service2;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.b.LocationWithAccuracy;
import com.calravik.retail.android.internal.b.b.PushEvent;

import java.util.ArrayList;

public interface TriggerStore {

    interface BooleanCallback {
        void onChanged(boolean loaded);
    }

    boolean handleEvent(PushEvent pushEvent);

    void load(LocationWithAccuracy location, BooleanCallback onLoaded);

    ArrayList<FilterableNotification> getNotifications();

    ArrayList<Geotrigger> getGeotriggers();

    void reset();

    void addListener(BooleanCallback listener);

    void removeListener(BooleanCallback runnable);

    String getToken();

    void reload();
}
