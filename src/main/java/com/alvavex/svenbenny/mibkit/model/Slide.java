package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A slide with an id, a height, a background color stored as an int, an ordered list of Block
 * items and an id for a sync slide. It is Parcelable, and writeToParcel and readFromParcel handle
 * the same five fields in the same order.
 */
public class Slide implements Parcelable
{
	private String mId;
	private int mHeight;
	private int mBackgroundColor;
	private ArrayList<Block> mBlockList;
	private String mSyncSlideId;

	public Slide()
	{
		super();
		// A new slide starts with an empty list, so getBlockList never returns null until
		// setBlockList sets one.
		mBlockList = new ArrayList<Block>();
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		this.mId = id;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		this.mHeight = height;
	}

	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor)
	{
		this.mBackgroundColor = backgroundColor;
	}

	/**
	 * Returns the field itself and not a copy, so any change the caller makes to the list changes
	 * this slide.
	 */
	public ArrayList<Block> getBlockList()
	{
		return mBlockList;
	}

	public void setBlockList(ArrayList<Block> blocks)
	{
		this.mBlockList = blocks;
	}

	public String getSyncSlideId()
	{
		return mSyncSlideId;
	}

	public void setSyncSlideId(String id)
	{
		this.mSyncSlideId = id;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeInt(mHeight);
		dest.writeInt(mBackgroundColor);
		// The whole list is written as one value; readFromParcel rebuilds it with readArrayList,
		// using Block's class loader to restore the elements.
		dest.writeList(mBlockList);
		dest.writeString(mSyncSlideId);
	}

	/**
	 * Parcelable requires a static CREATOR field that generates instances of
	 * your Parcelable class from a Parcel.
	 */
	public static final Parcelable.Creator<Slide> CREATOR = new Parcelable.Creator<Slide>()
	{
		@Override
		public Slide createFromParcel(Parcel source)
		{
			return new Slide(source);
		}

		@Override
		public Slide[] newArray(int size)
		{
			return new Slide[size];
		}
	};

	private void readFromParcel(Parcel source)
	{
		mId = source.readString();
		mHeight = source.readInt();
		mBackgroundColor = source.readInt();
		mBlockList = source.readArrayList(Block.class.getClassLoader());
		mSyncSlideId = source.readString();
	}

	/**
	 * Private constructor used by the static CREATOR field to generate a Slide
	 * object from a Parcel.
	 * 
	 * @param source
	 *            Parcel object passed to the CREATOR
	 */
	private Slide(Parcel source)
	{
		readFromParcel(source);
	}
}
