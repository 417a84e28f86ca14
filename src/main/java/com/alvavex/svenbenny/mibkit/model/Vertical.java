package com.alvavex.svenbenny.mibkit.model;

import android.content.res.Configuration;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One vertical of an issue: its tower and deck (plus the landscape pair of a dual layout) and its settings.
 */
public class Vertical {

    public interface BlockVisitor {
        void visit(AbstractBlockItem item);
    }

    private String mVerticalId;
    private String mArticleId;
    private String mArticlePart;
    private boolean mIncludedInIssuePreview;
    private String mMibVersion;
    private String mPluginVersion;
    private boolean mBookmarkDisabled;
    private boolean mOverlay;
    private boolean mTOC;
    private String mDevice;
    private int mOrientation;
    private boolean mSharingEnabled;
    private URL mSharingURL;
    private String mCustomSharingURL;
    private String mVerticalCustomSharingURL;
    private boolean mDoubleTapEnabled;
    private boolean mTowerFollowsDeck;
    private int mBackgroundColor;
    private int mKnockbackColor;
    private float mKnockbackAlpha;
    private boolean mHasKnockback;
    private boolean mDualLayout;
    private int mLayoutOrientation;
    private Tower mTower;
    private Tower mAltTower;
    private Deck mDeck;
    private Deck mAltDeck;
    private HashMap<String, Block> mClickReferenceHashMap;
    private HashMap<String, Block> mMediaReferenceHashMap;

    public String getVerticalId() {
        return mVerticalId;
    }

    public void setVerticalId(String verticalId) {
        mVerticalId = verticalId;
    }

    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }

    public void setArticlePart(String articlePart) {
        mArticlePart = articlePart;
    }

    public void setIncludedInIssuePreview(boolean included) {
        mIncludedInIssuePreview = included;
    }

    public String getMibVersion() {
        return mMibVersion;
    }

    public void setMibVersion(String mibVersion) {
        mMibVersion = mibVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        mPluginVersion = pluginVersion;
    }

    public void setBookmarkDisabled(boolean disabled) {
        mBookmarkDisabled = disabled;
    }

    public void setOverlay(boolean overlay) {
        mOverlay = overlay;
    }

    public void setTOC(boolean toc) {
        mTOC = toc;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String device) {
        mDevice = device;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setSharingEnabled(boolean enabled) {
        mSharingEnabled = enabled;
    }

    public URL getSharingURL() {
        return mSharingURL;
    }

    public void setSharingURL(URL url) {
        mSharingURL = url;
    }

    public String getCustomSharingURL() {
        return mCustomSharingURL;
    }

    public void setCustomSharingURL(String url) {
        mCustomSharingURL = url;
    }

    public String getVerticalCustomSharingURL() {
        return mVerticalCustomSharingURL;
    }

    public void setVerticalCustomSharingURL(String path) {
        mVerticalCustomSharingURL = path;
    }

    public boolean isDoubleTapEnabled() {
        return mDoubleTapEnabled;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        mDoubleTapEnabled = enabled;
    }

    public void setTowerFollowsDeck(boolean follows) {
        mTowerFollowsDeck = follows;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getKnockbackColor() {
        return mKnockbackColor;
    }

    public void setKnockbackColor(int color) {
        mKnockbackColor = color;
    }

    public float getKnockbackAlpha() {
        return mKnockbackAlpha;
    }

    public void setKnockbackAlpha(float alpha) {
        mKnockbackAlpha = alpha;
    }

    public boolean hasKnockback() {
        return mHasKnockback;
    }

    public void setHasKnockBack(boolean hasKnockback) {
        mHasKnockback = hasKnockback;
    }

    public boolean isDualLayout() {
        return mDualLayout;
    }

    public void setDualLayout(boolean dualLayout) {
        mDualLayout = dualLayout;
    }

    public int getLayoutOrientation() {
        return mLayoutOrientation;
    }

    public void setLayoutOrientation(int orientation) {
        mLayoutOrientation = orientation;
    }

    public Tower getTower() {
        return mTower;
    }

    public void setTower(Tower tower) {
        mTower = tower;
    }

    public Tower getAltTower() {
        return mAltTower;
    }

    public void setAltTower(Tower tower) {
        mAltTower = tower;
    }

    public Deck getDeck() {
        return mDeck;
    }

    public void setDeck(Deck deck) {
        mDeck = deck;
    }

    public Deck getAltDeck() {
        return mAltDeck;
    }

    public void setAltDeck(Deck deck) {
        mAltDeck = deck;
    }

    private boolean useAlt() {
        return mDualLayout && mLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public Tower getActiveTower() {
        return useAlt() ? mAltTower : mTower;
    }

    public Deck getActiveDeck() {
        return useAlt() ? mAltDeck : mDeck;
    }

    public HashMap<String, Block> getClickReferenceHashMap() {
        return mClickReferenceHashMap;
    }

    public void setClickReferenceHashMap(HashMap<String, Block> map) {
        mClickReferenceHashMap = map;
    }

    public HashMap<String, Block> getMediaReferenceHashMap() {
        return mMediaReferenceHashMap;
    }

    public void setMediaReferenceHashMap(HashMap<String, Block> map) {
        mMediaReferenceHashMap = map;
    }

    /** Visits every item of every block of the active tower and deck, slideshow slides included. */
    public void visitAllBlocks(BlockVisitor visitor) {
        ArrayList<Block> blocks = new ArrayList<>();
        Tower tower = getActiveTower();
        if (tower != null && tower.getBlockList() != null) blocks.addAll(tower.getBlockList());
        Deck deck = getActiveDeck();
        if (deck != null && deck.getSlideList() != null) {
            for (Slide slide : deck.getSlideList()) {
                if (slide.getBlockList() != null) blocks.addAll(slide.getBlockList());
            }
        }
        for (Block block : blocks) visit(block, visitor);
    }

    private static void visit(Block block, BlockVisitor visitor) {
        for (AbstractBlockItem item : block.getBlockItemList()) {
            visitor.visit(item);
            if (item instanceof SlideShowBlock) {
                for (Block inner : ((SlideShowBlock) item).getBlocks()) visit(inner, visitor);
            }
        }
    }
}
