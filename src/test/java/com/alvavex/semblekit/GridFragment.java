package com.alvavex.semblekit;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

import java.util.ArrayList;
import java.util.List;

/** The "Grid" fragment block views call back, as the app's grid page fragment is: it records the calls. */
public class GridFragment extends Fragment implements LinkHandler, BlockSizeChangeHandler {
    public final List<Object> calls = new ArrayList<>();

    public static GridFragment attachTo(FragmentActivity activity) {
        GridFragment grid = new GridFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(grid, "Grid").commit();
        activity.getFragmentManager().executePendingTransactions();
        BlockView.getFragmentManager(fm);
        FeedView.getFragmentManager(fm);
        SembleWebViewClient.getFragmentManager(fm);
        return grid;
    }

    @Override
    public void onLinkActivated(Block link, BlockView blockView) {
        calls.add(link);
    }

    @Override
    public void onInternalLinkActivated(String internalPageId) {
        calls.add(internalPageId);
    }

    @Override
    public void onRssLinkActivated(Block block, BlockView blockView, Article article) {
        calls.add(article);
    }

    @Override
    public void openWebLink(String url, int transition) {
        calls.add(url);
    }

    @Override
    public void onBlockSizeChange(float newWidth, float newHeight, BlockView blockView, Block block) {
        calls.add(block);
        blockView.layoutView(null, new Point(1000, 2000));
    }
}
