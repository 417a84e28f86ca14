// Stand-in for the Facebook SDK's Graph API request (Facebook is a sign-in service: stand-in): it answers from the
// profile a test signed in, else with an empty object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    /** For tests only: the profile the Graph API answers with. */
    public static JSONObject signedInProfile;

    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        final JSONObject profile = signedInProfile != null ? signedInProfile : new JSONObject();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(profile)));
    }
}
