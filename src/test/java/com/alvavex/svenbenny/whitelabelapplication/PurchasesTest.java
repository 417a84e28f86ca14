package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.AppHost.show;
import static com.alvavex.svenbenny.whitelabelapplication.AppHost.texts;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.alvavex.svenbenny.mibkit.ShadowPdfRenderer;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Buying from the Library (Google Play, and Amazon as a brand sets it) and restoring at the start, against the store and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PlatformFilter.class, AppHost.DeviceDownloadManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PurchasesTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    @Config(instrumentedPackages = "issue16.buyIssue")
    public void issuePaidInBothEndsDownloadableAndListedUnderMyIssues() throws Exception {
        host.stub.markPaid("issue.101");
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        assertEquals(Collections.emptyList(), AppHost.myIssues(activity));
        BillingClient.markPurchased("issue.101");

        tap(activity, "Sample MIB issue", R.id.purchase_button);
        AppHost.idleUntil(() -> item(activity, "Sample MIB issue").contains("[download_button \"Download\"]"), () -> show(activity));
        assertEquals("Sample MIB issue, A one-vertical MIB issue, [download_button \"Download\"]", item(activity, "Sample MIB issue"));
        assertEquals(Arrays.asList("Sample MIB issue"), AppHost.myIssues(activity));
        assertEquals(Collections.singleton("issue.101"), owned("owned_skus_inapp"));
    }

    @Test
    @Config(instrumentedPackages = "issue16.buySubscription")
    public void subscriptionPaidInBothKeepsTheEntitlementsAndIsOwned() throws Exception {
        host.edit("library.json", library -> library.replace("\"entitlements\": []", "\"entitlements\": [102]"));
        host.stub.markPaid("sub.monthly");
        WhiteLabelActivity activity = host.launch(AppHost::libraryShown);
        assertEquals(Arrays.asList("Sample PDF issue"), AppHost.myIssues(activity));
        BillingClient.markPurchased("sub.monthly");

        tap(activity, "Monthly", R.id.purchase_button);
        AppHost.idleUntil(() -> AppHost.myIssues(activity).size() == 3, () -> show(activity));
        assertEquals(Arrays.asList("Sample grid issue", "Sample PDF issue", "Sample MIB issue"), AppHost.myIssues(activity));
        assertEquals(Collections.singleton("sub.monthly"), owned("owned_skus_subs"));
        assertEquals(Collections.emptyList(), host.stub.posted("purchases/delete"));
    }

    @Test
    @Config(instrumentedPackages = "issue16.amazon", shadows = AppHost.Brand.class)
    public void amazonRestoresAtTheStartShowsPricesAndPostsTheSubscriptionToItsPath() throws Exception {
        AppHost.Brand.bools.put("store_amazon", true); // the Amazon flavour, as a brand sets it
        AppHost.Brand.bools.put("store_google", false);
        PurchasingService.markPurchased("issue.103"); // paid before the start
        host.stub.markPaid("issue.103");
        host.stub.markPaid("sub.monthly");
        WhiteLabelActivity activity = host.launch(a -> AppHost.libraryShown(a) && !AppHost.myIssues(a).isEmpty());
        assertEquals(1, host.stub.posted("markets/amazon/update_purchases/updates").size());
        assertEquals(Arrays.asList("Sample grid issue"), AppHost.myIssues(activity));
        assertEquals("Monthly, Every issue for a month, [purchase_button \"$4.99\"]", item(activity, "Monthly"));
        assertEquals("Sample MIB issue, A one-vertical MIB issue, [purchase_button \"$1.99\"]", item(activity, "Sample MIB issue"));
        PurchasingService.markPurchased("sub.monthly");

        tap(activity, "Monthly", R.id.purchase_button);
        AppHost.idleUntil(() -> AppHost.myIssues(activity).size() == 3, () -> show(activity));
        assertEquals(1, host.stub.posted("markets/amazon/purchase/subscription/sub.monthly").size());
        assertEquals(Collections.emptyList(), host.stub.posted("markets/amazon/purchase/issue/sub.monthly"));
    }

    @Test
    @Config(instrumentedPackages = "issue16.restore")
    public void startWithAnIssueAndASubscriptionPaidInTheStoreRestoresBoth() throws Exception {
        for (String product : new String[] {"issue.101", "sub.monthly"}) {
            BillingClient.markPurchased(product);
            host.stub.markPaid(product);
        }
        WhiteLabelActivity activity = host.launch(a -> AppHost.libraryShown(a) && AppHost.myIssues(a).size() == 3);
        assertEquals(2, host.stub.posted("purchases").size());
        assertEquals(Collections.singleton("issue.101"), owned("owned_skus_inapp"));
        assertEquals(Collections.singleton("sub.monthly"), owned("owned_skus_subs"));
        assertEquals(Arrays.asList("Sample grid issue", "Sample PDF issue", "Sample MIB issue"), AppHost.myIssues(activity));
    }

    private Set<String> owned(String key) {
        return host.app.getSharedPreferences("owned_items", Context.MODE_PRIVATE).getStringSet(key, Collections.emptySet());
    }

    /** The texts of the Library item titled {@code title}, its favourite star left out (two binders race to show it). */
    private static String item(WhiteLabelActivity activity, String title) {
        List<String> shown = texts(itemView(activity, title));
        shown.remove("[favorite_button]");
        return String.join(", ", shown);
    }

    private static void tap(WhiteLabelActivity activity, String title, int button) {
        itemView(activity, title).findViewById(button).performClick();
    }

    private static View itemView(WhiteLabelActivity activity, String title) {
        View view = AppHost.titled(activity.findViewById(R.id.content), title);
        while (view.findViewById(R.id.purchase_button) == null) view = (View) view.getParent();
        return view;
    }
}
