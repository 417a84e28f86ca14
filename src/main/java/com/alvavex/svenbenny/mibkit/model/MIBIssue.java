/*
 * Holds one issue's settings as a mutable value that can be sent between Android components: text
 * metadata, display size, navigation and hot-zone options, a table of contents, and lists of
 * verticals, their heights, overlays and playlist items. A caller creates it with a path, fills it
 * through setters and by adding to the lists that the getters return, then parcels it.
 * writeToParcel and readFromParcel must handle the fields in exactly the same order, or every
 * later field is read from the wrong bytes. setDevice derives the width and height from a device
 * string, and the hot-zone bits are only ever added with OR. equals and hashCode take every field
 * into account, so two issues are equal only when all their settings match.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parcelable model of one issue; the CREATOR below rebuilds it through the private parcel
 * constructor.
 */
public final class MIBIssue implements Parcelable {

    private String mBrand;
    private String mDirectory;
    private String mIssueGUID;
    private String mIssueLongDescription;
    private String mIssueShortDescription;
    private String mVersion;
    /**
     * Raw device string, stored as given; setDevice also derives mIssueHeight and mIssueWidth from
     * it.
     */
    private String mDevice;
    private String mTitle;
    private String mDescription;
    private String mSlug;
    private String mBaseAssetsUrl;
    private String mReleasedAt;
    private int mOrientation;
    private boolean mLongPressOnly;
    private boolean mIssueNavigationIndicatorsDisabled;
    private boolean mDeckViewSlideIndicatorsDisabled;
    private int mTocWidth;
    private int mTocHeight;
    /**
     * Height and width start at 1024 and 768, and setDevice either parses them from the device
     * string or resets them to those values.
     */
    private int mIssueHeight;
    private int mIssueWidth;
    /**
     * Set by the public constructor and by setMIBPath, and carried through parcels.
     */
    private String mMIBPath;
    private boolean mSearchEnable;

    /**
     * Live list: getVerticalList hands out this same instance, so entries that callers add are
     * stored here and are parceled, compared and hashed.
     */
    private ArrayList<VerticalListElement> mVerticals;
    /**
     * Exposed as a live list through getVerticalHeightList, like mVerticals; nothing in this class
     * checks that its size matches mVerticals.
     */
    private ArrayList<Float> mVerticalHeights;
    private ArrayList<VerticalListElement> mOverlays;
    /**
     * Only grows through addPlaylistMedia; readers get an unmodifiable view, so this class
     * controls every insertion.
     */
    private ArrayList<PlaylistItem> mPlaylistMedia;

    /**
     * getNavigationTypeFromString parses these from text, but parcels store the constant's own
     * name, which readFromParcel turns back into a value with valueOf.
     */
    public static enum NavigationType {
        Default,
        Manual,
        Links,
        LinksNoChrome,
        LinksScrubber
    }

    /**
     * Stays null until setNavigationType is called; a null value is written as absent and read
     * back as null.
     */
    private NavigationType mNavigationType;

    private boolean mJumpLinkAnimationDisabled = false;

    private float mHotZoneMargin;

    /**
     * Each zone uses its own bit (1, 2, 4), so zones can be combined with OR in mHotZonesFlag and
     * tested with AND.
     */
    public final static int HOTZONE_NONE  = 0;
    public final static int HOTZONE_LEFT  = 0x01;
    public final static int HOTZONE_TOP   = 0x02;
    public final static int HOTZONE_RIGHT = 0x4;
    /**
     * Bitmask of HOTZONE_* values; setHotZoneFlag can only add bits, and nothing in this class
     * clears them.
     */
    private int mHotZonesFlag;

    /**
     * Null means the issue has no table of contents, which is what hasTOC reports.
     */
    private VerticalListElement mTOC;
    private boolean mCompactVerticals = false;
    private boolean mBookmarksEnabled = true;

    // possible items in the overlay
    public static final String OVERLAY = "overlay";
    public static final String A_LAYER = "aLayer";
    public static final String B_LAYER = "bLayer";

    /**
     * Used by Parcel to rebuild issues; each one goes through the private constructor, which calls
     * readFromParcel.
     */
    public static final Creator<MIBIssue> CREATOR = new Creator<MIBIssue>() {

        @Override
        public MIBIssue[] newArray(int size) {
            return new MIBIssue[size];
        }

        @Override
        public MIBIssue createFromParcel(Parcel source) {
            return new MIBIssue(source);
        }
    };

    /**
     * Matches case-insensitively, so "LINKS" gives Links; note that "links-no-chrome" uses hyphens
     * while "links_scrubber" uses an underscore. A null string or any other text gives null, not
     * Default, so callers have to handle null.
     */
    public static NavigationType getNavigationTypeFromString(String type) {
        if(null != type) {
            if(type.equalsIgnoreCase("default")) {
                return NavigationType.Default;
            } else if(type.equalsIgnoreCase("manual")) {
                return NavigationType.Manual;
            } else if(type.equalsIgnoreCase("links")) {
                return NavigationType.Links;
            } else if(type.equalsIgnoreCase("links-no-chrome")) {
                return NavigationType.LinksNoChrome;
            } else if(type.equalsIgnoreCase("links_scrubber")) {
                return NavigationType.LinksScrubber;
            }
        }

        return null;
    }

    /**
     * The field initializers (jump links not disabled, verticals not compact, bookmarks on) run
     * before this body, and readFromParcel then overwrites them with the parceled values.
     */
    private MIBIssue(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Sets the same 1024 by 768 default as setDevice's fallback and creates empty lists, so the
     * list getters and hasPlaylistMedia never see null on an issue built this way.
     */
    public MIBIssue(String mibPath) {
        mIssueHeight = 1024;
        mIssueWidth = 768;
        mJumpLinkAnimationDisabled = false;
        mMIBPath = mibPath;
        mVerticals            = new ArrayList<VerticalListElement>();
        mOverlays             = new ArrayList<VerticalListElement>();
        mVerticalHeights      = new ArrayList<Float>();
        mPlaylistMedia        = new ArrayList<PlaylistItem>();
        mBookmarksEnabled     = true;
    }

    public final String getBrand() {
        return mBrand;
    }

    public final void setBrand(String brand) {
        this.mBrand = brand;
    }

    public final String getDirectory() {
        return mDirectory;
    }

    public final void setDirectory(String directory) {
        this.mDirectory = directory;
    }

    public final String getIssueGUID() {
        return mIssueGUID;
    }

    public final void setIssueGUID(String issueGUID) {
        this.mIssueGUID = issueGUID;
    }

    public final String getIssueLongDescription() {
        return mIssueLongDescription;
    }

    public final void setIssueLongDescription(String issueLongDescription) {
        this.mIssueLongDescription = issueLongDescription;
    }

    public final String getIssueShortDescription() {
        return mIssueShortDescription;
    }

    public final void setIssueShortDescription(String issueShortDescription) {
        this.mIssueShortDescription = issueShortDescription;
    }

    public final String getVersion() {
        return mVersion;
    }

    public final void setVersion(String version) {
        this.mVersion = version;
    }

    public final String getDevice() {
        return mDevice;
    }

    /**
     * The size is taken from the second '_'-separated segment. For example "tablet_2048x1536_v2"
     * gives height 2048 and width 1536. A null or empty string resets the size to 1024 by 768. A
     * non-empty string with fewer than two segments leaves the previous size unchanged.
     */
    public final void setDevice(String deviceString, DisplayMetrics displayMetrics) {
        mDevice = deviceString;

        if(mDevice != null && mDevice.length() > 0) {
            LogUtils.d("Issue", "device: " + mDevice);

            // SimpleStringSplitter also yields empty segments, so "_800x600" still puts "800x600"
            // in the second position.
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
            splitter.setString(mDevice);

            // the second segment holds the resolution as "<height>x<width>"
            int counter = 0;
            // The counter skips the first segment; break stops the loop once the second has been
            // parsed, so any later segments are ignored.
            for(String segment : splitter){
                if(counter == 1) {
                    // The resolution must hold two numbers separated by "x". If either number is
                    // missing or not an integer, Integer.valueOf or the array access throws, and
                    // the exception leaves this method.
                    String[] resolution = segment.split("x");
                    mIssueHeight = Integer.valueOf(resolution[0]);
                    mIssueWidth = Integer.valueOf(resolution[1]);
                    break;
                }
                counter++;
            }
        } else {
            // Same defaults as the public constructor, so clearing the device string also restores
            // the default size.
            mIssueHeight = 1024;
            mIssueWidth = 768;
        }
    }

    public final String getTitle() {
        return mTitle;
    }

    public final void setTitle(String title) {
        this.mTitle = title;
    }

    public final String getDescription() {
        return mDescription;
    }

    public final void setDescription(String description) {
        this.mDescription = description;
    }

    public final String getSlug() {
        return mSlug;
    }

    public final void setSlug(String slug) {
        this.mSlug = slug;
    }

    public final String getBaseAssetsUrl() {
        return mBaseAssetsUrl;
    }

    public final void setBaseAssetsUrl(String baseAssetsUrl) {
        this.mBaseAssetsUrl = baseAssetsUrl;
    }

    public final String getReleasedAt() {
        return mReleasedAt;
    }

    public final void setReleasedAt(String releasedAt) {
        this.mReleasedAt = releasedAt;
    }

    public final int getOrientation() {
        return mOrientation;
    }

    public final void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    public final boolean getLongPressOnly() {
        return mLongPressOnly;
    }

    public final void setLongPressOnly(boolean longPressOnly) {
        this.mLongPressOnly = longPressOnly;
    }

    public final boolean isIssueNavigationIndicatorsDisabled() {
        return mIssueNavigationIndicatorsDisabled;
    }

    public final boolean isSearchEnable() {
        return mSearchEnable;
    }

    public final void setSearchEnable(boolean searchEnable) {
        mSearchEnable = searchEnable;
    }

    public final void setIssueNavigationIndicatorsDisabled(boolean issueNavigationIndicatorsDisabled) {
        this.mIssueNavigationIndicatorsDisabled = issueNavigationIndicatorsDisabled;
    }

    public final boolean isDeckViewSlideIndicatorsDisabled() {
        return mDeckViewSlideIndicatorsDisabled;
    }

    public final void setDeckViewSlideIndicatorsDisabled(boolean deckViewSlideIndicatorsDisabled) {
        this.mDeckViewSlideIndicatorsDisabled = deckViewSlideIndicatorsDisabled;
    }

    public final int getTocWidth() {
        return mTocWidth;
    }

    public final void setTocWidth(int tocWidth) {
        this.mTocWidth = tocWidth;
    }

    public final int getTocHeight() {
        return mTocHeight;
    }

    public final void setTocHeight(int tocHeight) {
        this.mTocHeight = tocHeight;
    }

    public final int getIssueHeight() {
        return mIssueHeight;
    }

    public final int getIssueWidth() {
        return mIssueWidth;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public final ArrayList<VerticalListElement> getVerticalList() {
        return mVerticals;
    }

    /**
     * Scans the verticals in order and returns the name of the first one whose link equals the
     * argument. If no link matches, or the list is empty, it returns null.
     */
    public final String getVerticalNameFromLink(String link) {
        for(VerticalListElement vertical : mVerticals) {
            if(vertical.getLink().equals(link)) {
                return vertical.getName();
            }
        }

        return null;
    }

    public final ArrayList<Float> getVerticalHeightList() {
        return mVerticalHeights;
    }

    /**
     * Lists only part of the state: navigation type, hot zones, TOC, playlist, heights and path
     * are not shown.
     */
    @Override
    public final String toString() {
        return "Issue ["
                + "mBrand=" + mBrand + ", mDirectory=" + mDirectory + ", mIssueGUID=" + mIssueGUID
                + ", mIssueLongDescription=" + mIssueLongDescription + ", mIssueShortDescription="
                + mIssueShortDescription + ", mVersion=" + mVersion + ", mDevice=" + mDevice
                + ", mTitle=" + mTitle + ", mDescription=" + mDescription + ", mSlug=" + mSlug
                + ", mBaseAssetsUrl=" + mBaseAssetsUrl + ", mReleasedAt=" + mReleasedAt
                + ", mOrientation=" + mOrientation + ", mLongPressOnly=" + mLongPressOnly
                + ", mIssueNavigationIndicatorsDisabled=" + mIssueNavigationIndicatorsDisabled
                + ", mDeckViewSlideIndicatorsDisabled="   + mDeckViewSlideIndicatorsDisabled
                + ", mTocWidth=" + mTocWidth + ", mTocHeight=" + mTocHeight
                + ", mIssueHeight=" + mIssueHeight + ", mIssueWidth=" + mIssueWidth
                + ", mOverlays=" + mOverlays
                + ", mSearchEnable=" + mSearchEnable
                + ", mVerticals=" + mVerticals + "]";
    }

    public final String getMIBPath() {
        return mMIBPath;
    }

    public final void setMIBPath(String mibPath) {
        mMIBPath = mibPath;
    }

    public final ArrayList<VerticalListElement> getOverlay() {
        return mOverlays;
    }

    public final void setNavigationType(NavigationType type) {
        mNavigationType = type;
    }

    public final NavigationType getNavigationType() {
        return mNavigationType;
    }

    public final void setJumpLinkAnimationDisabled(boolean jumpLinkAnimationDisabled) {
        mJumpLinkAnimationDisabled = jumpLinkAnimationDisabled;
    }

    public final boolean isJumpLinkAnimationDisabled() {
        return mJumpLinkAnimationDisabled;
    }

    public final void setHotZoneMargin(float hotZoneMargin) {
        mHotZoneMargin = hotZoneMargin;
    }

    public final float getHotZoneMargin() {
        return mHotZoneMargin;
    }

    /**
     * Adds the given bits with OR and returns the combined mask. For example, LEFT (1) and then
     * RIGHT (4) gives 5. Passing HOTZONE_NONE leaves the mask unchanged.
     */
    public final int setHotZoneFlag(int flag) {
        mHotZonesFlag = flag | mHotZonesFlag;

        return mHotZonesFlag;
    }

    public final int getHotZoneFlags() {
        return mHotZonesFlag;
    }

    /**
     * True if any of the given bits are set. With a mask of 5, TOP (2) gives 5 & 2 = 0, so false.
     * HOTZONE_NONE always gives false.
     */
    public final boolean isHotZoneFlagSet(int flagToCheck) {
        return (flagToCheck & mHotZonesFlag) != 0;
    }

    public final void setTOC(VerticalListElement toc) {
        mTOC = toc;
    }

    public final VerticalListElement getTOC() {
        return mTOC;
    }

    public final boolean hasTOC() {
        return (mTOC != null);
    }

    public final void setCompactVerticals(boolean compactVerticals) {
        mCompactVerticals = compactVerticals;
    }

    public final boolean isVerticalsCompact() {
        return mCompactVerticals;
    }

    /**
     * Relies on mPlaylistMedia not being null, which holds after either constructor as long as a
     * parcel wrote a list there.
     */
    public final boolean hasPlaylistMedia() {
        return !mPlaylistMedia.isEmpty();
    }

    public final void addPlaylistMedia(PlaylistItem playlistItem) {
        mPlaylistMedia.add(playlistItem);
    }

    /**
     * Read-only view of the live list: items added later through addPlaylistMedia show up in it,
     * but callers cannot change it through the view.
     */
    public final List<PlaylistItem> getPlaylistMedia() {
        return Collections.unmodifiableList(mPlaylistMedia);
    }

    public final boolean isBookmarksEnabled() {
        return mBookmarksEnabled;
    }

    public final void setBookmarksEnabled(boolean bookmarksEnabled) {
        mBookmarksEnabled = bookmarksEnabled;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The order of the writes below is the wire format: readFromParcel reads the same fields in
     * the same order. Adding or moving a field means changing both methods together.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBrand);
        dest.writeString(mDirectory);
        dest.writeString(mIssueGUID);
        dest.writeString(mIssueLongDescription);
        dest.writeString(mIssueShortDescription);
        dest.writeString(mVersion);
        dest.writeString(mDevice);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mSlug);
        dest.writeString(mBaseAssetsUrl);
        dest.writeString(mReleasedAt);
        dest.writeInt(mOrientation);
        dest.writeString(mMIBPath);
        // Booleans are written as single bytes (1 or 0), which readFromParcel turns back into
        // booleans by testing for a value greater than 0.
        dest.writeByte((byte) (mLongPressOnly ? 1 : 0));
        dest.writeByte((byte) (mIssueNavigationIndicatorsDisabled ? 1 : 0));
        dest.writeByte((byte) (mDeckViewSlideIndicatorsDisabled ? 1 : 0));
        dest.writeInt(mTocWidth);
        dest.writeInt(mTocHeight);
        dest.writeInt(mIssueHeight);
        dest.writeInt(mIssueWidth);

        // Lists are written with writeList; readFromParcel reads each one with the class loader of
        // its element type.
        dest.writeList(mVerticals);
        dest.writeList(mVerticalHeights);
        dest.writeList(mOverlays);
        // readFromParcel expects a presence byte here, followed by the constant's name only when
        // that byte is greater than 0.
        MIBUtils.checkAndWriteEnum(mNavigationType, dest);
        dest.writeByte((byte) (mJumpLinkAnimationDisabled ? 1 : 0));
        dest.writeFloat(mHotZoneMargin);
        // Written as a Parcelable so that a null TOC can be written and is read back as null.
        dest.writeParcelable(mTOC, flags);
        dest.writeByte((byte) (mCompactVerticals ? 1 : 0));
        dest.writeByte((byte) (mBookmarksEnabled ? 1 : 0));
        dest.writeList(mPlaylistMedia);
        dest.writeByte((byte) (mSearchEnable ? 1 : 0));
        dest.writeInt(mHotZonesFlag);
    }

    /**
     * Mirrors writeToParcel one field at a time; any difference in order or type would misread
     * everything that follows.
     */
    private void readFromParcel(Parcel source) {
        mBrand = source.readString();
        mDirectory = source.readString();
        mIssueGUID = source.readString();
        mIssueLongDescription = source.readString();
        mIssueShortDescription = source.readString();
        mVersion = source.readString();
        mDevice = source.readString();
        mTitle = source.readString();
        mDescription = source.readString();
        mSlug = source.readString();
        mBaseAssetsUrl = source.readString();
        mReleasedAt = source.readString();
        mOrientation = source.readInt();
        mMIBPath = source.readString();
        mLongPressOnly = source.readByte() > 0;
        mIssueNavigationIndicatorsDisabled = source.readByte() > 0;
        mDeckViewSlideIndicatorsDisabled = source.readByte() > 0;
        mTocWidth = source.readInt();
        mTocHeight = source.readInt();
        mIssueHeight = source.readInt();
        mIssueWidth = source.readInt();
        // Class loaders are passed so that the list elements can be recreated with the app's own
        // classes.
        mVerticals = source.readArrayList(VerticalListElement.class.getClassLoader());
        mVerticalHeights = source.readArrayList(Float.class.getClassLoader());
        mOverlays = source.readArrayList(VerticalListElement.class.getClassLoader());

        // When the byte is 0, mNavigationType keeps its default of null. A name that matches no
        // constant makes valueOf throw.
        boolean hasNavigationType = source.readByte() > 0;
        if(hasNavigationType) {
            mNavigationType = NavigationType.valueOf(source.readString());
        }

        mJumpLinkAnimationDisabled = source.readByte() > 0;
        mHotZoneMargin = source.readFloat();
        // Reads the TOC written by writeParcelable, using the class loader of VerticalListElement,
        // and may return null.
        mTOC = source.readParcelable(VerticalListElement.class.getClassLoader());
        mCompactVerticals = source.readByte() > 0;
        mBookmarksEnabled = source.readByte() > 0;
        mPlaylistMedia    = source.readArrayList(PlaylistItem.class.getClassLoader());
        mSearchEnable     = source.readByte() > 0;
        mHotZonesFlag     = source.readInt();
    }

    /**
     * Two issues are equal only if every field matches, compared in the order below. Strings,
     * lists and the TOC are compared with null-aware equals, and primitive fields with ==.
     */
    @Override
    public final boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        MIBIssue issue = (MIBIssue) o;

        if(mBookmarksEnabled != issue.mBookmarksEnabled) return false;
        if(mCompactVerticals != issue.mCompactVerticals) return false;
        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, unlike ==.
        if((Float.compare(issue.mHotZoneMargin, mHotZoneMargin) != 0)) return false;
        if(mHotZonesFlag != issue.mHotZonesFlag) return false;
        if(mIssueHeight != issue.mIssueHeight) return false;
        if(mIssueWidth != issue.mIssueWidth) return false;
        if(mJumpLinkAnimationDisabled != issue.mJumpLinkAnimationDisabled) return false;
        if(mLongPressOnly != issue.mLongPressOnly) return false;
        if(mIssueNavigationIndicatorsDisabled != issue.mIssueNavigationIndicatorsDisabled)
            return false;
        if(mDeckViewSlideIndicatorsDisabled != issue.mDeckViewSlideIndicatorsDisabled)
            return false;
        if(mTocHeight != issue.mTocHeight) return false;
        if(mTocWidth != issue.mTocWidth) return false;
        if(mBaseAssetsUrl != null
                ? !mBaseAssetsUrl.equals(issue.mBaseAssetsUrl)
                : issue.mBaseAssetsUrl != null) return false;
        if(mBrand != null ? !mBrand.equals(issue.mBrand) : issue.mBrand != null) return false;
        if(mDescription != null
                ? !mDescription.equals(issue.mDescription)
                : issue.mDescription != null) return false;
        if(mDevice != null ? !mDevice.equals(issue.mDevice) : issue.mDevice != null) return false;
        if(mDirectory != null
                ? !mDirectory.equals(issue.mDirectory)
                : issue.mDirectory != null) return false;
        if(mIssueGUID != null
                ? !mIssueGUID.equals(issue.mIssueGUID)
                : issue.mIssueGUID != null) return false;
        if(mIssueLongDescription != null
                ? !mIssueLongDescription.equals(issue.mIssueLongDescription)
                : issue.mIssueLongDescription != null) return false;
        if(mIssueShortDescription != null
                ? !mIssueShortDescription.equals(issue.mIssueShortDescription)
                : issue.mIssueShortDescription != null) return false;
        if(mMIBPath != null ? !mMIBPath.equals(issue.mMIBPath) : issue.mMIBPath != null)
            return false;
        // Enum constants are singletons, so comparing references is enough and also handles null.
        if(mNavigationType != issue.mNavigationType) return false;
        if(mOrientation != issue.mOrientation) return false;
        if(mOverlays != null ? !mOverlays.equals(issue.mOverlays) : issue.mOverlays != null)
            return false;
        if(mPlaylistMedia != null
                ? !mPlaylistMedia.equals(issue.mPlaylistMedia)
                : issue.mPlaylistMedia != null) return false;
        if(mReleasedAt != null
                ? !mReleasedAt.equals(issue.mReleasedAt)
                : issue.mReleasedAt != null) return false;
        if(mSlug != null ? !mSlug.equals(issue.mSlug) : issue.mSlug != null) return false;
        if(mTOC != null ? !mTOC.equals(issue.mTOC) : issue.mTOC != null) return false;
        if(mTitle != null ? !mTitle.equals(issue.mTitle) : issue.mTitle != null) return false;
        if(mVersion != null ? !mVersion.equals(issue.mVersion) : issue.mVersion != null)
            return false;
        if(mVerticalHeights != null
                ? !mVerticalHeights.equals(issue.mVerticalHeights)
                : issue.mVerticalHeights != null) return false;
        if(mVerticals != null
                ? !mVerticals.equals(issue.mVerticals)
                : issue.mVerticals != null) return false;
        // Search is the last field checked; reaching this line means every other field already
        // matched.
        return mSearchEnable == issue.mSearchEnable;

    }

    /**
     * Mixes every field that equals compares with the usual multiply-by-31 scheme, so equal issues
     * always get the same hash.
     */
    @Override
    public final int hashCode() {
        // Starts from the hot-zone mask rather than a constant; after that each field is folded in
        // as result = 31 * result + fieldHash.
        int result = mHotZonesFlag;
        result = 31 * result + (mBrand != null ? mBrand.hashCode() : 0);
        result = 31 * result + (mDirectory != null ? mDirectory.hashCode() : 0);
        result = 31 * result + (mIssueGUID != null ? mIssueGUID.hashCode() : 0);
        result = 31 * result + (mIssueLongDescription != null ? mIssueLongDescription.hashCode() : 0);
        result = 31 * result + (mIssueShortDescription != null ? mIssueShortDescription.hashCode() : 0);
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mDevice != null ? mDevice.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mSlug != null ? mSlug.hashCode() : 0);
        result = 31 * result + (mBaseAssetsUrl != null ? mBaseAssetsUrl.hashCode() : 0);
        result = 31 * result + (mReleasedAt != null ? mReleasedAt.hashCode() : 0);
        result = 31 * result + mOrientation;
        result = 31 * result + (mLongPressOnly ? 1 : 0);
        result = 31 * result + (mIssueNavigationIndicatorsDisabled ? 1 : 0);
        result = 31 * result + (mDeckViewSlideIndicatorsDisabled ? 1 : 0);
        result = 31 * result + mTocWidth;
        result = 31 * result + mTocHeight;
        result = 31 * result + mIssueHeight;
        result = 31 * result + mIssueWidth;
        result = 31 * result + (mVerticals != null ? mVerticals.hashCode() : 0);
        result = 31 * result + (mVerticalHeights != null ? mVerticalHeights.hashCode() : 0);
        result = 31 * result + (mOverlays != null ? mOverlays.hashCode() : 0);
        result = 31 * result + (mNavigationType != null ? mNavigationType.hashCode() : 0);
        result = 31 * result + (mJumpLinkAnimationDisabled ? 1 : 0);
        result = 31 * result + (mMIBPath != null ? mMIBPath.hashCode() : 0);
        // -0.0f == +0.0f holds, so both zeros hash to 0 even though equals tells them apart; other
        // values use their bit pattern.
        result = 31 * result + (mHotZoneMargin != +0.0f ? Float.floatToIntBits(mHotZoneMargin) : 0);
        result = 31 * result + (mTOC != null ? mTOC.hashCode() : 0);
        result = 31 * result + (mCompactVerticals ? 1 : 0);
        result = 31 * result + (mBookmarksEnabled ? 1 : 0);
        // List hashes depend on the hash of every element and on the element order.
        result = 31 * result + (mPlaylistMedia != null ? mPlaylistMedia.hashCode() : 0);
        result = 31 * result + (mSearchEnable ? 1 : 0);
        return result;
    }
}
