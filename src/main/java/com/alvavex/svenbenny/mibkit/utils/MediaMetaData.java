/*
 * Holds the tags a MediaMetadataRetriever reports for one media source, each kept as the raw
 * String the retriever returns, and carries them between components as a Parcelable. setData fills
 * the fields from a retriever. writeToParcel and the private constructor used by CREATOR move all
 * 23 fields in one fixed order. equals and hashCode cover every field, so two instances read from
 * the same source match. Fields are public and may be null wherever the source lacks a tag.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaMetaData implements Parcelable {

    /**
     * Numbers such as duration, bitrate, width and height stay unparsed strings; duration, for
     * instance, is milliseconds as text like 215000, and callers must parse it themselves.
     */
    public String mTitle;
    public String mAlbum;
    public String mAlbumArtist;
    public String mArtist;
    public String mAuthor;
    public String mBitrate;
    public String mTrackNumber;
    public String mCompilation;
    public String mComposer;
    public String mDate;
    public String mDiscNumber;
    public String mDuration;
    public String mGenre;
    public String mHasAudio;
    public String mHasVideo;
    public String mLocation;
    public String mMimeType;
    public String mNumTracks;
    public String mHeight;
    public String mRotation;
    public String mWidth;
    public String mWriter;
    public String mYear;

    /**
     * Creates an instance with every field null, to be filled by setData, by assigning the public
     * fields, or left empty.
     */
    public MediaMetaData() {

    }

    /**
     * The retriever must already have a data source set. extractMetadata returns null for a tag
     * the source lacks, so any field may come back null. Calling setData again overwrites every
     * field except, on older devices, mRotation.
     */
    public void setData(MediaMetadataRetriever mediaMetadataRetriever) {
        mTrackNumber = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        mAlbum = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        mArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        mAuthor = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        mComposer = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        mDate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        mGenre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        mTitle = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        mYear = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        mDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mNumTracks = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        mWriter = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
        mMimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        mAlbumArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        mDiscNumber = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
        mCompilation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
        mHasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        mHasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        mWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        mHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        mBitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        mLocation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);

        // Below API 17, mRotation is left untouched, keeping null on a fresh object or whatever an
        // earlier call or assignment stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Rotation key is only available from API 17
            mRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data carries no field names, so this write order must match readFromParcel field
        // for field; a new field must be added at the same position in both. writeString accepts
        // null and readString returns it as null.
        dest.writeString(mTitle);
        dest.writeString(mAlbum);
        dest.writeString(mAlbumArtist);
        dest.writeString(mArtist);
        dest.writeString(mAuthor);
        dest.writeString(mBitrate);
        dest.writeString(mTrackNumber);
        dest.writeString(mCompilation);
        dest.writeString(mComposer);
        dest.writeString(mDate);
        dest.writeString(mDiscNumber);
        dest.writeString(mDuration);
        dest.writeString(mGenre);
        dest.writeString(mHasAudio);
        dest.writeString(mHasVideo);
        dest.writeString(mLocation);
        dest.writeString(mMimeType);
        dest.writeString(mNumTracks);
        dest.writeString(mHeight);
        dest.writeString(mRotation);
        dest.writeString(mWidth);
        dest.writeString(mWriter);
        dest.writeString(mYear);
    }

    /**
     * Required by the Parcelable contract: Android uses it to rebuild instances and typed arrays
     * when reading a parcel.
     */
    public static final Parcelable.Creator<MediaMetaData> CREATOR = new Creator<MediaMetaData>() {

        @Override
        public MediaMetaData[] newArray(int size) {
            // The array's slots start as null; Android fills them while unparceling.
            return new MediaMetaData[size];
        }

        @Override
        public MediaMetaData createFromParcel(Parcel source) {
            // Delegates to the private constructor, which reads the fields in write order.
            return new MediaMetaData(source);
        }
    };

    /**
     * Only CREATOR calls this, so parcel reading stays in one place.
     */
    private MediaMetaData(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel p) {
        // Reads in exactly the order writeToParcel wrote; any mismatch would shift values into the
        // wrong fields without an error.
        mTitle = p.readString();
        mAlbum = p.readString();
        mAlbumArtist = p.readString();
        mArtist = p.readString();
        mAuthor = p.readString();
        mBitrate = p.readString();
        mTrackNumber = p.readString();
        mCompilation = p.readString();
        mComposer = p.readString();
        mDate = p.readString();
        mDiscNumber = p.readString();
        mDuration = p.readString();
        mGenre = p.readString();
        mHasAudio = p.readString();
        mHasVideo = p.readString();
        mLocation = p.readString();
        mMimeType = p.readString();
        mNumTracks = p.readString();
        mHeight = p.readString();
        mRotation = p.readString();
        mWidth = p.readString();
        mWriter = p.readString();
        mYear = p.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Uses a same-class check rather than instanceof, so a subclass instance never equals a
        // plain MediaMetaData.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaMetaData that = (MediaMetaData) o;

        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not. All 23 fields are checked, the same set hashCode uses, so equal objects always get
        // equal hash codes.
        if (mAlbum != null ? !mAlbum.equals(that.mAlbum) : that.mAlbum != null) return false;
        if (mAlbumArtist != null ? !mAlbumArtist.equals(that.mAlbumArtist) : that.mAlbumArtist != null) return false;
        if (mArtist != null ? !mArtist.equals(that.mArtist) : that.mArtist != null) return false;
        if (mAuthor != null ? !mAuthor.equals(that.mAuthor) : that.mAuthor != null) return false;
        if (mBitrate != null ? !mBitrate.equals(that.mBitrate) : that.mBitrate != null) return false;
        if (mCompilation != null ? !mCompilation.equals(that.mCompilation) : that.mCompilation != null) return false;
        if (mComposer != null ? !mComposer.equals(that.mComposer) : that.mComposer != null) return false;
        if (mDate != null ? !mDate.equals(that.mDate) : that.mDate != null) return false;
        if (mDiscNumber != null ? !mDiscNumber.equals(that.mDiscNumber) : that.mDiscNumber != null) return false;
        if (mDuration != null ? !mDuration.equals(that.mDuration) : that.mDuration != null) return false;
        if (mGenre != null ? !mGenre.equals(that.mGenre) : that.mGenre != null) return false;
        if (mHasAudio != null ? !mHasAudio.equals(that.mHasAudio) : that.mHasAudio != null) return false;
        if (mHasVideo != null ? !mHasVideo.equals(that.mHasVideo) : that.mHasVideo != null) return false;
        if (mHeight != null ? !mHeight.equals(that.mHeight) : that.mHeight != null) return false;
        if (mLocation != null ? !mLocation.equals(that.mLocation) : that.mLocation != null) return false;
        if (mMimeType != null ? !mMimeType.equals(that.mMimeType) : that.mMimeType != null) return false;
        if (mNumTracks != null ? !mNumTracks.equals(that.mNumTracks) : that.mNumTracks != null) return false;
        if (mRotation != null ? !mRotation.equals(that.mRotation) : that.mRotation != null) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mTrackNumber != null ? !mTrackNumber.equals(that.mTrackNumber) : that.mTrackNumber != null) return false;
        if (mWidth != null ? !mWidth.equals(that.mWidth) : that.mWidth != null) return false;
        if (mWriter != null ? !mWriter.equals(that.mWriter) : that.mWriter != null) return false;
        if (mYear != null ? !mYear.equals(that.mYear) : that.mYear != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold, starting from title, with null counted as 0; int
        // overflow wraps. Example: with only mTitle set to a (hash 97), each of the 22 later steps
        // multiplies by 31, giving 97 times 31 to the 22nd power, wrapped to int.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mAlbum != null ? mAlbum.hashCode() : 0);
        result = 31 * result + (mAlbumArtist != null ? mAlbumArtist.hashCode() : 0);
        result = 31 * result + (mArtist != null ? mArtist.hashCode() : 0);
        result = 31 * result + (mAuthor != null ? mAuthor.hashCode() : 0);
        result = 31 * result + (mBitrate != null ? mBitrate.hashCode() : 0);
        result = 31 * result + (mTrackNumber != null ? mTrackNumber.hashCode() : 0);
        result = 31 * result + (mCompilation != null ? mCompilation.hashCode() : 0);
        result = 31 * result + (mComposer != null ? mComposer.hashCode() : 0);
        result = 31 * result + (mDate != null ? mDate.hashCode() : 0);
        result = 31 * result + (mDiscNumber != null ? mDiscNumber.hashCode() : 0);
        result = 31 * result + (mDuration != null ? mDuration.hashCode() : 0);
        result = 31 * result + (mGenre != null ? mGenre.hashCode() : 0);
        result = 31 * result + (mHasAudio != null ? mHasAudio.hashCode() : 0);
        result = 31 * result + (mHasVideo != null ? mHasVideo.hashCode() : 0);
        result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
        result = 31 * result + (mMimeType != null ? mMimeType.hashCode() : 0);
        result = 31 * result + (mNumTracks != null ? mNumTracks.hashCode() : 0);
        result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
        result = 31 * result + (mRotation != null ? mRotation.hashCode() : 0);
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mWriter != null ? mWriter.hashCode() : 0);
        result = 31 * result + (mYear != null ? mYear.hashCode() : 0);
        // The terms are combined in a different order than equals compares them, which does not
        // matter because both cover the same fields.
        return result;
    }
}
