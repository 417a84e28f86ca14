/*
 * Base for web-view campaigns. It holds the local creative URI and web-view attributes, and it
 * tags the conversion event when a campaign action occurs. tagCampaignEvent builds the attribute
 * map, adds the subclass's extra attributes, tags the event under the subclass's event name and
 * requests an upload. Subclasses supply the event name and extra attributes through the two
 * abstract methods. Parceling is left entirely to Campaign.
 */
package com.localytics.android;

import android.net.Uri;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Parent class to In-App and Push Modal for shared functionality.
 */
@SuppressWarnings({"JavadocReference", "JavaDoc", "EmptyMethod", "UnusedDeclaration"}) /* package */ abstract class WebViewCampaign extends Campaign {

    protected Uri localCreativeUri;
    protected Map<String, String> webViewAttributes;

    protected WebViewCampaign(final Builder<?> builder) {
        super(builder);
    }

    /**
    * Returns creative file path.
    *
    * @return the value of the property.
    */
    @SuppressWarnings("ConstantConditions")
    public Uri getCreativeFilePath() {
        return localCreativeUri;
    }

    protected Map<String, String> getWebViewAttributes() {
        return webViewAttributes;
    }

    /* package */ void tagCampaignEvent(final LocalyticsDelegate localyticsDelegate,
                                        final String action) {
        try {
            // Any exception while building or tagging is caught and logged with the action, so a
            // failed tag never reaches the caller.
            final Map<String, String> attributes = new HashMap<>();

            // Schema Version
            attributes.put("Schema Version - Client", "5");

            // A server schema version of 0 is treated as unset and left out of the map.
            if (getSchemaVersion() != 0) {
                attributes.put("Schema Version - Server",
                        Long.toString(getSchemaVersion()));
            }

            final Map<String, String> splitAttributes = getExtraCampaignEventAttributes(action);
            // putAll runs after the schema entries, so a subclass attribute with the same key
            // replaces them.
            attributes.putAll(splitAttributes);

            localyticsDelegate.tagEvent(getConversionEventName(), attributes);
            // Upload is requested right after tagging so the event is sent without waiting for a
            // later upload.
            localyticsDelegate.upload();

            if (localyticsDelegate.isLoggingEnabled()) {
                // Entries are listed in HashMap iteration order, so the logged order can vary
                // between runs.
                final StringBuilder attributesAsString = new StringBuilder();
                for (final Map.Entry<String, String> entry : attributes.entrySet()) {
                    attributesAsString.append(" Key = ");
                    attributesAsString.append(entry.getKey());
                    attributesAsString.append(", Value = ");
                    attributesAsString.append(entry.getValue());
                }
                Localytics.Log.v(String.format("Marketing event tagged successfully.\n" +
                        "   Attributes Dictionary = \n%s", attributesAsString.toString()));
            }
        } catch (final Exception e) {
            Localytics.Log.e(String.format("Failed to tag marketing action: %s", action), e);
        }
    }

    protected abstract Map<String, String> getExtraCampaignEventAttributes(final String action);

    protected abstract String getConversionEventName();

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes only what Campaign writes, which matches the Parcel constructor below that reads
        // through Campaign alone.
        super.writeToParcel(dest, flags);
    }

    protected WebViewCampaign(final Parcel in) {
        super(in);
    }
}
