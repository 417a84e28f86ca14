package com.alvavex.svenbenny.billingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.alvavex.backendstub.BackendStub;
import com.alvavex.svenbenny.googlebilling.GoogleBillingService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {

    private final BillingManager manager = BillingManager.INSTANCE;
    private final List<Object[]> heard = Collections.synchronizedList(new ArrayList<Object[]>());
    private Application app;
    private Activity activity;
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStub(0, new File("stubs/backend-data"));
        BillingClient.clearPurchases(); // both stores start unpaid
        PurchasingService.clearPurchases();
        app.getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.BASE_URL, backend.baseUrl() + "v1/")
                .putString(FulfillmentService.GOOGLE_AUTH_URL, backend.baseUrl() + "google/")
                .putString(FulfillmentService.GOOGLE_API_URL, backend.baseUrl() + "google/")
                .commit();
        Robolectric.buildService(FulfillmentService.class).create();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        backend.stop();
    }

    private BillingClient startGoogle() {
        GoogleBillingService service = Robolectric.buildService(GoogleBillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GoogleBillingService.class), service.onBind(null));
        manager.init(BillingManager.GOOGLE, activity);
        idle();
        assertTrue(manager.isInitialized());
        return service.getBillingClient();
    }

    private BillingManager.PurchaseListener hear() {
        return new BillingManager.PurchaseListener() {
            public void onPurchaseResponse(int responseCode, BillingProduct product) {
                heard.add(new Object[]{responseCode, product});
            }
        };
    }

    private Object[] purchase(String sku) {
        manager.purchase(activity, new BillingProduct(sku), hear());
        awaitHeard(1);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private void awaitHeard(int count) {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> ownedInapp() {
        return app.getSharedPreferences("owned_items", Context.MODE_PRIVATE)
                .getStringSet("owned_skus_inapp", Collections.<String>emptySet());
    }

    @Test
    public void googlePurchaseEndsUnpaidAndTheAppHearsIt() {
        startGoogle();
        Object[] result = purchase("issue.103");

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_USER_CANCELED, result[0]);
        assertNull(result[1]);
        assertFalse(manager.isProductOwned(new BillingProduct("issue.103")));
        assertTrue(backend.posted("purchases").isEmpty());
    }

    @Test
    public void googlePurchaseMarkedPaidIsVerifiedWithBackendAndReportedPurchased() throws Exception {
        backend.markPaid("issue.101");
        BillingClient.markPurchased("issue.101");
        startGoogle();
        Object[] result = purchase("issue.101");

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_OK, result[0]);
        assertEquals("issue.101", ((BillingProduct) result[1]).getSku());
        assertTrue(ownedInapp().contains("issue.101"));
        JSONObject posted = new JSONObject(backend.posted("purchases").get(0));
        assertEquals("issue", posted.getString("purchase_type"));
        assertEquals("issue.101", new JSONObject(posted.getString("google_receipt")).getString("productId"));
    }

    @Test
    public void googlePurchasePaidInStoreButRefusedByBackendIsNotOwned() {
        BillingClient.markPurchased("issue.102");
        startGoogle();
        Object[] result = purchase("issue.102");

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_VERIFICATION_WITH_BACKEND_FAIL, result[0]);
        assertFalse(ownedInapp().contains("issue.102"));
    }

    @Test
    public void secondPurchaseWhileOneRunsIsAnsweredInProgress() {
        startGoogle();
        BillingProduct product = new BillingProduct("issue.103");
        manager.purchase(activity, product, hear());
        manager.purchase(activity, product, hear());
        awaitHeard(2);

        assertEquals(BillingManager.RESPONSE_PURCHASE_IN_PROGRESS, heard.get(0)[0]);
        assertEquals(IBillingHandlerListener.RESPONSE_CODE_USER_CANCELED, heard.get(1)[0]);
    }

    @Test
    public void amazonPurchaseEndsUnpaidAndTheAppHearsIt() {
        manager.init(BillingManager.AMAZON, activity);
        Object[] result = purchase("issue.103");

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_FAIL, result[0]);
        assertEquals("issue.103", ((BillingProduct) result[1]).getSku());
        assertTrue(backend.posted("markets/amazon/purchase/issue/issue.103").isEmpty());
    }

    @Test
    public void amazonPurchaseMarkedPaidIsVerifiedWithBackendAndReportedPurchased() throws Exception {
        PurchasingService.markPurchased("issue.101");
        backend.markPaid("issue.101");
        manager.init(BillingManager.AMAZON, activity);
        Object[] result = purchase("issue.101");

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_OK, result[0]);
        assertEquals("issue.101", ((BillingProduct) result[1]).getSku());
        String receipt = new JSONObject(backend.posted("markets/amazon/purchase/issue/issue.101").get(0)).getString("receipt");
        JSONObject decoded = new JSONObject(new String(Base64.decode(receipt, Base64.DEFAULT)));
        assertEquals("issue.101", decoded.getString("sku"));
        assertEquals("ENTITLED", decoded.getString("itemType"));
    }

    @Test
    public void restoringPurchasesWithNonePaidRestoresNothing() {
        startGoogle();
        final List<Object[]> updates = Collections.synchronizedList(new ArrayList<Object[]>());
        manager.updatePurchases(new BillingManager.UpdateListener() {
            public void onUpdateResponse(int responseCode, boolean changed) {
                updates.add(new Object[]{responseCode, changed});
            }
        });
        for (int i = 0; i < 500 && updates.isEmpty(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        assertEquals(IBillingHandlerListener.RESPONSE_CODE_OK, updates.get(0)[0]);
        assertEquals(false, updates.get(0)[1]);
        assertTrue(ownedInapp().isEmpty());
        assertTrue(backend.posted("purchases").isEmpty());
    }
}
