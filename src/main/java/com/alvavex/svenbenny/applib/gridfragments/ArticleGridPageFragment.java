/*
 * A grid page fragment that also carries an RSS feed article, so that tagged blocks can be drawn
 * with a value taken from that article. The factory stores the parent's page id, content directory
 * and transition keys, plus the article as a parcelable. The parent's content loading calls
 * createBlockViews. This override reads the article back and adds each view it gets to the shared
 * block list and the content frame.
 */
package com.alvavex.svenbenny.applib.gridfragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

import java.io.File;
import java.util.ArrayList;

public class ArticleGridPageFragment extends GridPageFragment {
    public static final String RSS_FEED_ELEMENT = "RSS_FEED_ELEMENT_KEY";

    public static ArticleGridPageFragment newInstance(String contentId, String contentUri, int transitionType, Article element) {
        ArticleGridPageFragment fragment = new ArticleGridPageFragment();
        // Supply page id, content directory, transition type and feed element as arguments.
        Bundle args = new Bundle();
        args.putString(EXTRA_PAGE_ID_KEY, contentId);
        args.putString(EXTRA_PAGE_CONTENT_DIRECTORY_KEY, contentUri);
        args.putInt(EXTRA_PAGE_TRANSITION_TYPE_KEY, transitionType);
        args.putParcelable(RSS_FEED_ELEMENT, element);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    ArrayList<BlockView> createBlockViews(File file) {
        File assetsDirectory = new File(file, "assets");

        Bundle args = getArguments();
        final Article feaItem = (Article) args.getParcelable(RSS_FEED_ELEMENT);

        mBlockViews.ensureCapacity(mPage.getBlocks().size());

        for (Block block : mPage.getBlocks()) {
            BlockView blockView = null;
            Tags tags = block.getTags();
            if(tags != null && tags.getSize() > 0) {
                // Only the block's first tag is used, as the key into the article's extra strings.
                // An empty or missing value falls back to the plain view, the same as a block with
                // no tags.
                String filterValue = feaItem.getExtraString(tags.get(0));
                if(!TextUtils.isEmpty(filterValue)) {
                    blockView = block.getView(getActivity(), assetsDirectory, filterValue);
                } else {
                    blockView = block.getView(getActivity(), assetsDirectory);
                    }
            } else {
                blockView = block.getView(getActivity(), assetsDirectory);
            }

            // Unlike the parent, a null view is skipped instead of being added.
            if (blockView != null) {
                mBlockViews.add(blockView);
                mContentView.addView(blockView);
            }
        }

        return mBlockViews;
    }
}
