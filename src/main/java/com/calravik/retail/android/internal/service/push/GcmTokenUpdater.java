/*
 * Refreshes the device push token and moves its topic subscription to a new region. refreshToken
 * first checks that Play Services are usable and reads the sender id from google-services.json in
 * the app assets. It then unsubscribes the stored token from the stored region's topic, requests a
 * new token for the sender id, subscribes that token to the new region's topic and saves it. Any
 * failure is logged and stops the refresh, leaving the saved token unchanged.
 */
package com.calravik.retail.android.internal.service.push;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.Optional;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmTokenUpdater implements TokenRefreshListener {

    private final Context context;
    /**
     * Supplies the old token and old region and receives the new token; this class never writes a
     * region.
     */
    private Settings2 storage;

    public GcmTokenUpdater(Context context, Settings2 storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Does nothing unless both the old token and the old region are present. Topic names take the
     * form /topics/<region>_android, so region "eu" gives /topics/eu_android.
     */
    private void unsubscribeTopic(final Optional<String> oldToken, final Optional<String> oldRegion) throws IOException {
        final GcmPubSub pubSub = GcmPubSub.getInstance(context);
        if (!oldToken.isEmpty() && !oldRegion.isEmpty())
            pubSub.unsubscribe(oldToken.get(), "/topics/" + oldRegion.get() + "_android");
    }

    /**
     * Passes no extra subscription options; the topic name is built the same way as in
     * unsubscribeTopic.
     */
    private void subscribeTopic(final String token, final String topic) throws IOException {
        final GcmPubSub pubSub = GcmPubSub.getInstance(context);
        pubSub.subscribe(token, "/topics/" + topic + "_android", null);
    }

    /**
     * Any code other than SUCCESS counts as unavailable, including cases the user could fix with
     * an update, and each one is logged.
     */
    private boolean isPlayServicesAvailable() {
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            Logger2.log(context, "Plot/Gcm", "Unable to find Google Play Services, make sure you are using the latest version. Quicksync is now disabled.");
            return false;
        }
        return true;
    }

    /**
     * Returns the contents of the google-services.json file in raw byte form.
     */
    private static byte[] readConfigFile(final AssetManager assetManager) throws IOException {
        // Reads in 512-byte chunks until read returns -1, so the whole file is held in memory
        // whatever its size.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final String filename = "google-services.json";

        final InputStream inputStream = assetManager.open(filename);

        try {
            byte[] bytes = new byte[512];
            int readBytes = -1;
            while ((readBytes = inputStream.read(bytes)) >= 0) {
                baos.write(bytes, 0, readBytes);
            }
        } finally {
            // A failed close is ignored so it cannot replace an exception from the read loop or
            // lose bytes already read.
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        return baos.toByteArray();
    }

    /**
     * Finds the GCM sender ID by parsing the google-services.json file in the assets directory.
     *
     * @return The GCM sender id, or null if it was not found.
     */
    private String getSenderId() {
        // Every failure is logged and returns null. FileNotFoundException is caught before
        // IOException because it is a subclass, which gives a missing file its own message.
        final AssetManager assetManager = context.getAssets();

        try {
            byte[] contentBytes = readConfigFile(assetManager);
            final String contents = new String(contentBytes, "UTF-8");
            final JSONObject jsonObject = new JSONObject(contents);
            // Reads project_number from inside project_info; a missing object or key throws
            // JSONException, which is caught below.
            return jsonObject.getJSONObject("project_info").getString("project_number");
        } catch (FileNotFoundException e) {
            Logger2.log(context, "Plot/Gcm", "No config file found for GCM. QuickSync disabled");
            return null;
        } catch (JSONException e) {
            Logger2.log(context, "Plot/Gcm", "Invalid JSON format in google services config file.", e);
            return null;
        } catch (IOException e) {
            Logger2.log(context, "Plot/Gcm", "Failed to read google services config file.", e);
            return null;
        } catch (Exception e) {
            Logger2.log(context, "Plot/Gcm", "Unhandled exception in getting sender id for quicksync.", e);
            return null;
        }
    }

    @Override
    public final void refreshToken(final String newRegion) {
        // Returns quietly because isPlayServicesAvailable has already logged the reason.
        if (!isPlayServicesAvailable()) return;
        // The old region and token are read before any network step, so the unsubscribe uses the
        // values stored when the refresh began.
        final Optional<String> oldRegion = storage.observePublicKey();
        final Optional<String> oldToken = storage.observeGcmToken();

        try {
            final String senderId = getSenderId();

            // Without a sender id no token can be requested, so the old subscription is left in
            // place as well.
            if (senderId == null) return;

            // Unsubscribing comes before the new token request; if it throws, the refresh stops
            // and the old token stays saved.
            unsubscribeTopic(oldToken, oldRegion);

            final InstanceID instanceID = InstanceID.getInstance(context);
            // getToken is a blocking network call, so refreshToken must not run on the main
            // thread.
            final String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            subscribeTopic(token, newRegion);

            // Saved only after the subscribe succeeds, so after a failed subscribe the old token
            // remains the one unsubscribed next time.
            storage.setGcmToken(token);
        } catch (Exception e) {
            Logger2.log(context, "Plot/Gcm", "Failed to complete gcm token refresh.", e);
        }
    }
}
