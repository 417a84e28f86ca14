// Stand-in for Twitter Kit's login button (Twitter Kit is a sign-in service: stand-in): a tap answers its callback
// with the session a test signed in, else with a failure.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (callback == null) return;
            if (session == null) callback.failure(new TwitterException("No Twitter user signed in"));
            else callback.success(new Result<>(session, null));
        });
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
