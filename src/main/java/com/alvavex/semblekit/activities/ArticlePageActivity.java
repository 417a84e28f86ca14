/*
 * Builds the block views for an article page and fills each tagged block with text taken from the
 * Article passed in the intent. A block whose text is missing falls back to its plain view.
 */
package com.alvavex.semblekit.activities;

import android.text.TextUtils;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

import java.io.File;
import java.util.ArrayList;

public class ArticlePageActivity extends PageActivity {
    /**
     * The key used to retrieve a Parcelable containing RSS feed element.
     */
    public static final String RSS_FEED_ELEMENT = "RSS_FEED_ELEMENT_KEY";

    @Override
    protected ArrayList<BlockView> createBlockViews(final File root) {
        final File assets = new File(root, "assets");

        // Must be present whenever a block has tags, since its getExtraString is called for them.
        Article element = getIntent().getParcelableExtra(RSS_FEED_ELEMENT);

        mBlockViews.ensureCapacity(mPage.getBlocks().size());

        // Create Views.
        for (Block b : mPage.getBlocks()) {
            final Tags tags = b.getTags();
            BlockView view;
            if (tags != null && tags.getSize() > 0) {
                // Only the first tag is used as the key: a block tagged "title" shows
                // getExtraString("title"), or its plain view if that is null or empty.
                final String key = tags.get(0);
                final String text = element.getExtraString(key);
                if (!TextUtils.isEmpty(text)) {
                    view = b.getView(this, assets, text);
                } else {
                    view = b.getView(this, assets);
                }
            } else {
                view = b.getView(this, assets);
            }
            // Blocks that return no view are skipped.
            if (view != null) {
                mBlockViews.add(view);
                mContentView.addView(view);
            }
        }

        return mBlockViews;
    }
}
