package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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

    private final TemporaryFolder folder = new TemporaryFolder();
    public BackendStub stub;
    public Application app;
    /** The backend's data: a copy of stubs/backend-data. */
    public File data;

    @Override
    protected void before() throws Throwable {
        folder.create();
        data = folder.newFolder("backend-data");
        FileUtils.copyDirectory(new File("stubs/backend-data"), data);
        stub = new BackendStub(0, data);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, stub.baseUrl() + "v1/").commit();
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

    public void bindable(Class<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(new Intent(app, service)));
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

    /** Runs the main looper until {@code arrived} holds and what {@code shown} tells stays the same a while (20 s at most). */
    public static void idleUntil(BooleanSupplier arrived, java.util.function.Supplier<String> shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String last = "";
        for (int unchanged = 0; !(arrived.getAsBoolean() && unchanged > 50) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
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

    public static String show(WhiteLabelActivity activity) {
        String shown = "Toolbar: " + activity.getToolbarTitle().getText() + "\nDrawer: " + drawer(activity) + "\nScreen:";
        for (String text : screen(activity)) shown += (text.startsWith("[") ? " " : "\n  ") + text;
        return shown;
    }
}
