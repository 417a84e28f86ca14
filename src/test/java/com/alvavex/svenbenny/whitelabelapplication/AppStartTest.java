package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

/** The start (README: the start command): the launcher activity, hosted by Robolectric, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
// Each case in a sandbox of its own (keyed by instrumentedPackages, names of no classes): the app's statics start as in a new process.
@Config(shadows = AppStartTest.PlatformFilter.class)
public class AppStartTest {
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

    private BackendStub stub;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        stub = new BackendStub(0, new File("stubs/backend-data"));
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, stub.baseUrl() + "v1/").commit();
    }

    @After
    public void stopBackend() {
        stub.stop();
    }

    private void bindable(Class<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(new Intent(app, service)));
    }

    /** The host's part: the app's services bindable, the launcher intent started, the main looper run until arrived. */
    private WhiteLabelActivity launch(Predicate<WhiteLabelActivity> arrived) throws Exception {
        bindable(FulfillmentService.class);
        bindable(MIBDownloadService.class);
        bindable(FavoritesService.class);
        bindable(GoogleBillingService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WhiteLabelActivity activity = (WhiteLabelActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        long end = System.currentTimeMillis() + 20000;
        String last = "";
        for (int unchanged = 0; !(arrived.test(activity) && unchanged > 50) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            unchanged = last.equals(last = show(activity)) ? unchanged + 1 : 0;
        }
        return activity;
    }

    private static boolean libraryShown(WhiteLabelActivity activity) {
        FulfillmentService.FulfillmentBinder binder = activity.getMFulfillmentBinder();
        List<String> shown = screen(activity);
        int titles = 0;
        for (ProductInfo product : IssueManager.getInstance().getProductList()) titles += shown.contains(product.getTitle()) ? 1 : 0;
        return binder != null && binder.getService().isAppConfigReceived() && titles > 0
                && titles == IssueManager.getInstance().getProductList().getData().size();
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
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

    private static List<String> screen(WhiteLabelActivity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.findViewById(R.id.content), out);
        return out;
    }

    private static List<String> drawer(WhiteLabelActivity activity) {
        List<String> out = new ArrayList<>();
        ListView list = activity.getMDrawerList();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add(((kotlin.Triple<?, ?, ?>) list.getAdapter().getItem(i)).getSecond().toString());
        }
        return out;
    }

    private static String show(WhiteLabelActivity activity) {
        String shown = "Toolbar: " + activity.getToolbarTitle().getText() + "\nDrawer: " + drawer(activity) + "\nScreen:";
        for (String text : screen(activity)) shown += (text.startsWith("[") ? " " : "\n  ") + text;
        return shown;
    }

    @Test
    @Config(instrumentedPackages = "appstart.online")
    public void opensOnTheLibraryWithTheBackendsIssues() throws Exception {
        WhiteLabelActivity activity = launch(AppStartTest::libraryShown);
        String shown = show(activity);
        System.out.println(app.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName() + "\n" + shown);
        assertEquals("Toolbar: Issues\nDrawer: [Now Reading, Issues, Favorites, About]\nScreen:\n"
                + "  All issues\n  My issues\n  Downloaded\n"
                + "  Monthly\n  Every issue for a month [purchase_button]\n"
                + "  Sample grid issue\n  A one-page grid [purchase_button]\n"
                + "  Sample PDF issue\n  A one-page PDF [purchase_button]\n"
                + "  Sample MIB issue\n  A one-vertical MIB issue [purchase_button]",
                shown.replace(" [favorite_button]", "")); // the star: shown or not by whichever of its two binders runs last
    }

    @Test
    @Config(instrumentedPackages = "appstart.offline")
    public void withTheBackendDownOpensTheEmptyLibraryAndSaysTheServerIsUnreachable() throws Exception {
        stub.stop();
        WhiteLabelActivity activity = launch(a -> ShadowToast.getLatestToast() != null && screen(a).size() > 0);
        assertEquals(app.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        assertEquals("Toolbar: Issues\nDrawer: [Now Reading, Issues, Favorites, About]\nScreen:\n"
                + "  All issues\n  My issues\n  Downloaded", show(activity));
    }
}
