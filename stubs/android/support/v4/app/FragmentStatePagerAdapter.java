// Stand-in for the support library's FragmentStatePagerAdapter (not served here): one fragment per page, state kept for removed pages.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private android.app.FragmentTransaction mCurTransaction;
    private final ArrayList<android.app.Fragment.SavedState> mSavedState = new ArrayList<>();
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private android.app.FragmentTransaction transaction() {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.mManager.beginTransaction();
        return mCurTransaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments.size() > position && mFragments.get(position) != null) return mFragments.get(position);
        Fragment fragment = getItem(position);
        if (mSavedState.size() > position && mSavedState.get(position) != null) {
            fragment.mHost.setInitialSavedState(mSavedState.get(position));
        }
        while (mFragments.size() <= position) mFragments.add(null);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        transaction().add(container.getId(), fragment.mHost.prepare());
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mSavedState.size() <= position) mSavedState.add(null);
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.mManager.saveFragmentInstanceState(fragment.mHost) : null);
        if (position < mFragments.size()) mFragments.set(position, null);
        transaction().remove(fragment.mHost);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArray("states", mSavedState.toArray(new android.app.Fragment.SavedState[0]));
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null && f.isAdded()) mFragmentManager.mManager.putFragment(state, "f" + i, f.mHost);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) return;
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        for (Parcelable p : bundle.getParcelableArray("states")) mSavedState.add((android.app.Fragment.SavedState) p);
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f")) continue;
            Fragment f = mFragmentManager.getFragment(bundle, key);
            if (f == null) continue;
            int index = Integer.parseInt(key.substring(1));
            while (mFragments.size() <= index) mFragments.add(null);
            f.setMenuVisibility(false);
            mFragments.set(index, f);
        }
    }
}
