// Stand-in for the support library's LoaderManager (not served here): creates each loader once, starts it and reports its results.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> mLoaders = new SparseArray<>();

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Loader<D> loader = (Loader<D>) mLoaders.get(id);
        if (loader == null) {
            loader = callback.onCreateLoader(id, args);
            loader.registerListener(id, callback::onLoadFinished);
            mLoaders.put(id, loader);
            loader.startLoading();
        }
        return loader;
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        mLoaders.remove(id);
        return initLoader(id, args, callback);
    }
}
