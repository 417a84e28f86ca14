// Stands in for GCM's GoogleCloudMessaging: its constants, and a registration that yields only the id a test hands it.
package com.google.android.gms.gcm;

import android.content.Intent;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private static String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public static void setRegistrationId(String id) {
        registrationId = id;
    }

    public String register(String... senderIds) throws IOException {
        if (registrationId == null) throw new IOException("SERVICE_NOT_AVAILABLE");
        return registrationId;
    }

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
