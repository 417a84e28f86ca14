package com.alvavex.svenbenny.applib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoritesServiceTest {
    private static final String ISSUE = "/data/my_issues/101";

    private FavoritesService service;
    private Messenger messenger;
    private final List<Integer> replies = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        service = Robolectric.buildService(FavoritesService.class).create().get();
        messenger = new Messenger(service.onBind(new Intent()));
        Message hello = Message.obtain(null, FavoritesService.Companion.getMSG_ADD_CLIENT());
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        messenger.send(hello);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(int what, String verticalId, String name) throws Exception {
        Bundle b = new Bundle();
        b.putInt(FavoritesService.Companion.getFAVORITE_TYPE_KEY(), 2);
        b.putString(FavoritesService.Companion.getISSUE_ID_KEY(), ISSUE);
        b.putString(FavoritesService.Companion.getVERTICAL_ID_KEY(), verticalId);
        b.putString(FavoritesService.Companion.getFAVORITE_NAME_KEY(), name);
        b.putInt(FavoritesService.Companion.getVERTICAL_NUM_KEY(), 3);
        b.putBoolean(FavoritesService.Companion.getIS_LOCAL_KEY(), true);
        Message msg = Message.obtain(null, what);
        msg.setData(b);
        messenger.send(msg);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> listBookmarks() throws Exception {
        SQLiteCursorLoader loader = service.createVerticalSQLiteCursorLoader(ISSUE);
        AtomicReference<Cursor> result = new AtomicReference<>();
        loader.registerListener(0, (l, cursor) -> result.set(cursor));
        loader.startLoading();
        waitFor(() -> result.get() != null);
        List<String> names = new ArrayList<>();
        Cursor c = result.get();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex(FavoritesDatabaseHelper.Companion.getCOLUMN_BOOKMARK_NAME())));
        }
        return names;
    }

    @Test
    public void addsListsAndRemovesABookmarkThroughItsMessages() throws Exception {
        send(FavoritesService.Companion.getMSG_ADD_FAVORITE(), "v3", "Page 3");
        waitFor(() -> replies.contains(FavoritesService.Companion.getMSG_ADD_FAVORITE()));
        assertTrue(service.isVerticalFavorite(ISSUE, "v3"));
        assertEquals(List.of("Page 3"), listBookmarks());

        send(FavoritesService.Companion.getMSG_REMOVE_FAVORITE(), "v3", null);
        waitFor(() -> replies.contains(FavoritesService.Companion.getMSG_REMOVE_FAVORITE()));
        assertFalse(service.isVerticalFavorite(ISSUE, "v3"));
        assertEquals(List.of(), listBookmarks());
    }

    @Test
    public void aPageIsBookmarkedOnlyOnce() throws Exception {
        send(FavoritesService.Companion.getMSG_ADD_FAVORITE(), "v3", "Page 3");
        waitFor(() -> replies.size() == 1);
        send(FavoritesService.Companion.getMSG_ADD_FAVORITE(), "v3", "Page 3 again");
        send(FavoritesService.Companion.getMSG_ADD_FAVORITE(), "v4", "Page 4");
        waitFor(() -> replies.size() == 2);
        assertEquals(List.of("Page 3", "Page 4"), listBookmarks());
    }
}
