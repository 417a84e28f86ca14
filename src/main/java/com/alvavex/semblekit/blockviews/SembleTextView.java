/*
 * Renders a text block either as a native TextView styled from attributed-string JSON or as a
 * WebView. setupTextView turns the JSON runs into spans and font files. setupWebView has each
 * loaded page measure itself in JavaScript and call back resize, which reports the size to the
 * fragment tagged "Grid". layoutView turns the designed frame into a pixel rect, measures or
 * scales the text, and positions it from a group, a bottom pin or the previous block. renderRect
 * then lets later blocks follow this block's change in height. The static fragment manager must be
 * set before long presses or resize callbacks arrive.
 */
package com.alvavex.semblekit.blockviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.model.CustomTypefaceSpan;
import com.alvavex.semblekit.model.blocks.TextBlock;
import com.alvavex.semblekit.utils.LinkParser;
import com.alvavex.semblekit.utils.Rect;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SembleTextView extends BlockView {
    private static final String TAG = "SembleTextView";
    /**
     * Base directory for font files, read from preferences in setupTextView and cleared once
     * parsing ends.
     */
    String fontDir;
    /**
     * The first LineSpacing value found in the JSON; 0 means none has been read yet, so later
     * values are ignored.
     */
    Float lineSpacing = Float.valueOf(0.0f);
    private TextView mTextView;
    private WebView mWebView;
    private TextBlock mTextBlock;
    /**
     * Text size in pixels, set by layoutView for simple text or by resize for web text; 0 means it
     * is not known yet.
     */
    private float mTextHeight;
    private float mTextWidth;
    /**
     * Shared by all instances and used only to look up the fragment tagged "Grid".
     */
    private static FragmentManager mFragmentManager;
    SharedPreferences sharedPreferences;

    public SembleTextView(Context context, TextBlock textBlock) {
        super(context, textBlock);
        sharedPreferences = context.getSharedPreferences("FontDirectory", Context.MODE_PRIVATE);
        this.mTextBlock = textBlock;
        if (this.mTextBlock.isSimpleText()) {
            setupTextView();
        } else {
            setupWebView();
        }
    }

    /**
     * Stores the manager for every instance; it must be called before any long press or resize
     * callback, since both dereference it.
     */
    public static void getFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    private void setupTextView() {
        this.mTextView = new TextView(getContext());
        String str = "string";
        // Null when no directory was saved under this key.
        this.fontDir = sharedPreferences.getString("FirstpageContentDirectory", null);
        String attributedStringJson = this.mTextBlock.getAttributedStringJson();
        if (attributedStringJson != null) {
            try {
                // Expected shape: a "string" with the text and "runs", each holding a "range" of
                // start and length and "attributes" with a "font" name and size, plus optional
                // underline, strikethrough, color and paragraph style.
                JSONObject jSONObject = new JSONObject(attributedStringJson);
                String string = jSONObject.getString(str);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string);
                JSONArray jSONArray = jSONObject.getJSONArray("runs");
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    JSONArray jSONArray2 = jSONObject2.getJSONArray("range");
                    int i2 = jSONArray2.getInt(0);
                    // The second value is a length, so a span covers start up to start plus
                    // length; e.g. [4, 3] styles characters 4 to 6.
                    int i3 = jSONArray2.getInt(1);
                    JSONObject jSONObject3 = jSONObject2.getJSONObject("attributes");
                    JSONObject jSONObject4 = jSONObject3.getJSONObject("font");
                    String string2 = jSONObject4.getString("name");
                    int i4 = jSONObject4.getInt("size");
                    // The size is in dp because of the true flag; 0 or less keeps the default
                    // size.
                    if (i4 > 0) {
                        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(i4, true), i2, i2 + i3, 18);
                    }
                    // A missing underline or strikethrough key counts as 0, so only positive
                    // values add the span.
                    if ((jSONObject3.has("NSUnderline") ? jSONObject3.getInt("NSUnderline") : 0) > 0) {
                        spannableStringBuilder.setSpan(new UnderlineSpan(), i2, i2 + i3, 0);
                    }
                    if ((jSONObject3.has("NSStrikethrough") ? jSONObject3.getInt("NSStrikethrough") : 0) > 0) {
                        spannableStringBuilder.setSpan(new StrikethroughSpan(), i2, i2 + i3, 18);
                    }
                    String str2 = "color";
                    if (jSONObject3.has(str2)) {
                        JSONArray jSONArray3 = jSONObject3.getJSONArray(str2);
                        // The color holds red, green and blue integers; a null first entry means
                        // this run sets no color.
                        if (!jSONArray3.isNull(0)) {
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(jSONArray3.getInt(0), jSONArray3.getInt(1), jSONArray3.getInt(2))), i2, i2 + i3, 18);
                        }
                    }
                    String str3 = "NSParagraphStyle";
                    if (jSONObject3.has(str3)) {
                        JSONArray jSONArray4 = jSONObject3.getJSONArray(str3);
                        for (int i5 = 0; i5 < jSONArray4.length(); i5++) {
                            String str4 = "LineSpacing";

                            Object obj = jSONArray4.getJSONObject(i5).get(str4);
                            // Only the first LineSpacing seen in any run is applied, as the
                            // multiplier with 1.2 pixels of extra spacing.
                            if (this.lineSpacing.floatValue() == 0.0f) {
                                this.lineSpacing = Float.parseFloat(obj.toString());
                                this.mTextView.setLineSpacing(1.2f, this.lineSpacing.floatValue());
                            }
                        }
                    }
                    // Looks for Fonts/<name>.ttf under the content directory. The text is set
                    // again after every run, so the last call carries all spans built so far.
                    File file = new File(this.fontDir, "Fonts/" + string2 + ".ttf");
                    if (file.exists()) {
                        Typeface createFromFile = Typeface.createFromFile(file);
                        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", createFromFile), i2, i2 + i3, 18);
                        this.mTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                    } else {
                        this.mTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                        this.mTextView.setTypeface(Typeface.DEFAULT);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON stops at the failing run and keeps whatever text was set before
                // it, which may be none.
                e.printStackTrace();
            }
        }
        fontDir = null;
        lineSpacing = 0.0f;

        this.mTextView.setPadding(0, 0, 0, 0);
        this.mTextView.setBackgroundColor(this.mTextBlock.getTextBackgroundColor());
        this.mTextView.setTextColor(this.mTextBlock.getTextColor());
        this.mTextView.setGravity(this.mTextBlock.getTextAlign());
        this.mTextView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Blocks without a link get link movement and a long-press listener that alerts the "Grid"
        // fragment if it handles long presses; returning false leaves the event to normal
        // handling.
        if (!this.mTextBlock.hasLink()) {
            this.mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            this.mTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    Fragment findFragmentByTag = mFragmentManager.findFragmentByTag("Grid");
                    if (findFragmentByTag instanceof LongPressEventHandler) {
                        ((LongPressEventHandler) findFragmentByTag).onLongPressActivated();
                    }
                    return false;
                }
            });
        }
        addView(this.mTextView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // The view is not laid out yet, so this is 0 until resize reports a measured height.
        this.mTextHeight = (float) getHeight();
        this.mWebView = new WebView(getContext());
        this.mWebView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        WebSettings settings = this.mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        this.mWebView.setBackgroundColor(0);
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setScrollbarFadingEnabled(false);
        this.mWebView.setScrollBarStyle(33554432);
        this.mWebView.setScrollContainer(false);
        this.mWebView.setWebChromeClient(new WebChromeClient());
        setPivotX(0.0f);
        setPivotY(0.0f);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String str) {
                // After every page load, the page script calls resize through the bridge
                // registered below under the name TextView.
                super.onPageFinished(webView, str);
                // Report the widest span and the body height back to resize()
                webView.loadUrl("javascript:TextView.resize(" + ("( function() {       var spanArr = document.getElementsByTagName(\"span\");     var maxWidth = 0;     for (var i = 0; i < spanArr.length; i++) {          var right = spanArr[i].offsetWidth;          if (right > maxWidth) {               maxWidth = right;          }     }     return maxWidth;   })()") + ",document.body.getBoundingClientRect().height)");
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Returning true keeps the WebView from navigating: a URL that LinkParser can turn
                // into an intent opens that activity in a new task, and any other URL is dropped.
                Intent createIntent = LinkParser.createIntent(str);
                if (createIntent == null) {
                    return true;
                }
                createIntent.addFlags(268435456);
                webView.getContext().startActivity(createIntent);
                return true;
            }
        });
        // Makes resize callable from page script as TextView.resize.
        this.mWebView.addJavascriptInterface(this, "TextView");
        addView(this.mWebView);
        if (this.mTextBlock.hasLink()) {
            this.mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Action 1 is ACTION_UP, so the handler runs once per finished touch;
                    // returning false still lets the WebView process the touch.
                    if (view.equals(SembleTextView.this.mWebView) && motionEvent.getAction() == 1) {
                        SembleTextView.this.touchEventHandler(view);
                    }
                    return false;
                }
            });
        }
    }

    @JavascriptInterface
    public void resize(float f, float f2) {
        // Below API 16 the old size stays. Otherwise page pixels plus the scrollbar size are
        // scaled by display density; e.g. height 100, scrollbar 10, density 2 gives 220.
        if (Build.VERSION.SDK_INT >= 16) {
            this.mTextHeight = f2 + this.mWebView.getScrollBarSize();
            this.mTextHeight *= getResources().getDisplayMetrics().density;
            this.mTextWidth = f + ((float) this.mWebView.getScrollBarSize());
            this.mTextWidth *= getResources().getDisplayMetrics().density;
        }
        // JavaScript bridge calls run on a WebView background thread, not the UI thread.
        Fragment findFragmentByTag = mFragmentManager.findFragmentByTag("Grid");
        if (findFragmentByTag instanceof BlockSizeChangeHandler) {
            ((BlockSizeChangeHandler) findFragmentByTag).onBlockSizeChange(this.mTextWidth, this.mTextHeight, this, this.mTextBlock);
        }
    }

    @Override
    public BlockView layoutView(BlockView blockView, Point point) {
        super.layoutView(blockView, point);
        float f = (float) point.x;
        // Rebuilds the rect from the block's designed frame at page width f, replacing any rect
        // set by the superclass call.
        this.mRect = this.mTextBlock.getRect().designedFrame(f);
        if (this.mTextBlock.fillRect().booleanValue()) {
            this.mRect.setWidth(this.mRect.getWidth() * 2.0f);
        }
        if (this.mTextBlock.isSimpleText()) {
            // Fill-to-rect text is measured with an AT_MOST limit so large that it keeps its
            // natural width; other text wraps at the rect width. Height is left unspecified.
            int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.mTextBlock.fillRect().booleanValue() ? 16777215 : (int) this.mRect.getWidth(), Integer.MIN_VALUE);
            int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0, 0);
            this.mTextView.measure(makeMeasureSpec, makeMeasureSpec2);
            this.mTextHeight = (float) this.mTextView.getMeasuredHeight();
            this.mTextWidth = (float) this.mTextView.getMeasuredWidth();
        }
        // Fill-to-rect text is scaled evenly so its natural width matches the block width; e.g.
        // text 500 wide in a 250-pixel block gets scale 0.5, pivoted at the top-left so the view's
        // origin stays in place.
        if (this.mTextHeight > 0.0f && this.mTextBlock.fillRect().booleanValue()) {
            this.mRect.setWidth(this.mTextBlock.getRect().getWidth() * f);
            float width = this.mRect.getWidth() / this.mTextWidth;
            setPivotX(0.0f);
            setPivotY(0.0f);
            setScaleX(width);
            setScaleY(width);
        }
        // The rect keeps the unscaled text size, since scaling is applied to the view; a zero
        // measurement falls back to the designed height.
        this.mRect.setHeight(this.mTextHeight > 0.0f ? this.mTextHeight : this.mRect.getHeight());
        if (this.mTextBlock.fillRect().booleanValue()) {
            this.mRect.setWidth(this.mTextWidth > 0.0f ? this.mTextWidth : this.mRect.getWidth());
        }
        // Position comes first from an enclosing group, then from a bottom pin, then from the
        // previous block's shift. E.g. a pin with page 1600, height 100, pinning 0.05 and f 1000
        // gives top 1450 and bottom 1550.
        if (this.mGroupView != null) {
            this.mRect = this.mGroupView.renderRect(this.mRect, f);
        } else if (this.mTextBlock.pinning() == 2) {
            this.mRect.top = ((float) point.y) - this.mRect.getHeight() - (this.mTextBlock.getPinningBottom() * f);
            this.mRect.bottom = ((float) point.y) - (this.mTextBlock.getPinningBottom() * f);
        } else if (blockView != null) {
            this.mRect = blockView.renderRect(this.mRect, f);
        }
        setX(this.mRect.left);
        setY(this.mRect.top);
        setLayoutParams(new FrameLayout.LayoutParams(Math.round(this.mRect.getWidth()), Math.round(this.mRect.getHeight())));
        // Returning this makes later blocks place themselves through this block's renderRect;
        // otherwise the earlier reference block is passed on.
        return this.mTextBlock.isRespectDynamicHeight() ? this : blockView;
    }

    @Override
    public Rect getActualRect() {
        // The rect computed by the last layoutView call.
        return this.mRect;
    }

    @Override
    public Rect renderRect(Rect rect, float f) {
        // Works on a copy, so the caller's rect is untouched; nothing moves when this block's
        // bottom matches its designed bottom.
        Rect rect2 = new Rect(rect);
        Rect originalRect = originalRect(f);
        Rect actualRect = getActualRect();
        if (originalRect.bottom != actualRect.bottom) {
            if (rect.top > originalRect.bottom) {
                // Below this block: shift by how much the block's bottom moved
                float shift = actualRect.top + actualRect.getHeight() - originalRect.getHeight() - originalRect.top;
                // E.g. designed top 100 and height 200, actual top 100 and height 260, gives a
                // shift of 60.
                rect2.top = rect.top + shift;
                rect2.bottom = rect.bottom + shift;
            } else {
                // Rects that start above the designed bottom keep their height while their top is
                // stretched in proportion; e.g. top 200, designed 100 to 300, actual top 100 and
                // height 260 gives 1.3 * 100 + 100 = 230.
                rect2.top = actualRect.getHeight() / originalRect.getHeight() * (rect.top - originalRect.top) + actualRect.top;
                rect2.bottom = rect2.top + rect.getHeight();
            }
        }
        return rect2;
    }
}
