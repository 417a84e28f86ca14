// Stand-in for the Facebook SDK's login button (Facebook login is a sign-in service: stand-in): a tap answers its
// callback through the callback manager, with the user a test signed in, else as cancelled.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.WeakHashMap;

public class LoginButton extends Button {
    private static final int REQUEST_CODE = 64206;
    private static final WeakHashMap<CallbackManager, FacebookCallback<LoginResult>> CALLBACKS = new WeakHashMap<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(final CallbackManager manager, FacebookCallback<LoginResult> callback) {
        CALLBACKS.put(manager, callback);
        setOnClickListener(v -> manager.onActivityResult(REQUEST_CODE, 0, null));
    }

    public static boolean deliver(CallbackManager manager, int requestCode) {
        FacebookCallback<LoginResult> callback = CALLBACKS.get(manager);
        if (requestCode != REQUEST_CODE || callback == null) return false;
        if (LoginManager.getInstance().signedIn == null) callback.onCancel();
        else callback.onSuccess(new LoginResult(LoginManager.getInstance().signedIn));
        return true;
    }
}
