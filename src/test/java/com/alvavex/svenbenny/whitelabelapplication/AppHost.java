package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.backendstub.BackendStub;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.googlebilling.GoogleBillingService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * The start's host part (README: the start), a rule for the tests that run a job from the start: the backend stand-in on a
 * copy of {@code stubs/backend-data} (a test may edit it first), the app's services bindable, the launcher intent started
 * and the main looper run until the screen has arrived. Test classes name the host's shadows in their {@code @Config}.
 */
public class AppHost extends ExternalResource {
    /** The host's Filter as on a device (Robolectric's own publishes on the caller's thread): results on the Filter's looper. */
    @Implements(Filter.class)
    public static class PlatformFilter {
        @RealObject private Filter real;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            reflector(Direct.class, real).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    /**
     * The device's DownloadManager (Robolectric's only records requests): each enqueued request is fetched over HTTP into
     * its destination on a thread of its own, {@code query} tells its status and bytes, the app is sent
     * ACTION_DOWNLOAD_COMPLETE when it ends, an HTTP error fails it with that code, and {@code remove} forgets it and its
     * file. With {@link #stalled} set, a fetch stalls half way, as on a network that stopped answering.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager {
        private static final Map<Long, long[]> downloads = new ConcurrentHashMap<>(); // id -> status, reason, bytes, total
        private static final Map<Long, File> files = new ConcurrentHashMap<>();
        private static final AtomicLong nextId = new AtomicLong();
        public static volatile boolean stalled;

        @Resetter
        public static void reset() {
            downloads.clear();
            files.clear();
            stalled = false;
        }

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = nextId.incrementAndGet();
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            File file = new File(shadow.getDestination().getPath());
            long[] state = {DownloadManager.STATUS_PENDING, 0, 0, -1};
            downloads.put(id, state);
            files.put(id, file);
            new Thread(() -> fetch(id, shadow.getUri().toString(), shadow.getRequestHeaders(), file, state)).start();
            return id;
        }

        private static void fetch(long id, String uri, List<Pair<String, String>> headers, File file, long[] state) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                for (Pair<String, String> header : headers) connection.setRequestProperty(header.first, header.second);
                if (connection.getResponseCode() >= 400) {
                    state[1] = connection.getResponseCode();
                    state[0] = DownloadManager.STATUS_FAILED;
                } else {
                    state[3] = connection.getContentLengthLong();
                    state[0] = DownloadManager.STATUS_RUNNING;
                    byte[] buffer = new byte[256];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; downloads.containsKey(id) && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            state[2] += n;
                            while (stalled && state[2] * 2 >= state[3] && downloads.containsKey(id)) Thread.sleep(20);
                        }
                    }
                    state[0] = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Exception e) {
                state[1] = DownloadManager.ERROR_HTTP_DATA_ERROR;
                state[0] = DownloadManager.STATUS_FAILED;
            }
            if (downloads.containsKey(id)) {
                new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
            } else {
                file.delete();
            }
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI});
            long[] ids = ReflectionHelpers.getField(query, "mIds");
            for (long id : ids == null ? downloads.keySet().stream().mapToLong(Long::longValue).toArray() : ids) {
                long[] state = downloads.get(id);
                if (state == null) continue;
                File file = files.get(id);
                cursor.addRow(new Object[] {id, state[0], state[1], state[2], state[3], file.getPath(), Uri.fromFile(file).toString()});
            }
            return cursor;
        }

        @Implementation
        protected int remove(long... ids) {
            int removed = 0;
            for (long id : ids) {
                if (downloads.remove(id) == null) continue;
                files.remove(id).delete();
                removed++;
            }
            return removed;
        }

        /** The requests not yet removed. */
        public static int count() {
            return downloads.size();
        }
    }

    private final TemporaryFolder folder = new TemporaryFolder();
    public BackendStub stub;
    public Application app;
    /** The backend's data: a copy of stubs/backend-data. */
    public File data;

    @Override
    protected void before() throws Throwable {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik"); // Retrofit's platform as on the device: callbacks on the main thread
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        folder.create();
        data = folder.newFolder("backend-data");
        FileUtils.copyDirectory(new File("stubs/backend-data"), data);
        stub = new BackendStub(0, data);
        BillingClient.clearPurchases(); // both stores start unpaid
        PurchasingService.clearPurchases();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, stub.baseUrl() + "v1/")
                .putString(FulfillmentService.GOOGLE_AUTH_URL, stub.baseUrl() + "google/")
                .putString(FulfillmentService.GOOGLE_API_URL, stub.baseUrl() + "google/")
                .putString(FulfillmentService.TWITTER_API_URL, stub.baseUrl() + "twitter/").commit();
    }

    @Override
    protected void after() {
        stub.stop();
        folder.delete();
    }

    /** Rewrites one file of the backend's data. */
    public void edit(String name, UnaryOperator<String> change) throws Exception {
        File file = new File(data, name);
        Files.write(file.toPath(), change.apply(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Each service's binder: one instance of each service while the host runs, as in the app's process. */
    private final Map<Class<? extends Service>, IBinder> binders = new HashMap<>();

    private void bindable(Class<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service),
                binders.computeIfAbsent(service, s -> Robolectric.buildService(s).create().get().onBind(new Intent(app, s))));
    }

    /** The app's services bindable, the launcher intent started, the main looper run until arrived. */
    public WhiteLabelActivity launch(Predicate<WhiteLabelActivity> arrived) throws Exception {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), arrived);
    }

    /** As {@link #launch(Predicate)}, the launcher activity started with {@code intent}. */
    public WhiteLabelActivity launch(Intent intent, Predicate<WhiteLabelActivity> arrived) throws Exception {
        bindable(FulfillmentService.class);
        bindable(MIBDownloadService.class);
        bindable(FavoritesService.class);
        bindable(GoogleBillingService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WhiteLabelActivity activity = (WhiteLabelActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idleUntil(() -> arrived.test(activity), () -> show(activity));
        return activity;
    }

    /** The next activity of {@code type} that the app started (those started before it are passed over), created and resumed. */
    public static <T extends Activity> T started(Class<T> type) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        return null;
    }

    /** The first visible view with this id under the screen, or null. */
    public static View visible(Activity activity, int id) {
        return visible(activity.findViewById(R.id.content), id);
    }

    private static View visible(View view, int id) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = visible(((ViewGroup) view).getChildAt(i), id);
        }
        return found;
    }

    /** Taps the first Download button of the screen and answers the app's prompt ({@code which} of its buttons). */
    public static void tapDownload(Activity activity, int which) {
        visible(activity, R.id.download_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(DownloadAlertActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** Downloads the first issue that the screen offers to download, from the tap to its Read button. */
    public static void download(WhiteLabelActivity activity) throws InterruptedException {
        tapDownload(activity, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> visible(activity, R.id.read_button) != null, () -> show(activity));
    }

    /** Runs the main looper (its clock with the host's) until {@code arrived} holds and what {@code shown} tells stays the same a while (20 s at most). */
    public static void idleUntil(BooleanSupplier arrived, java.util.function.Supplier<String> shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String last = "";
        for (int unchanged = 0; !(arrived.getAsBoolean() && unchanged > 50) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock runs as the host's does
            unchanged = last.equals(last = shown.get()) ? unchanged + 1 : 0;
        }
    }

    public static boolean libraryShown(WhiteLabelActivity activity) {
        FulfillmentService.FulfillmentBinder binder = activity.getMFulfillmentBinder();
        List<String> shown = screen(activity);
        int titles = 0;
        for (ProductInfo product : IssueManager.getInstance().getProductList()) titles += shown.contains(product.getTitle()) ? 1 : 0;
        return binder != null && binder.getService().isAppConfigReceived() && titles > 0
                && titles == IssueManager.getInstance().getProductList().getData().size();
    }

    /** The visible texts under {@code view}, buttons as {@code [id "text"]}. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            CharSequence text = ((Button) view).getText();
            out.add("[" + view.getResources().getResourceEntryName(view.getId()) + (text.length() > 0 ? " \"" + text + "\"" : "")
                    + (view.isEnabled() ? "" : " disabled") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first view under {@code view} that shows {@code text}, or null. */
    public static View titled(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = titled(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The titles that the Library's "My issues" page lists. */
    public static List<String> myIssues(WhiteLabelActivity activity) {
        List<String> titles = new ArrayList<>();
        for (ProductInfo product : IssueManager.getInstance().getProductList()) titles.add(product.getTitle());
        List<String> shown = texts(entitlements(activity.getSupportFragmentManager().getFragments()).getView());
        shown.retainAll(titles);
        return shown;
    }

    private static Fragment entitlements(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            Fragment found = fragment instanceof EntitlementsFragment ? fragment : entitlements(fragment.getChildFragmentManager().getFragments());
            if (found != null) return found;
        }
        return null;
    }

    public static List<String> screen(Activity activity) {
        return texts(activity.findViewById(R.id.content));
    }

    public static List<String> drawer(WhiteLabelActivity activity) {
        List<String> out = new ArrayList<>();
        ListView list = activity.getMDrawerList();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add(((kotlin.Triple<?, ?, ?>) list.getAdapter().getItem(i)).getSecond().toString());
        }
        return out;
    }

    public static void tapDrawerItem(WhiteLabelActivity activity, String item) {
        ListView list = activity.getMDrawerList();
        list.performItemClick(null, list.getHeaderViewsCount() + drawer(activity).indexOf(item), 0);
    }

    public static String show(WhiteLabelActivity activity) {
        String shown = "Toolbar: " + activity.getToolbarTitle().getText() + "\nDrawer: " + drawer(activity) + "\nScreen:";
        for (String text : screen(activity)) shown += (text.startsWith("[") ? " " : "\n  ") + text;
        return shown;
    }

    /** The brand's switches, as a brand sets them over the app's res/values: a bool named in {@link #bools} answers its value. */
    @Implements(Resources.class)
    public static class Brand extends ShadowResources {
        public static final Map<String, Boolean> bools = new ConcurrentHashMap<>();
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            Boolean brand = bools.get(real.getResourceEntryName(id));
            return brand != null ? brand : reflector(Direct.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean getBoolean(int id);
        }
    }
}
