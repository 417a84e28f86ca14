// Stand-in for the support library's DialogFragment (not served here): shows the fragment's view in a platform Dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;
    private int mStyle;
    private int mTheme;
    private Dialog mDialog;
    private boolean mDismissed;
    private boolean mCancelable = true;

    public void setStyle(int style, int theme) {
        mStyle = style;
        if (theme != 0) mTheme = theme;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), mTheme);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        dismissInternal(false);
    }

    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) mDialog.dismiss();
        if (getFragmentManager() == null) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction().remove(this);
        if (allowStateLoss) ft.commitAllowingStateLoss(); else ft.commit();
    }

    @Override
    LayoutInflater hostInflater(LayoutInflater inflater, Bundle savedInstanceState) {
        mDialog = onCreateDialog(savedInstanceState);
        if (mStyle == STYLE_NO_TITLE) mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(mCancelable);
        mDialog.setOnDismissListener(d -> dismissInternal(true));
        return (LayoutInflater) mDialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        View view = getView();
        if (view != null) mDialog.setContentView(view);
    }

    @Override
    public void onStart() {
        if (mDialog != null) mDialog.show();
    }

    @Override
    public void onStop() {
        if (mDialog != null) mDialog.hide();
    }

    @Override
    public void onDestroyView() {
        if (mDialog != null) {
            mDismissed = true;
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
    }

    public boolean isCancelable() {
        return mCancelable;
    }
}
