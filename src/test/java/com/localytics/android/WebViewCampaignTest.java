package com.localytics.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewCampaignTest {
    @Test
    public void tagsTheConversionEventWithSchemaAndExtraAttributesAndUploadsIt() {
        Campaign.Builder<?> builder = new Campaign.Builder<>();
        builder.schemaVersion = 3;
        WebViewCampaign campaign = new WebViewCampaign(builder) {
            protected Map<String, String> getExtraCampaignEventAttributes(String action) {
                Map<String, String> extra = new HashMap<>();
                extra.put("Action", action);
                return extra;
            }

            protected String getConversionEventName() {
                return "Localytics In-App Displayed";
            }
        };
        LocalyticsDelegate delegate = new LocalyticsDelegate();
        campaign.tagCampaignEvent(delegate, "X");

        Map<String, String> expected = new HashMap<>();
        expected.put("Schema Version - Client", "5");
        expected.put("Schema Version - Server", "3");
        expected.put("Action", "X");
        assertEquals(expected, delegate.uploaded.get("Localytics In-App Displayed"));
    }
}
