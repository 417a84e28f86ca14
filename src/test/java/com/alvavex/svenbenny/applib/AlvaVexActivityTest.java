package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.alvavex.backendstub.BackendStub;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog;
import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.utils.MIBCompressor;
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.google.firebase.iid.FirebaseInstanceId;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSaxXml.class)
public class AlvaVexActivityTest {
    private BackendStub stub;
    private Application app;
    private FavoritesService favorites;
    private File issue;

    @Before
    public void startServices() throws Exception {
        stub = new BackendStub(0, new File("stubs/backend-data"));
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, stub.baseUrl() + "v1/").commit();
        FulfillmentService fulfillment = Robolectric.buildService(FulfillmentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FulfillmentService.class),
                new ComponentName(app, FulfillmentService.class), fulfillment.onBind(new Intent()));
        favorites = Robolectric.buildService(FavoritesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FavoritesService.class),
                new ComponentName(app, FavoritesService.class), favorites.onBind(new Intent()));
        issue = new File(app.getFilesDir(), "my_issues/101");
        FileUtils.copyDirectory(new File("stubs/backend-data/files/mib-issue"), issue);
    }

    private final List<ActivityController<AlvaVexActivity>> started = new ArrayList<>();

    private AlvaVexActivity start() {
        ActivityController<AlvaVexActivity> controller = Robolectric.buildActivity(AlvaVexActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void stopBackend() {
        for (ActivityController<AlvaVexActivity> controller : started) controller.pause().stop().destroy();
        stub.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlvaVexActivity openIssue() {
        AlvaVexActivity activity = start();
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.setMMIBPath(issue.getPath());
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void contentFragmentOpensADownloadedMibIssue() {
        AlvaVexActivity activity = openIssue();
        ContentFragment reader = (ContentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.nowreading_title));
        assertEquals("sample-0101", reader.getMibIssue().getIssueGUID());
        assertNotNull(reader.getView().findViewById(R.id.pager));
    }

    @Test
    public void anIssueOpenedWhileTheActivityIsStoppedShowsWhenItReturns() {
        start();
        ActivityController<AlvaVexActivity> controller = started.get(0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.setMMIBPath(issue.getPath());
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();
        AlvaVexActivity activity = controller.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.nowreading_title)));
    }

    @Test
    public void favoritesDialogListsTheBookmarksOfTheOpenIssue() throws Exception {
        AlvaVexActivity activity = openIssue();
        waitFor(() -> activity.getMFavoritesService() != null);
        activity.onFavoriteAdded(issue.getPath(), "cover", "Cover", 0, 2, "issue", true, false);
        waitFor(() -> favorites.isVerticalFavorite(issue.getPath(), "cover"));

        FavoritesDialog dialog = FavoritesDialog.Companion.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "bookmarks");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getView().findViewById(R.id.bookmarksListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void thePushTokenIsRegisteredWithTheBackend() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        FirebaseInstanceId.getInstance().setToken("token-123");
        start();
        waitFor(() -> !stub.posted("device").isEmpty());
        assertTrue(stub.posted("device").get(0), stub.posted("device").get(0).contains("token-123"));
        // a registration id that arrives later by broadcast is the one registered next
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "token-456"));
        waitFor(() -> stub.posted("device").size() > 1);
        assertTrue(stub.posted("device").get(1), stub.posted("device").get(1).contains("token-456"));
    }

    @Test
    public void withoutPlayServicesNoTokenIsRegistered() throws Exception {
        FirebaseInstanceId.getInstance().setToken("token-123");
        start();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stub.posted("device").isEmpty());
    }

    /** Follows the packing and unpacking of an issue on the event bus, and whether the activity showed their dialogs. */
    public static class Progress {
        AlvaVexActivity activity;
        public volatile CompressEvent compressed;
        public volatile DecompressEvent decompressed;
        boolean compressShown;
        boolean decompressShown;

        public void onEventMainThread(CompressEvent event) {
            if (event.isStarted) compressShown = activity.getSupportFragmentManager().findFragmentByTag("compress") != null;
            if (event.isDone) compressed = event;
        }

        public void onEventMainThread(DecompressEvent event) {
            if (event.isStarted) decompressShown = activity.getSupportFragmentManager().findFragmentByTag("decompress") != null;
            if (event.isDone) decompressed = event;
        }
    }

    @Test
    public void compressAndDecompressDialogsRoundTripAnIssue() throws Exception {
        AlvaVexActivity activity = start();
        Progress progress = new Progress();
        progress.activity = activity;
        EventBus.getDefault().register(progress);
        try {
            File mib = new File(app.getFilesDir(), "101.mib");
            new MIBCompressor(activity).compressFolderToMIB(issue.getPath(), mib.getPath());
            waitFor(() -> progress.compressed != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(progress.compressed.result);
            assertTrue(progress.compressShown);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("compress"));

            File copy = new File(app.getFilesDir(), "copy");
            new MIBDecompressor(activity).extractMibToFolder(mib.getPath(), copy.getPath());
            waitFor(() -> progress.decompressed != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(progress.decompressed.result);
            assertTrue(progress.decompressShown);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("decompress"));
            assertEquals(FileUtils.readFileToString(new File(issue, "verticals/cover/vertical.xml"), "UTF-8"),
                    FileUtils.readFileToString(new File(copy, "verticals/cover/vertical.xml"), "UTF-8"));
        } finally {
            EventBus.getDefault().unregister(progress);
        }
    }
}
