package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.screen;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static org.junit.Assert.assertEquals;

import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start (README: the start command): the launcher activity, hosted by Robolectric, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
// Each case in a sandbox of its own (keyed by instrumentedPackages, names of no classes): the app's statics start as in a new process.
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class AppStartTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    @Config(instrumentedPackages = "appstart.online")
    public void opensOnTheLibraryWithTheBackendsIssues() throws Exception {
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        String shown = show(activity);
        System.out.println(host.app.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName() + "\n" + shown);
        assertEquals("Toolbar: Issues\nDrawer: [Now Reading, Issues, Favorites, Help, About]\nScreen:\n"
                + "  All issues\n  My issues\n  Downloaded\n  Sample\n"
                + "  Monthly\n  Every issue for a month [purchase_button \"$4.99\"]\n"
                + "  Sample grid issue\n  A one-page grid [purchase_button \"$0.99\"]\n"
                + "  Sample PDF issue\n  A one-page PDF [purchase_button \"$2.99\"]\n"
                + "  Sample MIB issue\n  A one-vertical MIB issue [purchase_button \"$1.99\"]",
                shown.replace(" [favorite_button]", "")); // the star: shown or not by whichever of its two binders runs last
    }

    @Test
    @Config(instrumentedPackages = "appstart.offline")
    public void withTheBackendDownOpensTheEmptyLibraryAndSaysTheServerIsUnreachable() throws Exception {
        host.stub.stop();
        WhiteLabelActivity activity = host.launch(a -> ShadowToast.getLatestToast() != null && screen(a).size() > 0);
        assertEquals(host.app.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        assertEquals("Toolbar: Issues\nDrawer: [Now Reading, Issues, Favorites, Help, About]\nScreen:\n"
                + "  All issues\n  My issues\n  Downloaded", show(activity));
    }
}
