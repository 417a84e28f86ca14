// Stand-in for appcompat's ShareActionProvider (not served here): the menu item opens the system chooser for the share intent.
package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.View;

public class ShareActionProvider extends ActionProvider {
    public interface OnShareTargetSelectedListener {
        boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
    }

    private final Context mContext;
    private Intent mShareIntent;
    private OnShareTargetSelectedListener mListener;

    public ShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        if (mShareIntent == null) return false;
        if (mListener != null) mListener.onShareTargetSelected(this, mShareIntent);
        mContext.startActivity(Intent.createChooser(mShareIntent, null));
        return true;
    }
}
