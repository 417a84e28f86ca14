/*
 * Models a single PDF block: where it sits (x, y, width, height), which page it shows, its
 * animation count, a numeric type code and shared-asset data, all held in plain fields behind
 * getters and setters. getTypeFromString turns string codes into those type constants.
 * writeToParcel and readFromParcel carry the block across a Parcel, and the two must keep the same
 * field order. getView returns an ImageView subclass that checks the drawn bitmap against the
 * hardware canvas limits and drops to a software layer when the bitmap is too large.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PdfBlock extends AbstractBlockItem
{
	/**
	 * Maps the exact strings "0", "1" and "2" to the type constants 0, 1 and 2; null or any other
	 * text, such as "3" or " 1", gives -1.
	 */
	public static int getTypeFromString(String type)
	{
		if (type == null)
		{
			return -1;
		}
		else if (type.equals("0"))
		{
			return TYPE_SINGLE_CONTROL_ELEMENT;
		}
		else if (type.equals("1"))
		{
			return TYPE_DUAL_CONTROL_ELEMENT;
		}
		else if (type.equals("2"))
		{
			return TYPE_SEQUENCE_CONTROL_ELEMENT;
		}
		return -1;
	}

	// Type constants
	public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;
	public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;
	public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;

	private int mX = 0;
	private int mY = 0;
	private int mHeight = 0;
	private int mWidth = 0;
	private int mAnimationCount = 0;
	/**
	 * -1 means no type, which is the same value getTypeFromString returns for an unknown code.
	 */
	private int mType = -1;
	private int mPageNumber = 0;
	private String mSharedAssetVerticalId = null;
	private boolean mSharedAsset = false;

	public PdfBlock()
	{
		super();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written in a fixed order that readFromParcel reads back one for one; adding a
		// field to only one side shifts every read after it.
		dest.writeParcelable(mUri, flags);
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeInt(mAnimationCount);
		dest.writeInt(mType);
		dest.writeInt(mPageNumber);
		dest.writeString(mSharedAssetVerticalId);
		// The boolean is stored as a byte because readFromParcel rebuilds it with readByte() > 0.
		dest.writeByte(mSharedAsset ? (byte) 1 : (byte) 0);
	}

	/*
	 * Parcelable requires a static CREATOR field that generates instances of your Parcelable class from a Parcel.
	 */
	public static final Parcelable.Creator<PdfBlock> CREATOR = new Parcelable.Creator<PdfBlock>()
	{
		@Override
		public PdfBlock createFromParcel(Parcel source)
		{
			return new PdfBlock(source);
		}

		@Override
		public PdfBlock[] newArray(int size)
		{
			return new PdfBlock[size];
		}
	};

	private PdfBlock(Parcel source)
	{
		readFromParcel(source);
	}

	private void readFromParcel(Parcel source)
	{
		// Reads with Uri's class loader so the parcelled Uri can be rebuilt.
		mUri = source.readParcelable(Uri.class.getClassLoader());
		mX = source.readInt();
		mY = source.readInt();
		mHeight = source.readInt();
		mWidth = source.readInt();
		mAnimationCount = source.readInt();
		mType = source.readInt();
		mPageNumber = source.readInt();
		mSharedAssetVerticalId = source.readString();
		mSharedAsset = source.readByte() > 0;
	}

	public int getX()
	{
		return mX;
	}

	public void setX(int x)
	{
		this.mX = x;
	}

	public int getY()
	{
		return mY;
	}

	public void setY(int y)
	{
		this.mY = y;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		this.mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public void setWidth(int width)
	{
		this.mWidth = width;
	}

	public int getAnimationCount()
	{
		return mAnimationCount;
	}

	public void setAnimationCount(int animationCount)
	{
		this.mAnimationCount = animationCount;
	}

	public int getType()
	{
		return mType;
	}

	public void setType(int type)
	{
		this.mType = type;
	}

	public int getPageNumber()
	{
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.mPageNumber = pageNumber;
	}
	
	public String getSharedAssetVerticalId()
	{
		return mSharedAssetVerticalId;
	}

	public void setSharedAssetVerticalId(String sharedAssetVerticalId)
	{
		mSharedAssetVerticalId = sharedAssetVerticalId;
	}

	public boolean isSharedAsset()
	{
		return mSharedAsset;
	}

	public void setSharedAsset(boolean sharedAsset)
	{
		mSharedAsset = sharedAsset;
	}



	@SuppressLint("NewApi")
	@Override
	public ImageView getView(Context context)
	{
		// Each call builds a new view, and because the view class is an inner class, every view
		// keeps a reference to this block.
		return new AlvavexImageView(context);
	}

	static ArrayList<Bitmap> pdfList = new ArrayList<Bitmap>();
	static PdfRenderer mPdfRenderer;
	static PdfRenderer.Page mCurrentPage;
	static ParcelFileDescriptor mFileDescriptor;

	public class AlvavexImageView extends ImageView
	{
		private int mSourceBitmapHeight;
		private int mSourceBitmapWidth;
		private boolean mBitmapSizeSet = false;

		public AlvavexImageView(Context context)
		{
			super(context);
		}

		@Override
		public void onDetachedFromWindow()
		{
			// Stops any pending ImageLoader display into this view and clears its drawable before
			// the view detaches.
			ImageLoader.getInstance().cancelDisplayTask(this);
			setImageDrawable(null);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The size check runs only on a hardware canvas and only until a bitmap size has been
			// recorded; after that, later draws skip it.
			if (canvas.isHardwareAccelerated() && !mBitmapSizeSet)
			{
				Drawable drawable = getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable)
				{
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null)
					{
						// If there is no bitmap yet, both sizes stay 0, the limit test below
						// fails, and the check runs again on the next draw.
						mSourceBitmapWidth = bitmap.getWidth();
						mSourceBitmapHeight = bitmap.getHeight();
						mBitmapSizeSet = true;
					}
				}
				// Fall back to software rendering when the bitmap exceeds the hardware canvas limits
				if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight
						|| canvas.getMaximumBitmapWidth() < mSourceBitmapWidth)
				{
					setLayerType(LAYER_TYPE_SOFTWARE, null);
				}
			}
			super.onDraw(canvas);
		}
	}
}
