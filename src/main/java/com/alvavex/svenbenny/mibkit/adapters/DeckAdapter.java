/*
 * Supplies a pager with slide views that are rendered from a list of slides, and keeps each
 * slide's view-hierarchy state when its page is destroyed or the adapter saves its state. Live
 * views are tracked by position in mViews. State for slides without a live view waits in
 * mSlideStates, keyed by slide ID, until instantiateItem applies it and discards it. saveState
 * writes both groups into one Bundle keyed by slide ID, and restoreState loads that Bundle back
 * into mSlideStates.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.renderers.SlideRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Adapter which manages the SlideViews
 */
public class DeckAdapter extends PagerAdapter {

    /**
     * Slides in page order; a pager position is an index into this list, and getCount treats a
     * null list as zero pages.
     */
    private List<Slide> mSlides;
    private Context mContext;
    private IssueSize mIssueSize;
    private float mScaleFactor;
    /**
     * Hierarchy states keyed by slide ID for slides with no live view; destroyItem and
     * restoreState add entries, and instantiateItem removes them once applied.
     */
    private Map<String, SparseArray<Parcelable>> mSlideStates;
    /**
     * Live slide views keyed by pager position; saveState reads current state from these.
     */
    private SparseArray<SlideView> mViews;

    public DeckAdapter(List<Slide> slideList, Context context, IssueSize issueSize, float scaleFactor) {
        mSlides = slideList;
        mContext = context;
        mIssueSize = issueSize;
        mScaleFactor = scaleFactor;
        mViews = new SparseArray<SlideView>();
        mSlideStates = new HashMap<String, SparseArray<Parcelable>>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SlideView view = SlideRenderer.render(mContext, mSlides.get(position), mIssueSize, mScaleFactor);
        // Android records a view's own state only when it has an id, so the position id lets
        // saveHierarchyState capture this view.
        view.setId(position);
        String slideUUID = mSlides.get(position).getId();
        SparseArray<Parcelable> states = mSlideStates.get(slideUUID);
        if (states != null) {
            view.restoreHierarchyState(states);
            // Each stored state is applied once; after this, saveState takes the slide's state
            // from the live view instead.
            mSlideStates.remove(slideUUID);
        }
        // store the view in a SparseArray
        mViews.put(position, view);
        container.addView(view);

        return view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            for (Slide slide : mSlides) {
                // bundle.getSparseParcelableArray gives null for a slide missing from the Bundle,
                // and instantiateItem skips null entries.
                mSlideStates.put(slide.getId(), bundle.getSparseParcelableArray(slide.getId()));
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // Pending states are written first so that a live view of the same slide, written later
        // under the same key, replaces the older state.
        if (mSlideStates.size() > 0) {
            // Save hierarchy bundles for slide views which are currently not rendered
            bundle = new Bundle();
            for (Map.Entry<String, SparseArray<Parcelable>> entry : mSlideStates.entrySet()) {
                bundle.putSparseParcelableArray(entry.getKey(), entry.getValue());
            }
        }
        // The returned Bundle is never null, even when there are no pending states and no live
        // views.
        if (bundle == null) {
            bundle = new Bundle();
        }
        for (int i = 0; i < mViews.size(); i++) {
            int position = mViews.keyAt(i);
            SlideView view = mViews.get(position);
            SparseArray<Parcelable> states = null;
            if (view != null) {
                states = new SparseArray<Parcelable>();
                view.saveHierarchyState(states);
            }
            if (states != null) {
                bundle.putSparseParcelableArray(mSlides.get(position).getId(), states);
            }
        }
        return bundle;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(SlideView.class.isInstance(object)){
            // The view leaves mViews before its state moves to mSlideStates, so saveState finds
            // this slide only in the pending map.
            mViews.delete(position);
            SparseArray<Parcelable> states = new SparseArray<Parcelable>();
            ((SlideView)object).saveHierarchyState(states);
            mSlideStates.put(mSlides.get(position).getId(), states);
            container.removeView((View)object);
        }
    }

    @Override
    public int getCount() {
        if (mSlides == null) {
            return 0;
        }
        return mSlides.size();
    }

    public Slide getSlide(int index) {
        if (mSlides != null && index >= 0 && index < mSlides.size()) {
            return mSlides.get(index);
        }
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page object, so identity is the match.
        return view == object;
    }
}
