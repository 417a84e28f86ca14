/*
 * Shows an RSS or CSV feed as a vertical stack of styled items, one per downloaded article, and
 * tells the Grid fragment when the list arrives. The constructor starts an asynchronous PkRSS
 * request, and onLoaded stores the articles and signals a size change. The next layoutView then
 * grows the rect to hold every article and rebuilds the item views. Each item places Text, Link
 * and Image elements at fractional frames within its slot, and renderRect shifts neighbouring
 * blocks to follow the feed's growth. Clicks go through a static fragment manager kept apart from
 * BlockView's.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.FeedBlock;
import com.alvavex.semblekit.utils.CSVFeedParser;
import com.alvavex.semblekit.utils.FeedParser;
import com.alvavex.semblekit.utils.LinkParser;
import com.alvavex.semblekit.utils.OkHttp3Downloader;
import com.alvavex.semblekit.utils.Rect;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import com.pkmmte.pkrss.RequestCreator;
import com.squareup.picasso.Picasso;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FeedView extends BlockView implements Callback {
    private List<Article> mArticles;
    private final FeedBlock mFeedBlock;
    private final static String TAG = FeedView.class.getSimpleName();
    private static FragmentManager mFragmentManager;

    public static void getFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }


    public FeedView(@NonNull Context context, @NonNull Block block) {
        super(context, block);
        mFeedBlock = (FeedBlock) block;
        OkHttp3Downloader downloader;
        // Feed type "csv" selects a CSV downloader and parser; any other value is treated as RSS.
        if (mFeedBlock.getFeedType().equals("csv")) {
            Charset charsetCSV = null;
            // Encoding value 5 picks ISO-8859-1 and anything else picks UTF-8; StandardCharsets
            // needs API 19, so on older devices the charset is passed as null.
            if (mFeedBlock.getCSVEncoding() == 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    charsetCSV = StandardCharsets.ISO_8859_1;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    charsetCSV = StandardCharsets.UTF_8;
                }
            }
            downloader = new OkHttp3Downloader(context, "CSV", charsetCSV);
        } else {
            downloader = new OkHttp3Downloader(context, "RSS");
        }
        // Replaces the process-wide PkRSS singleton so the request built below through PkRSS.with
        // uses this view's downloader.
        PkRSS.setSingleton(new PkRSS.Builder(context).downloader(downloader).build());

        // With no URL, no request is made; mArticles stays null and the view keeps its designed
        // size with no items.
        if (!TextUtils.isEmpty(mFeedBlock.getFeedURL())) {
            RequestCreator feedRequest = PkRSS.with(context)
                    .load(mFeedBlock.getFeedURL())
                    .callback(this);
            if (mFeedBlock.getFeedType().equals("csv")) {
                // The block's separator code is cast to a char for the CSV parser.
                feedRequest.parser(new CSVFeedParser((char) mFeedBlock.getCSVSeparator()));
            } else {
                feedRequest.parser(new FeedParser());
            }
            // Results arrive later through onLoaded or onLoadFailed, not during construction.
            feedRequest.async();
        }

    }

    @Override
    public BlockView layoutView(BlockView parentView, Point gridScale) {
        // The base call rebuilds mRect from the designed frame, so repeated layouts do not
        // compound the growth below.
        super.layoutView(parentView, gridScale);
        // The designed height is one item; 80px with a 1dp separator at density 2 and 3 articles
        // gives 3 × 82 = 246px.
        if (mArticles != null && mArticles.size() > 0) {
            if (mFeedBlock.isSeparationLine()) {
                mRect.bottom = mRect.top + (mRect.getHeight() + pxFromDp(mFeedBlock.getSeparationLineThickness())) * mArticles.size();
            } else {
                mRect.bottom = mRect.top + (mRect.getHeight()) * mArticles.size();
            }
            LayoutParams lp = new LayoutParams(Math.round(mRect.getWidth()),
                    Math.round(mRect.getHeight()));
            setLayoutParams(lp);
            // Items are built only when articles exist; before onLoaded the view stays empty at
            // its designed size.
            createItemViews();
        }
        // Returns itself rather than the parent.
        return this;
    }


    /**
     * Called by other blocks so they move with this feed's growth; nothing changes while the
     * actual bottom equals the designed bottom.
     */
    @Override
    public Rect renderRect(Rect originalRect, float scale) {
        Rect newRect = new Rect(originalRect);
        Rect original = originalRect(scale);
        Rect actualRect = getActualRect();

        if (original.bottom != actualRect.bottom) {
            // Blocks that start below the feed's designed bottom shift by its growth. The margin
            // reduces to actual bottom minus designed bottom, so a bottom moving from 180 to 346
            // moves a block at 200..240 to 366..406.
            if (originalRect.top > original.bottom) {
                float margin = (actualRect.top + actualRect.getHeight() - original.getHeight()) - original.top;
                newRect.top = originalRect.top + margin;
                newRect.bottom = originalRect.bottom + margin;
            } else {
                // Blocks overlapping the feed keep their height but scale their offset from its
                // top by the height ratio; a ratio of 246/80 turns an offset of 20 into 61.5.
                float morph = actualRect.getHeight() / original.getHeight();
                newRect.top = actualRect.top + morph * (originalRect.top - original.top);
                newRect.bottom = newRect.top + originalRect.getHeight();
            }
        }
        return newRect;
    }

    private void createItemViews() {
        // Clearing first lets each layout rebuild the items without duplicates.
        removeAllViews();
        int separationWith = mFeedBlock.isSeparationLine() ? Math.round(pxFromDp(mFeedBlock.getSeparationLineThickness())) : 0;
        // Each slot includes its separator, so with 246px and 3 articles every slot is 82px and
        // the item itself is 80px.
        int height = Math.round(mRect.getHeight() / mArticles.size());
        int width = Math.round(mRect.getWidth());
        for (final Article article : mArticles) {
            final int index = mArticles.indexOf(article);
            FrameLayout itemFrameLayout = createItemView(article, index);
            itemFrameLayout.setX(0);
            itemFrameLayout.setY(height * index);
            LayoutParams params = new LayoutParams(width, height - separationWith);
            itemFrameLayout.setLayoutParams(params);
            addView(itemFrameLayout);

            //add a spacer between item views
            if (mFeedBlock.isSeparationLine() && index < mArticles.size()) {
                View view = new View(getContext());
                view.setX(0);
                // Sits at the end of each slot, for example at y 80 in a first slot of 82px with a
                // 2px line.
                view.setY(height * (index + 1) - separationWith);
                LayoutParams lp = new LayoutParams(width, separationWith);
                view.setLayoutParams(lp);
                view.setBackgroundColor(mFeedBlock.getSeparationLineColor());
                addView(view);
            }
            // Each item reports its own article to onRssLinkActivated; the whole-view click is
            // turned off by getOnClickListener.
            if (mFeedBlock.hasLink()) {
                itemFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Article selectedArticle = mArticles.get(index);
                        final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
                        if (fragment instanceof LinkHandler) {
                            ((LinkHandler) fragment).onRssLinkActivated(mFeedBlock, FeedView.this, selectedArticle);
                        }
                    }
                });
            }
        }
    }

    private FrameLayout createItemView(Article article, int index) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        int stripColor = mFeedBlock.getBackgroundColor();
        // With alternating colours, even indices use the background colour and odd ones the
        // alternate colour.
        frameLayout.setBackgroundColor(mFeedBlock.isAlternateColor() ? (index % 2 == 0 ? mFeedBlock.getBackgroundColor() : mFeedBlock.getAlternateBackgroundColor()) : stripColor);
        // Walks the elements last to first, so earlier entries are added later and drawn above
        // later ones in the FrameLayout.
        for (int i = mFeedBlock.getFeedElements().size(); i > 0; i--) {
            FeedBlock.FeedElement feedElement = (FeedBlock.FeedElement) mFeedBlock.getFeedElements().get(i - 1);
            View element = null;
            // Unknown types produce no view and are skipped below.
            switch (feedElement.type()) {
                case "Text":
                    TextView textView = new TextView(getContext());
                    element = textView;
                    textView.setSingleLine(false);
                    textView.setTextColor(feedElement.getFontColor());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedElement.getFontSize());
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // The article extra named by the element supplies the text.
                    textView.setText(article.getExtraString(feedElement.element()));
                    fixTextCutting(textView);
                    break;
                case "Link":
                    // A transparent frame that only catches taps; it keeps the URL in its tag for
                    // the click handler.
                    FrameLayout linkViewLayout = new FrameLayout(getContext());
                    element = linkViewLayout;
                    String url = article.getExtraString(feedElement.element());
                    linkViewLayout.setTag(url);
                    linkViewLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag() != null) {
                                final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
                                if (fragment instanceof LinkHandler) {
                                    final String selectedUrl = (String) view.getTag();
                                    // Internal links go to onInternalLinkActivated; all others
                                    // open as web links with the block's transition.
                                    if (LinkParser.isInternal(selectedUrl)) {
                                        if (fragment instanceof LinkHandler) {
                                            ((LinkHandler) fragment).onInternalLinkActivated(selectedUrl);
                                        }
                                    } else {
                                        ((LinkHandler) fragment).openWebLink(selectedUrl, mFeedBlock.getTransition());
                                    }
                                }
                            }
                        }
                    });
                    break;
                case "Image":
                    ImageView imageView = new ImageView(getContext());
                    element = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String imageUrl = "";
                    if (feedElement.element().equalsIgnoreCase("image")) {
                        imageUrl = article.getExtraString(feedElement.element());
                    } else if (feedElement.element().equalsIgnoreCase("media:content")) {
                        imageUrl = article.getExtraString(feedElement.element());
                    } else if (feedElement.element().equalsIgnoreCase(feedElement.element())) {
                        imageUrl = article.getExtraString(feedElement.element());
                    }
                    // Picasso loads only a non-null, non-empty URL and leaves the image empty
                    // otherwise.
                    if (imageUrl != null && !imageUrl.isEmpty())
                        Picasso.get()
                                .load(imageUrl)
                                .into(imageView);
                    break;
            }
            if (element != null) {
                // Frames are fractions of one item slot, so left 0.1 on a 300px width gives x 30,
                // and top 0.25 on an 82px slot gives y 20.5.
                element.setX(feedElement.frame().left * mRect.getWidth());
                element.setY(feedElement.frame().top * mRect.getHeight() / mArticles.size());

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Math.round(mRect.getWidth() * feedElement.frame().getWidth()), Math.round(mRect.getHeight() * feedElement.frame().getHeight() / mArticles.size()));
                element.setLayoutParams(layoutParams);
                frameLayout.addView(element);
            }
        }

        return frameLayout;
    }

    /**
     * Caps the text at the number of whole lines that fit, so the last line is not cut off.
     */
    private void fixTextCutting(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int maxLines = -1;

            @Override
            public void onGlobalLayout() {
                // Applies once, on the first layout with real sizes; height 100 and line height 32
                // allow 3 lines, and at least one line is always kept.
                if (maxLines < 0 && textView.getHeight() > 0 && textView.getLineHeight() > 0) {
                    maxLines = textView.getHeight() / textView.getLineHeight();
                    if (maxLines <= 0) maxLines = 1;
                    textView.setMaxLines(maxLines);
                }
            }
        });
    }

    private void setTypeFace(TextView textView, int typeFace) {
        switch (typeFace) {
            case 0:
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 1:
                textView.setTypeface(Typeface.SANS_SERIF);
                break;
            case 2:
                textView.setTypeface(Typeface.SERIF);
                break;
            default:
                textView.setTypeface(Typeface.DEFAULT);
                break;
        }
    }


    @Override
    public void onLoaded(List<Article> articles) {
        // The stored articles are used by the next layoutView. The Grid fragment, if it handles
        // size changes, is told with -1 for both sizes.
        mArticles = articles;
        final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
        if (fragment instanceof BlockSizeChangeHandler) {
            ((BlockSizeChangeHandler) fragment).onBlockSizeChange(-1.0f, -1.0f, this, mFeedBlock);
        }
    }

    @Override
    public void onPreload() {

    }

    /**
     * Nothing changes on failure, so the view keeps any earlier articles or stays empty at its
     * designed size.
     */
    @Override
    public void onLoadFailed() {

    }

    /**
     * Returning null means tapping the feed as a whole does nothing; clicks are handled per item
     * and per Link element.
     */
    @Override
    protected OnClickListener getOnClickListener() {
        return null;
    }


}
