/*
 * WebChromeClient that moves a web view's full-screen video into the activity's decor view,
 * restores the activity afterwards, and opens new-window requests in WebViewActivity.
 * onShowCustomView saves the current system UI flags and requested orientation and stores the
 * callback. onHideCustomView removes the view, puts both values back and tells the callback the
 * view is gone. mCustomView doubles as the flag for whether a full-screen view is showing, which
 * also decides whether getDefaultVideoPoster returns a bitmap.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;

public class ChromeClient extends WebChromeClient {

        private Activity mActivity;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        /**
         * Non-null only while a full-screen view is attached to the decor view.
         */
        private FrameLayout mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private WebView mWebView;

        public ChromeClient(Activity activity, WebView webView) {
            this.mWebView = webView;
            mActivity = activity;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // This overload, which takes an orientation, goes straight to the base class and does
            // none of the full-screen handling below.
            super.onShowCustomView(view, requestedOrientation, callback);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Without a custom view no poster is supplied; otherwise the default_thumbnail
            // drawable is decoded.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(mWebView.getResources(), R.drawable.default_thumbnail);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view is already shown, hide it instead of showing the new one
            if (mCustomView != null) {
                // A second request while a view is showing acts as a toggle and closes the current
                // one.
                onHideCustomView();
                return;
            }

            // Handle video plugin fullscreen playback
            if (view instanceof FrameLayout) {
                // Only FrameLayout views are handled; any other view type is ignored and its
                // callback is not stored.
                FrameLayout frame = (FrameLayout) view;
                frame.getFocusedChild();

                // Notify JavaScript that video playback has ended so that the next video on the page can be prepared
                if (mWebView != null && mWebView.getSettings().getJavaScriptEnabled()) {
                    // The script runs in the page only when JavaScript is enabled; it attaches an
                    // ended listener to the first video element, once per distinct element, and
                    // that listener calls notifyVideoEnd on the _VideoEnabledWebView interface.
                    String js = "javascript:";
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "_VideoEnabledWebView.notifyVideoEnd();";	// Must match Javascript interface name and method of VideoEnableWebView
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";
                    mWebView.loadUrl(js);
                }

                mCustomView = frame;
                // The current UI flags and orientation are saved before they change, so
                // onHideCustomView can put them back.
                mOriginalSystemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
                mOriginalOrientation = mActivity.getRequestedOrientation();

                mCustomViewCallback = callback;

                FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
                decor.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Hides the status and navigation bars and lays the content out full screen.
                mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }


        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Undoes onShowCustomView: it detaches the view, clears mCustomView, restores the
            // saved flags and orientation, then notifies and drops the callback.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mCustomView);
            mCustomView = null;
            mActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            mActivity.setRequestedOrientation(mOriginalOrientation);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Reads the link under the last touch from the hit test result; the link is opened in
            // a new WebViewActivity with FLAG_ACTIVITY_NEW_TASK, which lets the start work from a
            // context that is not an activity.
            WebView.HitTestResult result = view.getHitTestResult();

            if( result != null )
            {
                final String data = result.getExtra();

                if( data != null )
                {
                    // Open the URL in a new view
                    final Context context = view.getContext();
                    final String url = data;
                    final Intent browserIntent = new Intent( context, WebViewActivity.class );
                    browserIntent.putExtras(WebViewActivity.createBundle( url, true, false ));
                    browserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    context.startActivity( browserIntent );

                }
            }
            // Returning false tells WebView that no new window was created.
            return false;
        }
    }
