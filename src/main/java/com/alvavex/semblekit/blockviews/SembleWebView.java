package com.alvavex.semblekit.blockviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.SembleWebViewClient;
import com.alvavex.semblekit.model.blocks.WebViewBlock;

import java.io.File;

/**
 * Shows the block's web address, or its HTML file from the page assets.
 */
public class SembleWebView extends BlockView {
    private static FragmentManager mFragmentManager;

    public static void getFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public SembleWebView(Context context, WebViewBlock block, File folder) {
        super(context, block);
        WebView webView = new WebView(context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SembleWebViewClient(block.isFollowLinks()));
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
                if (fragment instanceof LongPressEventHandler) {
                    ((LongPressEventHandler) fragment).onLongPressActivated();
                }
                return true;
            }
        });
        if (!TextUtils.isEmpty(block.getWebUrl())) {
            webView.loadUrl(block.getWebUrl());
        } else {
            webView.loadUrl(Uri.fromFile(new File(new File(folder, block.getHTMLFolder()), block.getHTMLFilename())).toString());
        }
        addView(webView);
    }
}
