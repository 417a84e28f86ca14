// Stand-in for the support library's Fragment (not served here): each one lives in a platform android.app.Fragment host.
package android.support.v4.app;

import android.app.Activity;
import android.view.MenuInflater;
import android.view.MenuItem;

import android.content.res.Configuration;
import android.content.Intent;
import android.view.Menu;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final String HOST_CLASS = "support:class";
    static final String HOST_ARGS = "support:args";
    Host mHost;
    private Bundle mArguments;
    private FragmentManager mChildFragments;

    public Fragment() {
        mHost = new Host();
        mHost.mFragment = this;
    }

    /** The platform fragment that carries a support fragment through the platform's FragmentManager. */
    public static class Host extends android.app.Fragment {
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return mFragment.onOptionsItemSelected(item);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            mFragment.onCreateOptionsMenu(menu, inflater);
        }

        Fragment mFragment;

        Host prepare() {
            if (getArguments() == null && !isAdded()) {
                Bundle b = new Bundle();
                b.putString(HOST_CLASS, mFragment.getClass().getName());
                b.putBundle(HOST_ARGS, mFragment.mArguments);
                setArguments(b);
            }
            return this;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (mFragment == null) {
                try {
                    mFragment = (Fragment) Class.forName(getArguments().getString(HOST_CLASS)).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                mFragment.mHost = this;
                mFragment.mArguments = getArguments().getBundle(HOST_ARGS);
            }
            mFragment.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFragment.onCreate(savedInstanceState);
        }

        @Override
        public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
            return mFragment.hostInflater(super.onGetLayoutInflater(savedInstanceState), savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mFragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            mFragment.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mFragment.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            mFragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            mFragment.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            mFragment.onSaveInstanceState(outState);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            mFragment.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mFragment.onConfigurationChanged(newConfig);
        }

        @Override
        public void onPause() {
            super.onPause();
            mFragment.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            mFragment.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mFragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mFragment.onDetach();
        }
    }

    LayoutInflater hostInflater(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) mHost.getActivity();
    }

    public Context getContext() {
        return mHost.getContext();
    }

    public final Resources getResources() {
        return mHost.getResources();
    }

    public View getView() {
        return mHost.getView();
    }

    public final FragmentManager getFragmentManager() {
        return mHost.getFragmentManager() == null ? null : new FragmentManager(mHost.getFragmentManager());
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragments == null || mChildFragments.mManager != mHost.getChildFragmentManager()) {
            mChildFragments = new FragmentManager(mHost.getChildFragmentManager());
        }
        return mChildFragments;
    }

    public final Fragment getParentFragment() {
        return FragmentManager.unwrap(mHost.getParentFragment());
    }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        return mHost.getLayoutInflater();
    }

    public final boolean isAdded() {
        return mHost.isAdded();
    }

    public final boolean isVisible() {
        return mHost.isVisible();
    }

    public final boolean isDetached() {
        return mHost.isDetached();
    }

    public final boolean isRemoving() {
        return mHost.isRemoving();
    }

    public void setRetainInstance(boolean retain) {
        mHost.setRetainInstance(retain);
    }

    public void setMenuVisibility(boolean menuVisible) {
        mHost.setMenuVisibility(menuVisible);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mHost.setUserVisibleHint(isVisibleToUser);
    }

    public void onAttach(Context context) {
        if (context instanceof Activity) onAttach((Activity) context);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    private LoaderManager mLoaderManager;

    public void setHasOptionsMenu(boolean hasMenu) {
        mHost.setHasOptionsMenu(hasMenu);
    }

    public boolean getRetainInstance() {
        return mHost.getRetainInstance();
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void startActivity(Intent intent) {
        mHost.startActivity(intent);
    }

    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) mLoaderManager = new LoaderManager();
        return mLoaderManager;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public final String getString(int resId, Object... formatArgs) {
        return mHost.getString(resId, formatArgs);
    }
}
