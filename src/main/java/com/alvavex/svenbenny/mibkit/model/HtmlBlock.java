/*
 * Describes a web-content block and builds the WebView that shows it. getView chooses what to load
 * from the inherited mUri and stored state: a saved search URL or a session-token URL when
 * additional parameters are allowed, a bundled PDF viewer for local PDFs, an online viewer for
 * remote PDFs, a per-block override from the singleton URL list, or the plain URI. The touch
 * listener decides when parent views may intercept gestures and posts long-press and single-tap
 * events to the EventBus. notifyInView, refreshView, onPause and onResume act on the WebView only
 * after getView has created it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.ChromeClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the URI, the two scaling flags, the transparency flag and the additional-parameters flag
 * cross a Parcel; activity, position, block id and touch blocking come back as their field
 * defaults and must be set again before getView.
 */
public class HtmlBlock extends AbstractBlockItem {

    /**
     * Values for mTransparencyFlag; only TRANSPARENCY_FLAG_BACKGROUND changes the view, by making
     * the WebView background transparent.
     */
    public static final int TRANSPARENCY_FLAG_NONE = 0;
    public static final int TRANSPARENCY_FLAG_BACKGROUND = 1;
    /**
     * JavaScript URLs that notifyInView runs inside the loaded page; they call functions that the
     * page itself has to define.
     */
    public static final String JS_SAFEZONE = "javascript:onViewEnteredSafeZone(true)";
    public static final String JS_OUTSIDE = "javascript:onViewEnteredOutside(true)";
    public static final String JS_INSIDE = "javascript:onViewEnteredInside(true)";
    /**
     * Preferences file and key from which getView reads a saved URL; when present and non-empty,
     * it replaces the block URI in additional-parameters mode.
     */
    private static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    private static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";
    private boolean mScalePageToFit;
    private boolean mResizeOnRotate;
    private int mTransparencyFlag = TRANSPARENCY_FLAG_NONE;
    /**
     * A value of 1 makes getView and refreshView load with the session token from
     * LoginPreferences; any other value takes the normal URI path. The value is also handed to
     * AlvavexWebViewClient.
     */
    private int mAllowAdditionalParameters = 0;
    private GestureDetector mGestureDetector;
    /**
     * When true, the touch listener lets parents intercept again and passes events to the WebView
     * without its own intercept routing; set through setBlockTouch.
     */
    private boolean mBlockTouch = false;
    private WebView mWebView = null;
    private String mSearchedValue = null;
    private SharedPreferences mSharedPreferences;
    private LoginPreferences mLoginPreferences;
    /**
     * Optional: when set, it creates the WebView; otherwise getView's context does. ChromeClient
     * always receives this field, even when it is null.
     */
    private Activity mActivity = null;
    /**
     * Position and block id form the key "<blockId>-<position>" looked up in the singleton URL
     * list; -1 or null skips that lookup.
     */
    private int mPosition = -1;
    private String mBlockId = null;

    public HtmlBlock() {
        mScalePageToFit = false;
        mResizeOnRotate = false;
    }

    private HtmlBlock(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>() {

        public HtmlBlock createFromParcel(Parcel in) {
            return new HtmlBlock(in);
        }

        public HtmlBlock[] newArray(int size) {
            return new HtmlBlock[size];
        }
    };

    public boolean isScalePageToFit() {
        return mScalePageToFit;
    }

    public void setScalePageToFit(boolean scalePageToFit) {
        mScalePageToFit = scalePageToFit;
    }

    public boolean isResizeOnRotate() {
        return mResizeOnRotate;
    }

    public void setResizeOnRotate(boolean re) {
        this.mResizeOnRotate = re;
    }

    @Override
    public void writeToParcel(Parcel dest, int desc) {
        // Field order must match readFromParcel exactly; each boolean is written as a single byte,
        // 1 or 0.
        dest.writeParcelable(mUri, desc);
        dest.writeByte((byte) (mScalePageToFit ? 1 : 0));
        dest.writeByte((byte) (mResizeOnRotate ? 1 : 0));
        dest.writeInt(mTransparencyFlag);
        dest.writeInt(mAllowAdditionalParameters);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mScalePageToFit = in.readByte() > 0;
        mResizeOnRotate = in.readByte() > 0;
        mTransparencyFlag = in.readInt();
        mAllowAdditionalParameters = in.readInt();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View getView(Context c) {
        if (mActivity != null) {
            mWebView = new WebView(mActivity);
        } else {
            mWebView = new WebView(c);
        }
        String url = "";
        url = mUri.toString();
        mSharedPreferences = c.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE);
        mLoginPreferences = new LoginPreferences(c);
        if (mSharedPreferences.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
            mSearchedValue = mSharedPreferences.getString(PREFS_PAN_AMERICANO_SEARCHED_DATA, null);
        }
        WebSettings webSettings = mWebView.getSettings();
        // File access and JavaScript are on for every block; zoom works through pinch gestures,
        // with the on-screen buttons hidden.
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);

        if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && !mUri.getScheme().equals(
                "http") && !mUri.getScheme().equals("https") && !mUri.getScheme().equals("www")) {
            if (Build.VERSION.SDK_INT >= 16) {
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            // Lets the viewer page call WebAppInterface.getAction to report taps.
            mWebView.addJavascriptInterface(new WebAppInterface(c), "AndroidPDF");
        }

        // Above API 15, universal access from file URLs is enabled for every URI, not only for
        // PDFs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webSettings.setSupportMultipleWindows(true);
        mWebView.setWebChromeClient(new ChromeClient(mActivity, mWebView));

        mWebView.setWebViewClient(new AlvavexWebViewClient(c, mAllowAdditionalParameters, mPosition,
                mBlockId));

        // Transparent mode clears the background colour and drawable; before Jelly Bean, where
        // setBackground is unavailable, the view falls back to a software layer.
        if (mTransparencyFlag == TRANSPARENCY_FLAG_BACKGROUND) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.setBackground(null);
            } else {
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setBackgroundResource(0);
        }
        // The gesture detector sees every event first; when it consumes one (a double tap, or a
        // single tap on a remote PDF), onTouch returns true and the rest of the routing is
        // skipped.
        mGestureDetector = new GestureDetector(c, new TouchGestureListener());
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                // With touch blocking on, the parent may intercept again; the event is still
                // passed to the WebView and false is returned.
                if (mBlockTouch) {
                    mWebView.requestDisallowInterceptTouchEvent(false);
                    v.onTouchEvent(event);
                    return false;
                }
                WebView mWebView = (WebView) v;
                WebView.HitTestResult hr = mWebView.getHitTestResult();
                // Parents are kept from intercepting in three cases: the page's original URL
                // carries one of two markers, a move happens over an image, or the block is any
                // PDF. Otherwise they may intercept.
                if (HtmlBlock.this.mWebView.getOriginalUrl() != null && (HtmlBlock.this.mWebView
                        .getOriginalUrl().contains("get_user_specific_issue.examplepublisher")
                        || HtmlBlock.this.mWebView.getOriginalUrl().contains("fromMIB"))) {
                    HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                        && hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(true);
                } else if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                    HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(true);
                } else {
                    HtmlBlock.this.mWebView.requestDisallowInterceptTouchEvent(false);
                }
                return v.onTouchEvent(event);
            }
        });

        if (mScalePageToFit) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        // Additional-parameters mode: a saved search URL wins; otherwise the block URI gets the
        // session token key and value through MIBUtils.addPostEntriesToUrl. With neither, this
        // call loads nothing.
        if (mAllowAdditionalParameters == 1) {
            if (mSearchedValue != null && !TextUtils.isEmpty(mSearchedValue) && mSearchedValue.length() > 0) {
                mWebView.loadUrl(mSearchedValue);
            } else if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey()
                    .length() > 0 && mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken()
                    .length() > 0) {
                Map<String, String> params = new HashMap<>();
                params.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());
                mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(url, params));
            }
        } else {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && !mUri.getScheme()
                    .equals("http") && !mUri.getScheme().equals("https") && !mUri.getScheme().equals("www")) {
                // Loads the bundled pdf.js viewer and passes the PDF's path as its file parameter,
                // e.g. file=/sdcard/mag/issue.pdf.
                mWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + mUri.getPath());
            } else if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")
                    && (mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme()
                    .equals("www"))) {
                // A remote PDF goes to an online document viewer, with the full URI appended as
                // its url parameter.
                mWebView.loadUrl("http://docs.google.com/viewer?url=" + mUri);
            } else {
                // A non-empty singleton URL list, together with a set position and block id, may
                // override the URI. The key is checked first, then the entries are scanned and
                // split at "-", so block "12" at position 3 matches key "12-3" and that entry's
                // URL is loaded.
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty() && mPosition != -1
                        && mBlockId != null) {
                    if (AlvaVexSingletonManager.getInstance().getUrlList().containsKey(mBlockId + "-" + mPosition)) {
                        // keys have the form "<blockId>-<position>"
                        for (Map.Entry<String, String> entry : AlvaVexSingletonManager.getInstance().getUrlList()
                                .entrySet()) {
                            String[] keyMatcher = entry.getKey().split("-");
                            if (mPosition == Integer.parseInt(keyMatcher[1]) && mBlockId.equals(keyMatcher[0])) {
                                mWebView.loadUrl(entry.getValue());
                                break;
                            }
                        }
                    } else {
                        mWebView.loadUrl(url);
                    }
                } else {
                    mWebView.loadUrl(url);
                }
            }
        }

        // For scaling or rotation resizing, the WebView is sized to the full display in pixels
        // (e.g. 1080 by 1920) and centred in a wrapping RelativeLayout, which is returned instead
        // of the WebView.
        if (mScalePageToFit || isResizeOnRotate()) {
            RelativeLayout layout = new RelativeLayout(c);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displaymetrics);

            layoutParams = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mWebView.setLayoutParams(layoutParams);

            layout.addView(mWebView);
            return layout;
        }
        return mWebView;
    }


    public int getTransparencyFlag() {
        return mTransparencyFlag;
    }

    public void setTransparencyFlag(int transparencyFlag) {
        this.mTransparencyFlag = transparencyFlag;
    }

    public void setAllowAdditionalParameters(int allow) {
        mAllowAdditionalParameters = allow;
    }

    public int getAllowAdditionalParameters() {
        return mAllowAdditionalParameters;
    }

    /**
     * Runs JS_INSIDE when entered and JS_SAFEZONE otherwise in the current page; does nothing
     * before getView has built a WebView.
     */
    public void notifyInView(boolean entered) {
        if (mWebView != null) {
            if (entered) {
                mWebView.loadUrl(JS_INSIDE);
            } else {
                mWebView.loadUrl(JS_SAFEZONE);
            }
        }
    }

    /**
     * Posts a LongPressEvent on every long press and consumes double taps. A single tap becomes a
     * SingleTapEvent only for a remote PDF; a local PDF reports its taps from the viewer page
     * through WebAppInterface.
     */
    private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new LongPressEvent());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")
                    && (mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme()
                    .equals("www"))) {
                EventBus.getDefault().post(new SingleTapEvent());
                return true;
            }
            return false;
        }

    }

    /**
     * Reloads the block URI with the session token in additional-parameters mode. It needs getView
     * to have run, since both mLoginPreferences and mWebView are set there, and unlike getView it
     * ignores a saved search URL.
     */
    public void refreshView() {
        if (mAllowAdditionalParameters == 1 && mLoginPreferences != null && mLoginPreferences != null
                && mLoginPreferences.getSessionTokenKey() != null
                && mLoginPreferences.getSessionTokenKey().length() > 0 && mLoginPreferences.getSessionToken() != null
                && mLoginPreferences.getSessionToken()
                .length() > 0 && mWebView != null) {
            Map<String, String> params = new HashMap<>();
            params.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());
            mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(mUri.toString(), params));
        }
    }

    /**
     * Forwards the lifecycle call to the WebView; does nothing before getView.
     */
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Bridge exposed to the bundled PDF viewer's JavaScript under the name AndroidPDF.
     */
    public class WebAppInterface {

        Context mContext;


        WebAppInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void getAction(final String action) {
            if (action.equals("singletap")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new SingleTapEvent());
                    }
                });
            }
        }
    }

    public void setBlockTouch(boolean state) {
        mBlockTouch = state;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setBlockId(String id) {
        mBlockId = id;
    }

}
