/*
 * Routes each URL a WebView tries to load by one of three paths: internal links are passed to the
 * fragment tagged "Grid" if it is a LinkHandler, links for which LinkParser builds an Intent start
 * that Intent, and other links open in a Custom Tab when followLinks is true or are left to the
 * WebView when it is false. The fragment manager is a static field shared by every instance, so
 * getFragmentManager must be called before the first internal link arrives.
 */
package com.alvavex.semblekit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.semblekit.activities.PageTransition;
import com.alvavex.semblekit.utils.LinkParser;

/**
 * {@link WebViewClient} that can open external links in Custom Tabs.
 */
public class SembleWebViewClient extends WebViewClient {
    /**
     * Static and shared by every instance; set only through getFragmentManager.
     */
    private static android.support.v4.app.FragmentManager mFragmentManager;

    private final boolean mFollowLinks;

    /**
     * Stores the given manager for all instances, replacing any earlier one.
     */
    public static void getFragmentManager(android.support.v4.app.FragmentManager fm){
        mFragmentManager=fm;
    }

    /**
     * Constructor.
     *
     * @param followLinks If true, will open external links in Custom Tabs.
     */
    public SembleWebViewClient(boolean followLinks) {
        mFollowLinks = followLinks;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (LinkParser.isInternal(url)) {
            final android.support.v4.app.Fragment grid = mFragmentManager.findFragmentByTag("Grid");
            if (grid instanceof LinkHandler) {
                ((LinkHandler) grid).onInternalLinkActivated(url);
            }

            // Returns true even when no LinkHandler is found, so the WebView never loads an
            // internal link itself.
            return true;
        }

        Intent intent = LinkParser.createIntent(url);
        if (intent != null) {
            // The flag lets the start succeed when the WebView's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);

            return true;
        }

        if (!mFollowLinks) {
            // Returning false hands the URL back to the WebView to load in place.
            return false;
        }

        // Passes transition style 19 to PageTransition.
        openWebLink(view.getContext(), url, 19);

        return true;
    }

    private void openWebLink(Context context, String link, int transition) {
        final int[] style = PageTransition.getTransitionStyle(transition);
        // Entries 2 and 3 of the style array are the enter animations and entries 0 and 1 are the
        // exit animations.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setStartAnimations(context, style[2],
                        style[3])
                .setExitAnimations(context,
                        style[0],
                        style[1])
                .setToolbarColor(ContextCompat.getColor(context,
                        R.color.primary))
                .build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(context, Uri.parse(link));
    }
}
