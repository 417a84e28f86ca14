package com.alvavex.semblekit.activities;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleScrollView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.deserializer.BlockDeserializer;
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter;
import com.alvavex.semblekit.model.deserializer.RectDeserializer;
import com.alvavex.semblekit.model.deserializer.TagsDeserializer;
import com.alvavex.semblekit.model.pages.Page;
import com.alvavex.semblekit.utils.Rect;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Shows one grid page (its page.json in the "content-dir" extra) as block views.
 */
public class PageActivity extends Activity {
    private static final String TAG = "PageActivity";

    protected final ArrayList<BlockView> mBlockViews = new ArrayList<>();
    protected Page mPage;
    protected FrameLayout mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File root = new File(getIntent().getStringExtra("content-dir"));
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Block.class, new BlockDeserializer())
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(Rect.class, new RectDeserializer())
                .registerTypeAdapter(Tags.class, new TagsDeserializer())
                .create();
        try (FileReader reader = new FileReader(new File(root, "page.json"))) {
            mPage = gson.fromJson(reader, Page.class);
            if (mPage == null) throw new IOException("page.json is empty");
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Unable to read page.json", e);
            finish();
            return;
        }
        mContentView = new FrameLayout(this);
        mContentView.setBackgroundColor(mPage.getBackgroundColor());
        SembleScrollView scrollView = new SembleScrollView(this, null);
        scrollView.addView(mContentView);
        setContentView(scrollView);

        createBlockViews(root);
        Collections.sort(mBlockViews);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Point size = new Point(metrics.widthPixels, metrics.heightPixels);
        BlockView previous = null;
        float maxBottom = 0f;
        for (BlockView view : mBlockViews) {
            previous = view.layoutView(previous, size);
            maxBottom = Math.max(maxBottom, view.getActualRect().bottom);
        }
        mContentView.setMinimumHeight(Math.max(Math.round(maxBottom - (float) mPage.getBottomMargin() * size.x), size.y));
    }

    protected ArrayList<BlockView> createBlockViews(File root) {
        File assets = new File(root, "assets");
        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for (Block block : mPage.getBlocks()) {
            BlockView view = block.getView(this, assets);
            mBlockViews.add(view);
            mContentView.addView(view);
        }
        return mBlockViews;
    }
}
