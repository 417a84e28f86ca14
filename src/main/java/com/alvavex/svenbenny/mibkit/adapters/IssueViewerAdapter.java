/*
 * Serves one fragment per vertical of an issue to a view pager, optionally in reverse order. When
 * an issue URL is set and a vertical's file is not on disk yet, getItem returns a loading fragment
 * instead and posts a download event through EventBus. destroyItem posts a listener event when
 * such a loading fragment goes away. Instantiated VerticalFragments are remembered by position in
 * mPageReferenceMap for getFragment, and restoreState rebuilds that map from the saved Bundle.
 * getItemPosition marks loading fragments for replacement, so a data-set change makes the pager
 * ask getItem for those pages again.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.fragments.VerticalLoadingFragment;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;

import de.greenrobot.event.EventBus;

/**
 *
 * A {@link FragmentStatePagerAdapter} for the IssueViewer, it manages {@link VerticalFragment}s.
 *
 */
public class IssueViewerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used in restoreState to look up the fragments stored in the saved Bundle.
     */
    private FragmentManager mFragmentManager;
    private MIBIssue mMibIssue;
    private FavoriteCallbacks mFavoriteCallbacks;
    /**
     * Holds only VerticalFragments, so getFragment returns null for a page that still shows a
     * loading fragment.
     */
    private SparseArray<VerticalFragment> mPageReferenceMap;
    private static String LOG_TAG = "IssueViewerAdapter";
    /**
     * When true, pager position p maps to vertical size - 1 - p, both in getItem and in
     * destroyItem.
     */
    private boolean mReadMibBackwards;
    private Context mContext;
    /**
     * A null URL turns off the download check, so getItem then always builds a VerticalFragment.
     */
    private String mIssueUrl;
    private String mUserAgent;

    public IssueViewerAdapter(FragmentManager fm,
                              MIBIssue mibIssue,
                              FavoriteCallbacks favoriteCallbacks,
                              Context context,
                              String issueUrl,
                              String userAgent,
                              boolean readMibBackwards) {
        super(fm);
        mFragmentManager = fm;
        mMibIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;
        mFavoriteCallbacks = favoriteCallbacks;
        mPageReferenceMap = new SparseArray<VerticalFragment>();
        mContext = context;
        mIssueUrl = issueUrl;
        mUserAgent = userAgent;
    }

    /**
     * Creates and returns a new {@link VerticalFragment}
     * @param pos position of the Vertical in the Issue
     * @param element the vertical in the Issue
     * @return VerticalFragment
     */
    private VerticalFragment createVerticalFragment(int pos, VerticalListElement element) {
        // create the vertical fragment
        String verticalFilePath = mMibIssue.getMIBPath() + "/verticals/" + element.getLink();
        IssueSize issueSize = new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth());
        // The fragment gets the pager position and not the swapped list index, while its path and
        // name come from the element that getItem chose.
        return VerticalFragment.newInstance(pos,
            verticalFilePath,
            mFavoriteCallbacks,
            mMibIssue.getIssueGUID(),
            mMibIssue.getMIBPath(),
            mMibIssue.getHotZoneMargin(),
            element.getName(),
            issueSize,
            mMibIssue.isVerticalsCompact(),
            mMibIssue.isDeckViewSlideIndicatorsDisabled(),
            mMibIssue.isBookmarksEnabled(),
            mMibIssue.getVersion(),
            mMibIssue.getOrientation(),
            mMibIssue);
    }

    @Override
    public Fragment getItem(int position) {
        LogUtils.d(LOG_TAG, "getItem: " + position);
        VerticalListElement element;

        if (mReadMibBackwards) {
            // Example: with 5 verticals, position 0 reads element 4 and position 4 reads element
            // 0.
            int indexSwapped = mMibIssue.getVerticalList().size() - 1 - position;
            element = mMibIssue.getVerticalList().get(indexSwapped);
        } else {
            element = mMibIssue.getVerticalList().get(position);
        }

        // The loading path runs only when an issue URL is set and the vertical's file is missing
        // under the MIB path.
        if (mIssueUrl != null && !MIBDownloadService.isVerticalDownloaded(mMibIssue.getMIBPath(), element.getLink())) {
            // show a loading bar
            // get the preview settings
            PreviewProductSharedPreferences preferences = new PreviewProductSharedPreferences(mContext);
            // getCount() - position and getCount() + 3 are computed from the pager position; with
            // 6 verticals and position 2 they are 4 and 9.
            VerticalLoadingFragment fragment = VerticalLoadingFragment.newInstance(element.getName(),
                                                                                   element.getLink(),
                                                                                   mMibIssue.isVerticalsCompact(),
                                                                                   position,
                                                                                   mMibIssue.getMIBPath(),
                                                                                   mIssueUrl,
                                                                                   mUserAgent,
                                                                                   getCount() - position,
                                                                                   getCount() + 3,
                                                                                   preferences.getPreviewEnabled(),
                                                                                   preferences.getProductPreview(),
                                                                                   preferences.getProductEntitled(),
                    preferences.getProductVerticalIndex());
            // add the fragment to the notification queue
            EventBus.getDefault().post(new DownloadVerticalEvent(mIssueUrl,
                                                                     mUserAgent,
                                                                     mMibIssue.getMIBPath(),
                                                                     element.getLink(),
                                                                     fragment,
                                                                     getCount() - position,
                    preferences.getPreviewEnabled(),
                    preferences.getProductPreview(),
                    preferences.getProductEntitled(),
                    preferences.getProductVerticalIndex()));
            // The same fragment instance is sent in the download event and returned to the pager,
            // so both refer to one object.
            return fragment;
        }
        return createVerticalFragment(position, element);
    }

    @Override
    public int getCount() {
        // With no issue set, the pager has no pages.
        if (mMibIssue != null) {
            return mMibIssue.getVerticalList().size();
        } else {
            return 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LogUtils.d(LOG_TAG, "destroyItem p: "+position + " o: " + object.toString());
        // The base class saves the fragment's state and removes it from the fragment manager.
        super.destroyItem(container, position, object);
        // Removed for every kind of fragment, so getFragment stops returning a page the pager has
        // dropped.
        mPageReferenceMap.remove(position);
        if (VerticalLoadingFragment.class.isInstance(object)) {
           if(mReadMibBackwards) {
               // Uses the same reversed index as getItem, so the event carries the link of the
               // vertical this loading fragment was built for.
               int swapped = mMibIssue.getVerticalList().size() - 1 - position;
               // removed the fragment from existence, remove the list-item
               EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) object, mIssueUrl, mMibIssue.getVerticalList().get(swapped).getLink()));
           } else {
               EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) object, mIssueUrl, mMibIssue.getVerticalList().get(position).getLink()));
           }
        }
    }

    public VerticalFragment getFragment(int position) {
        return mPageReferenceMap.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // remove all dynamically added VerticalLoadingFragments
        if (VerticalLoadingFragment.class.isInstance(object)) {
            // POSITION_NONE makes the pager destroy this page on notifyDataSetChanged and call
            // getItem for it again, which returns a VerticalFragment once the file is present.
            return POSITION_NONE;
        }
        // Real verticals keep their page across data-set changes.
        return POSITION_UNCHANGED;
    }

    /**
     * The pages are not refreshed here; getCount and getItem read the new issue the next time the
     * pager calls them.
     */
    public void setMIBIssue(MIBIssue mibIssue) {
        mMibIssue = mibIssue;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtils.d(LOG_TAG, "instantiateItem "+position);
        Class<VerticalFragment> cls = VerticalFragment.class;
        // The base class returns the fragment it already holds for this position, whether restored
        // or cached, and calls getItem only when none exists.
        Object obj = super.instantiateItem(container, position);
        if (cls.isInstance(obj)) {
            VerticalFragment fragment = (VerticalFragment) obj;
            // Callbacks are set on every instantiation, which covers fragments restored by the
            // manager as well as those made by getItem.
            fragment.setFavoriteCallbacks(mFavoriteCallbacks);
            mPageReferenceMap.put(position, fragment);
        }

        return obj;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // The base class runs first so the fragment manager has the restored fragments that
        // getFragment looks up below.
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // Old references are dropped because positions are read again from the Bundle.
            mPageReferenceMap.clear();
            for (String key : bundle.keySet()) {
                // FragmentStatePagerAdapter stores each fragment under "f" followed by its
                // position, so "f3" yields position 3; other keys are skipped.
                if (key.startsWith("f")) {
                    int position = Integer.parseInt(key.substring(1));
                    Fragment fragment = mFragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        Class<VerticalFragment> cls = VerticalFragment.class;
                        // Restored loading fragments are left out of the map, the same as in
                        // instantiateItem.
                        if (cls.isInstance(fragment)) {
                            VerticalFragment curFragment = (VerticalFragment) fragment;
                            mPageReferenceMap.put(position, curFragment);
                        }
                    }
                }
            }
        }
    }
}
