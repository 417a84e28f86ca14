// Stands in for Firebase Dynamic Links: the pending link is the intent's own data URI, if any.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Task.forResult(intent != null && intent.getData() != null ? new PendingDynamicLinkData(intent.getData()) : null);
    }
}
