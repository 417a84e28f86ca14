// Stands in for GCM topic subscriptions: keeps the topics each token is subscribed to, on the device only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    final Map<String, Set<String>> topics = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (!topic.startsWith("/topics/")) throw new IOException("INVALID_PARAMETERS");
        topics.computeIfAbsent(token, t -> new HashSet<>()).add(topic);
    }

    public synchronized void unsubscribe(String token, String topic) throws IOException {
        if (topics.containsKey(token)) topics.get(token).remove(topic);
    }
}
