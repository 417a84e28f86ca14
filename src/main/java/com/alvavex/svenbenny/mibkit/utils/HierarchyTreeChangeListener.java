package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * The caller sets this on a root ViewGroup. It then installs itself on every nested ViewGroup, so
 * the delegate hears of changes at any depth.
 */
public final class HierarchyTreeChangeListener implements ViewGroup.OnHierarchyChangeListener
{

    private final ViewGroup.OnHierarchyChangeListener delegate;


    public static HierarchyTreeChangeListener wrap( final ViewGroup.OnHierarchyChangeListener delegate )
    {
        return new HierarchyTreeChangeListener(delegate);
    }


    /**
     * A null delegate is rejected here rather than on the first callback.
     */
    private HierarchyTreeChangeListener(final ViewGroup.OnHierarchyChangeListener delegate)
    {
        if (delegate == null)
        {
            throw new NullPointerException("Delegate must not be null.");
        }
        this.delegate = delegate;
    }


    @Override
    public final void onChildViewAdded(final View parent, final View child)
    {
        // Top-down: the delegate hears of the child before any of its descendants.
        this.delegate.onChildViewAdded(parent, child);

        // If the child we just added is a view group, crawl its hierarchy tree and set ourselves as its hierarchy change listener
        if (child instanceof ViewGroup)
        {
            final ViewGroup viewGroup = (ViewGroup) child;
            viewGroup.setOnHierarchyChangeListener(this);

            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                // Children already inside the added group are reported as added too, recursively.
                this.onChildViewAdded(viewGroup, viewGroup.getChildAt(i));
            }
        }
    }


    @Override
    public final void onChildViewRemoved(final View parent, final View child)
    {
        // If the child we just removed is a view group, crawl its hierarchy tree and remove ourselves as its hierarchy change listener
        if (child instanceof ViewGroup)
        {
            final ViewGroup viewGroup = (ViewGroup) child;

            // Bottom-up: descendants are reported and unhooked first, and the delegate hears of
            // the child last.
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                this.onChildViewRemoved(viewGroup, viewGroup.getChildAt(i));
            }

            viewGroup.setOnHierarchyChangeListener(null);
        }

        this.delegate.onChildViewRemoved(parent, child);
    }

}
