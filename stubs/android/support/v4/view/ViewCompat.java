// Stand-in for the support library's ViewCompat (not served here), on the platform's own calls.
package android.support.v4.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
