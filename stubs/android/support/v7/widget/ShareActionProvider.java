// Stand-in for appcompat's ShareActionProvider (not served here): the platform's share action provider.
package android.support.v7.widget;

import android.content.Context;

public class ShareActionProvider extends android.widget.ShareActionProvider {
    public interface OnShareTargetSelectedListener {
        boolean onShareTargetSelected(ShareActionProvider source, android.content.Intent intent);
    }

    public ShareActionProvider(Context context) {
        super(context);
    }

    public void setOnShareTargetSelectedListener(final OnShareTargetSelectedListener listener) {
        super.setOnShareTargetSelectedListener(listener == null ? null : (source, intent) -> listener.onShareTargetSelected(this, intent));
    }
}
