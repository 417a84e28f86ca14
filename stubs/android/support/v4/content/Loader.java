// Stand-in for the support library's Loader (not served here): loads data and hands each result to its registered listener.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private final Context mContext;
    private OnLoadCompleteListener<D> mListener;

    public Loader(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        mListener = listener;
    }

    public void deliverResult(D data) {
        if (mListener != null) mListener.onLoadComplete(this, data);
    }

    public final void startLoading() {
        onStartLoading();
    }

    public void forceLoad() {
        onForceLoad();
    }

    protected void onStartLoading() {
    }

    protected void onForceLoad() {
    }
}
