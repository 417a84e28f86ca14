package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.alvavex.svenbenny.mibkit.ShadowSaxXml;
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Downloads from the Library, run from the start with the host's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowSaxXml.class})
public class DownloadsTest {
    @Rule public final AppHost host = new AppHost();

    private WhiteLabelActivity launchEntitled() throws Exception {
        return launchEntitled(101);
    }

    private WhiteLabelActivity launchEntitled(long issue) throws Exception {
        host.edit("library.json", s -> s.replace("\"entitlements\": []", "\"entitlements\": [" + issue + "]"));
        return host.launch(AppHost::libraryShown);
    }

    private File issueFolder() {
        return new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101");
    }

    private static int state() {
        return IssueManager.getInstance().getProductList().getProductItem(101, ProductInfo.TYPE_ISSUE).getState();
    }

    @Test
    @Config(instrumentedPackages = "issue15.download")
    public void downloadsAnEntitledMibIssueAndReadsIt() throws Exception {
        WhiteLabelActivity activity = launchEntitled();
        AppHost.download(activity);
        assertEquals(1, host.stub.posted("issues/101/mibs/1001/download_complete").size());

        visible(activity, R.id.read_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(issueFolder().getPath(), reader(activity).getMibIssue().getMIBPath());

        AppHost.tapDrawerItem(activity, "Issues"); // the Library over the reader, then the reader again
        AppHost.idleUntil(() -> visible(activity, R.id.read_button) != null, () -> show(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.issues_title)));
        AppHost.tapDrawerItem(activity, "Now Reading");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.issues_title)));
        assertEquals(issueFolder().getPath(), reader(activity).getMibIssue().getMIBPath());
    }

    @Test
    @Config(instrumentedPackages = "issue24.pdf")
    public void downloadsAnEntitledPdfIssueAndReadsItsPage() throws Exception {
        WhiteLabelActivity activity = launchEntitled(102);
        AppHost.download(activity);
        File issue = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/102");
        assertEquals(Arrays.asList("0", "data", "thumbnails"), Arrays.stream(issue.list()).sorted().collect(Collectors.toList()));

        visible(activity, R.id.read_button).performClick();
        AppHost.idleUntil(() -> visible(activity, R.id.pdf_view_pager) != null, () -> show(activity));
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.pdf_content));
        assertEquals(1, ((ViewPager) reader.getView().findViewById(R.id.pdf_view_pager)).getAdapter().getCount());
    }

    private static ContentFragment reader(WhiteLabelActivity activity) {
        return (ContentFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.nowreading_title));
    }

    @Test
    @Config(instrumentedPackages = "issue15.cancel")
    public void aDownloadCancelledHalfWayEndsReadyToDownloadWithNothingLeft() throws Exception {
        WhiteLabelActivity activity = launchEntitled();
        AppHost.DeviceDownloadManager.stalled = true;
        AppHost.tapDownload(activity, AlertDialog.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> visible(activity, R.id.download_cancel_button) != null, () -> show(activity));

        visible(activity, R.id.download_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.started(CancelAlertActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> visible(activity, R.id.download_button) != null, () -> show(activity));

        assertEquals(ProductInfo.Companion.getSTATE_READY_TO_DOWNLOAD(), state());
        assertEquals(0, AppHost.DeviceDownloadManager.count());
        assertArrayEquals(new String[] {"my_issues"}, host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list());
    }

    @Test
    @Config(instrumentedPackages = "issue15.archive")
    public void theArchiveDeletesADownloadedIssue() throws Exception {
        WhiteLabelActivity activity = launchEntitled();
        AppHost.download(activity);
        visible(activity, R.id.featured_content_archive_button).performClick();
        AppHost.idleUntil(() -> visible(activity, R.id.archive_list) != null, () -> show(activity));
        AbsListView archive = (AbsListView) visible(activity, R.id.archive_list);
        assertEquals(1, archive.getCount());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.delete); // nothing selected: nothing asked, nothing deleted
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        archive.performItemClick(archive.getChildAt(0), 0, archive.getItemIdAtPosition(0));
        shadowOf(activity).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> visible(activity, R.id.download_button) != null, () -> show(activity));
        assertFalse(issueFolder().exists());
        assertEquals(ProductInfo.Companion.getSTATE_READY_TO_DOWNLOAD(), state());
    }

    @Test
    @Config(instrumentedPackages = "issue15.missing")
    public void aDownloadTheBackendAnswers404EndsFailedWithNoFolderLeft() throws Exception {
        host.edit("issues/101.json", s -> s.replace("files/mib-issue.mib", "files/missing.mib"));
        WhiteLabelActivity activity = launchEntitled();
        AppHost.tapDownload(activity, AlertDialog.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> state() == ProductInfo.Companion.getSTATE_DOWNLOAD_FAILED(), () -> show(activity));

        assertEquals(ProductInfo.Companion.getSTATE_DOWNLOAD_FAILED(), state());
        assertFalse(issueFolder().exists());
        List<Notification> notified = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(host.app.getString(R.string.store_download_failed), notified.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
