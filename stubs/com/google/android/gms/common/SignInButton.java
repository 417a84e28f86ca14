// Stand-in for Play services' Google sign-in button (Play services are not served here): a frame holding its label.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new TextView(context));
    }
}
