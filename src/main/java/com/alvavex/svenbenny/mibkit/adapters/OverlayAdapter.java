/*
 * Serves one VerticalFragment per overlay link of an issue to a view pager, with the order
 * optionally reversed. Each fragment is built without favorite callbacks or bookmarks.
 * Instantiated fragments are kept by position for getFragment, and restoreState rebuilds them from
 * the saved Bundle. getItemPosition returns POSITION_NONE for every page, so each data-set change
 * makes the pager rebuild all overlays through getItem.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

/**
 * A {@link FragmentStatePagerAdapter} for the Overlays, this manages {@link VerticalFragment}
 *
 */
public class OverlayAdapter extends FragmentStatePagerAdapter {

    private FragmentManager mFragmentManager;
    private MIBIssue mMibIssue;
    /**
     * Maps pager position to the fragment last instantiated there; destroyItem and restoreState
     * keep it in step with the pager.
     */
    private SparseArray<VerticalFragment> mPageReferenceMap;
    private static String LOG_TAG = "OverlayAdapter";
    private boolean mReadMibBackwards;

    public OverlayAdapter(FragmentManager fm,
                          MIBIssue mibIssue,
                          boolean readMibBackwards) {
        super(fm);
        mFragmentManager = fm;
        mMibIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;
        mPageReferenceMap = new SparseArray<VerticalFragment>();
    }

    @Override
    public Fragment getItem(int position) {
        // Here we convert the position to the correct Vertical
        LogUtils.d(LOG_TAG, "getItem: " + position);
        String verticalId;
        // when reading backwards, count the position from the end of the overlay list
        int verticalPosition = mMibIssue.getOverlay().size() - 1 - position;
        // Example: with 3 overlays, position 0 reads overlay 2 when reversed and overlay 0
        // otherwise.
        if (mReadMibBackwards) {
            verticalId = mMibIssue.getOverlay().get(verticalPosition).getLink();
        } else {
            verticalId = mMibIssue.getOverlay().get(position).getLink();
        }
        // The overlay link names its file under the verticals folder of the issue path.
        String verticalFilePath = mMibIssue.getMIBPath() + "/verticals/" + verticalId;
        IssueSize issueSize = new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth());
        // Unlike the issue viewer, favorite callbacks are null, the hot zone margin is 0 and
        // bookmarks are off, an extra true argument precedes the issue, and the name is looked up
        // from the link.
        return VerticalFragment.newInstance(position,
            verticalFilePath,
            null, // no favorites in overlays
            mMibIssue.getIssueGUID(),
            mMibIssue.getMIBPath(),
            0,
            mMibIssue.getVerticalNameFromLink(verticalId),
            issueSize,
            mMibIssue.isVerticalsCompact(),
            mMibIssue.isDeckViewSlideIndicatorsDisabled(),
            false,
            mMibIssue.getVersion(),
            mMibIssue.getOrientation(),
            true,
            mMibIssue);
    }

    @Override
    public int getCount() {
        // A null or empty overlay list gives no pages, so getItem is not called on it.
        if (mMibIssue != null && mMibIssue.getOverlay() != null && mMibIssue.getOverlay().size() > 0) {
            return mMibIssue.getOverlay().size();
        }
        return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry stops getFragment from returning a page the pager has destroyed.
        mPageReferenceMap.remove(position);
        LogUtils.d(LOG_TAG, "destroyItem "+position);

    }

    public VerticalFragment getFragment(int position) {
        // With no entry at this position, the fragment at the last position is returned instead,
        // which may itself be null.
        if (mPageReferenceMap.get(position) == null) {
            // there is no fragment for the current viewpager item
            return mPageReferenceMap.get(getCount() - 1);
        }
        return mPageReferenceMap.get(position);
    }

    public void setMIBIssue(MIBIssue mibIssue) {
        mMibIssue = mibIssue;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds because getItem only ever creates VerticalFragments.
        VerticalFragment fragment = (VerticalFragment) super.instantiateItem(container, position);
        if (fragment != null) {
            fragment.getView();
        }
        LogUtils.d(LOG_TAG, "instantiateItem "+position);
        // Stored on every instantiation, so getFragment finds fragments the manager reused as well
        // as new ones.
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            mPageReferenceMap.clear();
            for (String key : bundle.keySet()) {
                // Same "f" plus position key scheme that FragmentStatePagerAdapter uses; "f0" is
                // position 0.
                if (key.startsWith("f")) {
                    int position = Integer.parseInt(key.substring(1));
                    VerticalFragment fragment = (VerticalFragment) mFragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        mPageReferenceMap.put(position, fragment);
                    }
                }
            }
        }
    }

    /**
     * Every page reports POSITION_NONE, so notifyDataSetChanged destroys all pages and calls
     * getItem again, which reads the issue set by setMIBIssue.
     */
    @Override
    public int getItemPosition(Object object) {
        // this makes sure that all overlays are getting reloaded
        return POSITION_NONE;
    }
}
