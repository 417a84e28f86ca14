/*
 * Turns one parsed Block into Android views inside a FrameLayout parent and returns the views it
 * added. renderBlock takes one of three paths. An empty item list yields a single background or
 * spacer view. A panning or zoomable block yields either a TouchImageView or a ZoomLayout wrapping
 * the image and its clickable areas. Any other block gets one view per item, after which clickable
 * areas and media are raised to the top. Popup blocks first get an InlinePopupView that holds
 * their children. Popup containers and popup-linked clickable areas are recorded in shared static
 * sets and maps, while getBitmap and isFileSizeMoreThanOneMb decide on and perform downsampled
 * decoding of large images.
 */
package com.alvavex.svenbenny.mibkit.renderers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.PdfAsyncImageLoader;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.otaliastudios.zoom.ZoomLayout;

/**
 * Holds only static members; the four static collections are written by every renderBlock call and
 * never cleared in this class, so their entries persist across calls.
 */
public class BlockRenderer
{
	/**
	 * Same value as the literal "5000" passed to VerticalParser.getScaledIntegerFromString in both
	 * image paths; changing this constant alone does not change that threshold.
	 */
	public static final String IMAGE_MAX_HEIGHT = "5000";
	private static String LOG_TAG = BlockRenderer.class.getSimpleName();

	/**
	 * Popup ids collected by popList; tempPopMap maps each of them to its InlinePopupView
	 * container.
	 */
	public static HashSet<String> tempPopupIds = new HashSet();
	public static HashSet<String> tempBlockIds = new HashSet();
	/**
	 * Keyed by block id, so when one block has two popup-linked areas only the last view is kept.
	 */
	public static HashMap<String, View> tempBlockMap = new HashMap();
	/**
	 * Keyed by popup id; rendering the same popup again replaces its stored container.
	 */
	public static HashMap<String, View> tempPopMap = new HashMap();

	/**
	 * Appends to the parent, since an index of -1 makes ViewGroup.addView add at the end.
	 */
	public static List<View> renderBlock(Context baseContext, ViewGroup parent, Block block, FrameLayout.LayoutParams parentLayoutParams, float initialZoom, DisplayImageOptions displayOptions, IssueBorder issueBorder)
	{
		return renderBlock(baseContext, parent, block, parentLayoutParams, initialZoom, displayOptions, issueBorder, -1);
	}

	/*
	 * Block render function which prepares the views for each block item and adds them to the parent
	 * @param baseContext - context used for PDF, panorama and ad views
	 * @param parent - parent layout
	 * @param mBlock - block with ImageBlock, ClickableAreaBlock etc.
	 * @param parentLayoutParams - layout params of the block
	 * @param initialZoom - zoom applied to panning blocks that are not zoomable
	 * @param displayOptions - image loader options, defaults are used when null
	 * @param issueBorder - issue size used for fullscreen HTML handling
	 * @param index - insert position in the parent, -1 to append
	 * @return - the views added for the block
	 */
	@SuppressLint({"NewApi", "StaticFieldLeak"})
	public static List<View> renderBlock(Context baseContext, ViewGroup parent, Block mBlock, FrameLayout.LayoutParams parentLayoutParams, float initialZoom, DisplayImageOptions displayOptions, IssueBorder issueBorder, int index)
	{
		ArrayList<AbstractBlockItem> blockItemList = mBlock.getBlockItemList();
		// Most item views are built with the application context; only PDF, panorama and ad views
		// receive baseContext.
		Context context = baseContext.getApplicationContext();
		ViewGroup blockView = parent;
		// Views in clickableList and mediaViewList are brought to front after all items are added,
		// so they draw above images whatever their order in the item list.
		ArrayList<View> clickableList = new ArrayList<View>();
		ArrayList<View> mediaViewList = new ArrayList<View>();
		ArrayList<View> viewList = new ArrayList<View>();
		// A block with no items still takes up its space: a colored view when its background has
		// any alpha, otherwise an invisible Space of the block's height at the block's top margin.
		if (blockItemList.isEmpty())
		{
			if (Color.alpha(mBlock.getBackgroundColor()) != 0)
			{
				View backgroundView = new View(context);
				backgroundView.setBackgroundColor(mBlock.getBackgroundColor());
				parent.addView(backgroundView, index, parentLayoutParams);
				viewList.add(backgroundView);
			}
			else
			{
				Space space = new Space(context);
				// -2 is WRAP_CONTENT for the width; only the height and the top margin matter for
				// this spacer.
				FrameLayout.LayoutParams spaceLayoutParams = new FrameLayout.LayoutParams(-2, mBlock.getHeight());
				spaceLayoutParams.setMargins(0, parentLayoutParams.topMargin, 0, 0);
				parent.addView(space, index, spaceLayoutParams);
				viewList.add(space);
			}
			return viewList;
		}
		boolean isPopUp = false;
		if (mBlock.getPopupInfo() != null)
		{
			// Modal popups are not drawn inline at all; the empty list tells the caller that
			// nothing was added.
			if (mBlock.getPopupInfo().getPopupType() == PopupInfo.PopupType.MODAL)
			{
				return viewList;
			}
			// Inline popups get their own container placed with the block's params, and every
			// child added later uses coordinates relative to it.
			InlinePopupView popupView = new InlinePopupView(context);
			blockView = popupView;
			if ((mBlock.getPopupInfo() != null) && (!mBlock.getPopupInfo().isInitiallyVisible()))
			{
				popupView.setVisibility(View.INVISIBLE);
			}
			if (!TextUtils.isEmpty(mBlock.getId()))
			{
				popupView.setId(RenderUtils.getValidHashIdFromString(mBlock.getPopupId()));
			}
			parent.addView(popupView, index, parentLayoutParams);
			viewList.add(popupView);
			isPopUp = true;
			// Children now go into the fresh popup container, so the caller's insert position no
			// longer applies and they are appended.
			index = -1;
		}
		// Panning blocks and blocks that can zoom beyond 1x take this path; items are used only
		// for the image or PDF uri and for clickable areas, and other item types are ignored.
		if ((mBlock.isPanningBlock()) || (mBlock.getMaxZoom() > 1.0F))
		{
			// Setting up TouchImageView
			TouchImageView touchImageView = new TouchImageView(context);
			ImageView imageView = new ImageView(context);

			ViewGroup finalImageView = new FrameLayout(context);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup zoomLayout = (ZoomLayout) layoutInflater.inflate(R.layout.frame_zoom_layout, null);

			if (!TextUtils.isEmpty(mBlock.getId()))
			{
				touchImageView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
			}
			// A copy, so zeroing the margins for a popup leaves the caller's params untouched.
			FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) parentLayoutParams);

			// Inside a popup the view sits at the popup's origin, because the popup itself carries
			// the block's margins.
			if (isPopUp)
			{
				localLayoutParams.topMargin = 0;
				localLayoutParams.leftMargin = 0;
			}

			touchImageView.setLayoutParams(localLayoutParams);

			((ZoomLayout) zoomLayout).setLayoutParams(localLayoutParams);

			// Any clickable area switches the block to the ZoomLayout variant, where the areas are
			// children of the same frame as the image and so pan and zoom together with it.
			final Iterator<AbstractBlockItem> iterator = blockItemList.iterator();
			while (iterator.hasNext()) {
				if (!ClickableAreaBlock.class.isInstance(iterator.next()))
				{
					continue;
				}
				// With clickable areas the image is shown inside the zoom layout instead of the touch image view
				touchImageView.setDisableTouch(true);
				// The inner frame takes the block's width and height, and the image view fills it.
				FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(-1, -1);
				layoutParams1.height = localLayoutParams.height;
				layoutParams1.width = localLayoutParams.width;
				imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				finalImageView.setLayoutParams(layoutParams1);
				finalImageView.addView(imageView);
				break;
			}

			Iterator<AbstractBlockItem> iterator1 = blockItemList.iterator();
			PdfBlock pdfBlock = null;
			Uri uri = null;

			// If several image or PDF items exist, the last one's uri wins; pdfBlock is set only
			// from a PdfBlock item.
			while (iterator1.hasNext())
			{
				AbstractBlockItem abstractBlockItem = iterator1.next();
				if (ImageBlock.class.isInstance(abstractBlockItem))
				{
					uri = abstractBlockItem.getUri();
				}
				else if (PdfBlock.class.isInstance(abstractBlockItem))
				{
					uri = abstractBlockItem.getUri();
					pdfBlock = (PdfBlock) abstractBlockItem;
				}
				else if (ClickableAreaBlock.class.isInstance(abstractBlockItem))
				{
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) abstractBlockItem;
					View clickableAreaBlockView = clickableAreaBlock.getView(context);
					TextUtils.isEmpty(mBlock.getId());
					// In the ZoomLayout variant each area is placed at its own x and y inside the
					// inner frame, relative to the image rather than to the block.
					if (touchImageView.disableTouch())
					{
						FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams(-2, -2);
						localLayoutParams2.height = clickableAreaBlock.getHeight();
						localLayoutParams2.width = clickableAreaBlock.getWidth();
						localLayoutParams2.leftMargin = clickableAreaBlock.getX();
						localLayoutParams2.topMargin = clickableAreaBlock.getY();
						// index refers to the outer parent and can exceed the inner frame's child
						// count; addView then throws IndexOutOfBoundsException and the area is
						// appended instead.
						try
						{
							finalImageView.addView(clickableAreaBlockView, index, localLayoutParams2);
						}
						catch (IndexOutOfBoundsException exception)
						{
							exception.printStackTrace();
							finalImageView.addView(clickableAreaBlockView, localLayoutParams2);
						}
						viewList.add(clickableAreaBlockView);
						clickableList.add(clickableAreaBlockView);
					}
					else
					{
						// Otherwise the area is laid over the block at the block's margins plus
						// its own offset, hidden, and handed to the TouchImageView.
						FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) parentLayoutParams);
						localLayoutParams2.height = clickableAreaBlock.getHeight();
						localLayoutParams2.width = clickableAreaBlock.getWidth();
						localLayoutParams2.leftMargin += clickableAreaBlock.getX();
						localLayoutParams2.topMargin += clickableAreaBlock.getY();
						blockView.addView(clickableAreaBlockView, index, localLayoutParams2);
						viewList.add(clickableAreaBlockView);
						clickableList.add(clickableAreaBlockView);
						clickableAreaBlockView.setVisibility(View.INVISIBLE);
						touchImageView.setClickableAreaBlock(clickableAreaBlock, clickableAreaBlockView);
					}
				}
			}

			// Without an image there is nothing to pan; views already added, such as a popup
			// container, stay in the parent, and the popup is not recorded.
			if (uri == null)
			{
				LogUtils.w(LOG_TAG, "uri is null, Panning/Zoom blocks must contain a image");
				return viewList;
			}

			// Any path containing .pdf is rendered as a page bitmap; below SDK 21, or when the
			// file is missing, nothing is loaded into the view.
			if (uri.getPath().contains(".pdf"))
			{
				if (Build.VERSION.SDK_INT >= 21)
				{
					File mPdfFile = new File(uri.getPath());
					if (mPdfFile.exists())
					{
						// A loader animation fills the spot until PdfAsyncImageLoader delivers the
						// page into whichever view is active.
						ImageView placeholderImageView = new ImageView(context);
						placeholderImageView.setLayoutParams(localLayoutParams);
						blockView.addView(placeholderImageView, index);
						final Context mContext = context;
						Glide.with(mContext).load(R.drawable.loader).into(placeholderImageView);

						PdfAsyncImageLoader bitmapLoader = new PdfAsyncImageLoader(localLayoutParams.width, localLayoutParams.height, mContext, pdfBlock);
						if (!touchImageView.disableTouch())
							bitmapLoader.loadBitmap(mPdfFile, touchImageView, placeholderImageView, pdfBlock.getSharedAssetVerticalId(), pdfBlock.isSharedAsset());
						else
							bitmapLoader.loadBitmap(mPdfFile, imageView, placeholderImageView, pdfBlock.getSharedAssetVerticalId(), pdfBlock.isSharedAsset());
					}
				}
			}
			else
			{
				// Files over the size check or very tall content are decoded by getBitmap to about
				// 1.2 megapixels, with a synchronous image-loader decode if that returns null;
				// smaller images load synchronously without scaling.
				Bitmap bitmap;
				if ((isFileSizeMoreThanOneMb(uri.getPath())) || (mBlock.getContentHeight() > VerticalParser.getScaledIntegerFromString("5000")))
				{
					bitmap = getBitmap(uri.getPath());
					if (bitmap == null)
					{
						bitmap = ImageLoader.getInstance().loadImageSync(uri.toString());
					}
				}
				else
				{
					DisplayImageOptions localDisplayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();
					bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), localDisplayImageOptions);
				}
				if (!touchImageView.disableTouch())
					touchImageView.setImageBitmap(bitmap);
				else
					imageView.setImageBitmap(bitmap);
			}
			// Tap and long-press listeners go on whichever view is shown and post to the default
			// EventBus; returning true from onLongClick consumes the gesture, so no click follows
			// it.
			if (!touchImageView.disableTouch())
			{
				touchImageView.setOnLongClickListener(new View.OnLongClickListener()
				{
					public final boolean onLongClick(View view)
					{
						EventBus.getDefault().post(new LongPressEvent());
						return true;
					}
				});
			}
			else
			{
				((ZoomLayout) zoomLayout).setOnLongClickListener(new View.OnLongClickListener()
				{
					public final boolean onLongClick(View view)
					{
						EventBus.getDefault().post(new LongPressEvent());
						return true;
					}
				});
			}

			if (!touchImageView.disableTouch())
			{
				touchImageView.setOnClickListener(new View.OnClickListener()
				{
					public final void onClick(View view)
					{
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			}
			else
			{
				((ZoomLayout) zoomLayout).setOnClickListener(new View.OnClickListener()
				{
					public final void onClick(View view)
					{
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			}
			boolean isZoomable = mBlock.getMaxZoom() > 1.0F;
			// fitZoom is the smaller of the per-axis content-to-initial ratios: content 2000x1000
			// with initial 1000x800 gives 2.0 and 1.25, so 1.25. An initial size of 0 makes it
			// infinite, and it then falls back to 1.
			float widthRatio = (float)mBlock.getContentWidth() / (float)mBlock.getInitialWidth();
			float heightRatio = (float)mBlock.getContentHeight() / (float)mBlock.getInitialHeight();
			float fitZoom = widthRatio;
			if (!(widthRatio < heightRatio))
				fitZoom = heightRatio;
			if (Float.isInfinite(fitZoom))
				fitZoom = 1.0F;
			float minZoom = fitZoom;
			// Zoomable blocks may zoom out to 1, while panning-only blocks use fitZoom as both the
			// minimum and the maximum.
			if (isZoomable)
				minZoom = 1.0F;
			if (isZoomable)
			{
				// The max zoom is scaled by how much larger the content is than the block, taking
				// the tighter axis: content 2000x1000, maxZoom 2 and a 1000x500 block give 4 and
				// 4, so 4.
				float maxZoomX = mBlock.getContentWidth() * mBlock.getMaxZoom() / parentLayoutParams.width;
				float maxZoomY = mBlock.getContentHeight() * mBlock.getMaxZoom() / parentLayoutParams.height;
				if (!(maxZoomX < maxZoomY))
					maxZoomX = maxZoomY;
				if (!touchImageView.disableTouch())
					touchImageView.setMaxZoom(maxZoomX);
				else
					((ZoomLayout) zoomLayout).setMaxZoom(maxZoomX, 0);
			}
			else if (!touchImageView.disableTouch())
				touchImageView.setMaxZoom(fitZoom);
			else
				((ZoomLayout) zoomLayout).setMaxZoom(fitZoom, 0);
			if (!touchImageView.disableTouch())
				touchImageView.setMinZoom(minZoom);
			else
				((ZoomLayout) zoomLayout).setMinZoom(minZoom, 0);
			// The focus is the initial point as a fraction of the content, for example initialX
			// 500 over a content width of 2000 gives 0.25.
			float focusX = mBlock.getInitialX() / (float)mBlock.getContentWidth();
			float focusY = mBlock.getInitialY() / (float)mBlock.getContentHeight();
			if (!touchImageView.disableTouch())
				touchImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Zoomable blocks open at fitZoom and panning blocks at the caller's initialZoom; the
			// ZoomLayout variant ignores the focus point.
			if (isZoomable)
			{
				if (!touchImageView.disableTouch())
					touchImageView.setZoom(fitZoom, focusX, focusY);
				else
					((ZoomLayout) zoomLayout).zoomBy(fitZoom, false);
			}
			else if (!touchImageView.disableTouch())
				touchImageView.setZoom(initialZoom, focusX, focusY);
			else
				((ZoomLayout) zoomLayout).zoomBy(initialZoom, false);
			if (Color.alpha(mBlock.getBackgroundColor()) != 0)
			{
				if (!touchImageView.disableTouch())
					touchImageView.setBackgroundColor(mBlock.getBackgroundColor());
				else
					((ZoomLayout) zoomLayout).setBackgroundColor(mBlock.getBackgroundColor());
			}
			// Exactly one of the two containers is attached to the block, and the other is
			// discarded.
			if (touchImageView.disableTouch())
			{
				((ZoomLayout) zoomLayout).addView(finalImageView);
				blockView.addView(zoomLayout, index);
				viewList.add(zoomLayout);
			}
			else
			{
				blockView.addView(touchImageView, index);
				viewList.add(touchImageView);
			}
			// Unlike the non-panning path, the returned list holds every view added here, not just
			// the popup container.
			if (isPopUp)
				popList(mBlock.getPopupId(), blockView);
		}
		else
		{
			// Here each item becomes its own view, stacked over an optional background.
			View backgroundView = null;
			if (Color.alpha(mBlock.getBackgroundColor()) != 0)
			{
				backgroundView = new View(context);
				backgroundView.setBackgroundColor(mBlock.getBackgroundColor());
				blockView.addView(backgroundView, index, parentLayoutParams);
				viewList.add(backgroundView);
				// Moves the insert position past the background so that the items are drawn above
				// it.
				if (index >= 0)
					index++;
			}
			Iterator<AbstractBlockItem> abstractBlockItemIterator = blockItemList.iterator();
			// When the caller passed null, defaults are created at the first image and reused for
			// later items.
			DisplayImageOptions currentDisplayImageOption = displayOptions;
			while (abstractBlockItemIterator.hasNext())
			{
				AbstractBlockItem abstractBlockItem = abstractBlockItemIterator.next();
				// Clamps the position to the child count so insertion never goes past the end; -1
				// stays -1 and still appends.
				index = Math.min(index, blockView.getChildCount());
				FrameLayout.LayoutParams itemLayoutParams;
				if (ImageBlock.class.isInstance(abstractBlockItem))
				{
					ImageBlock imageBlock = (ImageBlock) abstractBlockItem;
					ImageView imageView = imageBlock.getView(context);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					// Popup children use item coordinates directly because the popup already
					// carries the block's margins; other items add their offset to the block's
					// margins.
					if (isPopUp)
					{
						itemLayoutParams.topMargin = imageBlock.getY();
						itemLayoutParams.leftMargin = imageBlock.getX();
					}
					else
					{
						if (!TextUtils.isEmpty(mBlock.getId()))
							imageView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
						itemLayoutParams.topMargin += imageBlock.getY();
						itemLayoutParams.leftMargin += imageBlock.getX();
					}
					// A width or height of 0 keeps the block's size from the copied params.
					if (imageBlock.getHeight() != 0)
						itemLayoutParams.height = imageBlock.getHeight();
					if (imageBlock.getWidth() != 0)
						itemLayoutParams.width = imageBlock.getWidth();
					blockView.addView(imageView, index, itemLayoutParams);
					viewList.add(imageView);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					if (currentDisplayImageOption == null)
						currentDisplayImageOption = createDefaultDisplayOptions();
					// Same threshold as the panning path; if getBitmap returns null, the image
					// loader displays the uri asynchronously instead.
					if ((isFileSizeMoreThanOneMb(abstractBlockItem.getUri().getPath())) || (mBlock.getContentHeight() > VerticalParser.getScaledIntegerFromString("5000")))
					{
						Bitmap bitmap = getBitmap(abstractBlockItem.getUri().getPath());
						if (bitmap == null)
							ImageLoader.getInstance().displayImage(abstractBlockItem.getUri().toString(), imageView, currentDisplayImageOption);
						else
							imageView.setImageBitmap(bitmap);
					}
					else
					{
						ImageLoader.getInstance().displayImage(abstractBlockItem.getUri().toString(), imageView, currentDisplayImageOption);
					}
				}
				else if (PdfBlock.class.isInstance(abstractBlockItem))
				{
					PdfBlock mPdfBlock = (PdfBlock) abstractBlockItem;
					FrameLayout.LayoutParams pdfLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					Uri pdfUri = mPdfBlock.getUri();
					ImageView view = mPdfBlock.getView(baseContext);
					// With index -1 the page view is appended after the placeholder; with a real
					// index it is inserted before the placeholder.
					if ((pdfUri.getPath().contains(".pdf")) && (Build.VERSION.SDK_INT >= 21))
					{
						File filePDFF = new File(pdfUri.getPath());
						if (filePDFF.exists())
						{
							ImageView imgPDF = new ImageView(context);
							imgPDF.setLayoutParams(pdfLayoutParams);
							blockView.addView(imgPDF, index);
							final Context glideContext = context;

							Glide.with(glideContext).load(R.drawable.loader).into(imgPDF);
							new PdfAsyncImageLoader(pdfLayoutParams.width, pdfLayoutParams.height, glideContext, mPdfBlock).loadBitmap(filePDFF, view, imgPDF, mPdfBlock.getSharedAssetVerticalId(), mPdfBlock.isSharedAsset());
						}
					}
					blockView.addView(view, index, pdfLayoutParams);
					viewList.add(view);
				}
				else if (MediaBlock.class.isInstance(abstractBlockItem))
				{
					MediaBlock mediaBlock = (MediaBlock)abstractBlockItem;
					// Only media type 0 gets a view; other types add nothing but still advance the
					// insert position.
					if (mediaBlock.getMediaType()==0)
					{
						View mediaView = mediaBlock.getView(context);
						itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
						itemLayoutParams.height = mediaBlock.getHeight();
						itemLayoutParams.width = mediaBlock.getWidth();
						if (isPopUp)
						{
							itemLayoutParams.leftMargin = mediaBlock.getX();
							itemLayoutParams.topMargin = mediaBlock.getY();
						}
						else
						{
							itemLayoutParams.leftMargin += mediaBlock.getX();
							itemLayoutParams.topMargin += mediaBlock.getY();
						}
						// The media view may still be attached from an earlier render, and a view
						// that has a parent cannot be added again, so it is detached first.
						if (mediaView.getParent() != null)
						{
							((ViewGroup) mediaView.getParent()).removeView(mediaView);
						}
						blockView.addView(mediaView, index, itemLayoutParams);
						viewList.add(mediaView);
						mediaViewList.add(mediaView);
					}
				}
				else if (ClickableAreaBlock.class.isInstance(abstractBlockItem))
				{
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock)abstractBlockItem;
					View clickableView = clickableAreaBlock.getView(context);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					itemLayoutParams.height = clickableAreaBlock.getHeight();
					itemLayoutParams.width = clickableAreaBlock.getWidth();
					if (isPopUp)
					{
						itemLayoutParams.leftMargin = clickableAreaBlock.getX();
						itemLayoutParams.topMargin = clickableAreaBlock.getY();
					}
					else
					{
						itemLayoutParams.leftMargin += clickableAreaBlock.getX();
						itemLayoutParams.topMargin += clickableAreaBlock.getY();
						if (!TextUtils.isEmpty(mBlock.getId()))
							clickableView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					}
					blockView.addView(clickableView, index, itemLayoutParams);
					viewList.add(clickableView);
					clickableList.add(clickableView);
					checkClickableUri(clickableAreaBlock, mBlock.getId(), clickableView);
				}
				else if (SlideShowBlock.class.isInstance(abstractBlockItem))
				{
					View slideShowView = ((SlideShowBlock)abstractBlockItem).getView(context);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					// Full-block items such as slideshows, HTML, text and image sequences cover
					// the whole block area, so inside a popup they start at its origin.
					if (isPopUp)
					{
						itemLayoutParams.topMargin = 0;
						itemLayoutParams.leftMargin = 0;
					}
					else if (!TextUtils.isEmpty(mBlock.getId()))
						slideShowView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					blockView.addView(slideShowView, index, itemLayoutParams);
					viewList.add(slideShowView);
				}
				else if (HtmlBlock.class.isInstance(abstractBlockItem))
				{
					FrameLayout.LayoutParams htmlLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					// Blocks covering at least 95% of the issue area get blocked touch: for a
					// 1000x1500 issue the limit is 1,425,000, so a 1000x1450 block (1,450,000)
					// qualifies.
					if ((context.getResources().getBoolean(R.bool.use_em_fullscreen_html_handling)) && (!isPopUp) && (issueBorder != null) && (htmlLayoutParams.height * htmlLayoutParams.width >= issueBorder.mIssueWidth * 0.95D * issueBorder.mIssueHeight))
						((HtmlBlock)abstractBlockItem).setBlockTouch(true);
					if (!TextUtils.isEmpty(mBlock.getId()))
						((HtmlBlock)abstractBlockItem).setBlockId(mBlock.getId());
					// Binds this HTML block to a position from the singleton's list. Url keys look
					// like blockId-position, split on '-', and the second part must parse as an
					// integer. For each position whose key exists, entries are scanned. The first
					// entry with a different position decides at once: it binds this block if that
					// key is unclaimed, otherwise the next position is tried. An entry matching
					// both position and block id binds if its key is unclaimed. Claimed keys go
					// into the block id list so later blocks skip them.
					if ((!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) && (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()))
					{
						// Bind this HTML block to a position from the URL list that is not taken yet
						positionLoop:
						for (Integer position : AlvaVexSingletonManager.getInstance().getBlockPositionList())
						{
							if (AlvaVexSingletonManager.getInstance().getUrlList().containsKey(mBlock.getId() + "-" + position))
							{
								Iterator<Map.Entry<String, String>> entryIterator = AlvaVexSingletonManager.getInstance().getUrlList().entrySet()
										.iterator();
								Map.Entry<String, String> entry;
								String[] currentBlock;
								do
								{
									if (!entryIterator.hasNext())
										continue positionLoop;
									entry = entryIterator.next();
									currentBlock = entry.getKey().split("-");
									if (position.intValue() != Integer.parseInt(currentBlock[1]))
									{
										if (!AlvaVexSingletonManager.getInstance().getBlockIdList().contains(mBlock.getId() + "-" + position))
										{
											((HtmlBlock)abstractBlockItem).setPosition(position);
											((HtmlBlock)abstractBlockItem).setBlockId(mBlock.getId());
											AlvaVexSingletonManager.getInstance().addToBlockIdList(mBlock.getId() + "-" + position);
											break positionLoop;
										}
										continue positionLoop;
									}
								}
								while (!mBlock.getId().equals(currentBlock[0]));
								if (!AlvaVexSingletonManager.getInstance().getBlockIdList().contains(entry.getKey()))
								{
									((HtmlBlock)abstractBlockItem).setPosition(Integer.parseInt(currentBlock[1]));
									((HtmlBlock)abstractBlockItem).setBlockId(currentBlock[0]);
									AlvaVexSingletonManager.getInstance().addToBlockIdList(entry.getKey());
									break;
								}
							}
						}
					}
					View genericView = abstractBlockItem.getView(context);
					if (isPopUp)
					{
						htmlLayoutParams.topMargin = 0;
						htmlLayoutParams.leftMargin = 0;
					}
					else
					{
						if (!TextUtils.isEmpty(mBlock.getId()))
							genericView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					}
					blockView.addView(genericView, index, htmlLayoutParams);
					viewList.add(genericView);
				}
				else if  (HtmlTextBlock.class.isInstance(abstractBlockItem))
				{
					FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					View textView = abstractBlockItem.getView(context);
					if (isPopUp)
					{
						textLayoutParams.topMargin = 0;
						textLayoutParams.leftMargin = 0;
					}
					else
					{
						if (!TextUtils.isEmpty(mBlock.getId()))
							textView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					}
					blockView.addView(textView, index, textLayoutParams);
					viewList.add(textView);
				}
				else if (PanoramaBlock.class.isInstance(abstractBlockItem))
				{
					View panoramaView = ((PanoramaBlock)abstractBlockItem).getView(baseContext);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					// Panorama items keep the block's margins even inside a popup, unlike
					// slideshow, HTML, text and image-sequence items.
					if ((!isPopUp) && (!TextUtils.isEmpty(mBlock.getId())))
						panoramaView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					blockView.addView(panoramaView, index, itemLayoutParams);
					viewList.add(panoramaView);
				}
				else if (ImageSequenceBlock.class.isInstance(abstractBlockItem))
				{
					ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock)abstractBlockItem;
					ImageSequenceView imageSequenceView = (ImageSequenceView)imageSequenceBlock.getView(context);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					if (isPopUp)
					{
						itemLayoutParams.topMargin = 0;
						itemLayoutParams.leftMargin = 0;
					}
					else if (!TextUtils.isEmpty(mBlock.getId()))
						imageSequenceView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					blockView.addView(imageSequenceView, index, itemLayoutParams);
					viewList.add(imageSequenceView);
					imageSequenceView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				else if (AdBlock.class.isInstance(abstractBlockItem))
				{
					View adView = ((AdBlock) abstractBlockItem).getView(baseContext);
					// Ad views get neither an id nor popup-relative margins.
					blockView.addView(adView, index, new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams));
					viewList.add(adView);
				}
				else
				{
					View genericView = abstractBlockItem.getView(context);
					itemLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)parentLayoutParams);
					// Item types not matched above are wrapped to their content at the block's
					// position.
					itemLayoutParams.height = -2;
					itemLayoutParams.width = -2;
					if ((!isPopUp) && (!TextUtils.isEmpty(mBlock.getId())))
						genericView.setId(RenderUtils.getValidHashIdFromString(mBlock.getId()));
					blockView.addView(genericView, index, itemLayoutParams);
					viewList.add(genericView);
				}
				// Each item advances the insert position so that items keep their list order in
				// the parent.
				if (index >= 0) {
					index++;
				}
			}

			// Raising clickable areas keeps them above images and full-block views so taps reach
			// them.
			Iterator<View> clickableAreaBlocksIterator = clickableList.iterator();
			View clickableView;
			while (clickableAreaBlocksIterator.hasNext())
			{
				clickableView = clickableAreaBlocksIterator.next();
				clickableView.bringToFront();
			}

			// Media views are raised after the clickable areas, so media ends up on top of
			// everything else in the block.
			Iterator<View> mediaItemIterator = mediaViewList.iterator();
			View mediaView;
			while (mediaItemIterator.hasNext())
			{
				mediaView = mediaItemIterator.next();
				mediaView.bringToFront();
			}
			// Debug logging marks blocks that have a transition with a one-pixel, full-width line
			// at the block's top edge.
			if (LogUtils.LOG)
			{
				if (mBlock.hasTransition())
				{
					View view = new View(context);
					FrameLayout.LayoutParams markerLayoutParams = new FrameLayout.LayoutParams(-1, 1);
					markerLayoutParams.setMargins(0, parentLayoutParams.topMargin, 0, 0);
					view.setBackgroundColor(-16776961);
					blockView.addView(view, index, markerLayoutParams);
					viewList.add(view);
				}
			}
			// For popups the caller receives only the container; its children stay reachable
			// through it and through tempPopMap.
			if (isPopUp)
			{
				ArrayList<View> popList = new ArrayList();
				popList.add(blockView);
				popList(mBlock.getPopupId(), blockView);
				return popList;
			}
		}
		return viewList;
	}

	/**
	 * Records the popup container under its popup id; a null id is stored too, since HashSet and
	 * HashMap accept null keys.
	 */
	static void popList(String popupId, View popupView)
	{
		tempPopupIds.add(popupId);
		tempPopMap.put(popupId, popupView);
	}

	static void checkClickableUri(ClickableAreaBlock clickableAreaBlock, String blockId, View view)
	{
		if ((clickableAreaBlock.getUri() != null) &&
				(clickableAreaBlock.getUri().toString().startsWith("popup://")))
		{
			tempBlockIds.add(blockId);
			tempBlockMap.put(blockId, view);
		}
	}

	/**
	 * Caches decoded images in memory only and shows them without scaling; used when renderBlock
	 * receives no options.
	 */
	private static DisplayImageOptions createDefaultDisplayOptions()
	{
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).imageScaleType(ImageScaleType.NONE).build();
	}

	/**
	 * Reads only the bounds first, raises sampleSize until the sampled pixel count is at most 1.2
	 * million, then decodes one step lower and rescales to about 1.2 megapixels. Example:
	 * 4000x3000 is 12M pixels; sizes 2 and 3 give 3M and 1.33M and size 4 gives 0.75M, so it
	 * decodes with inSampleSize 3 and scales to 1264x948. A failed sampled decode returns null.
	 */
	public static Bitmap getBitmap(String path)
	{
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, boundsOptions);
		int sampleSize = 1;
		Bitmap result;
		// Decode with the sample size just below the one that fits 1.2 megapixels, then scale down to about 1.2 megapixels
		while (true)
		{
			// Dividing by sampleSize squared estimates the pixel count after sampling by that
			// factor on each axis.
			if (boundsOptions.outWidth * boundsOptions.outHeight * (1.0D / Math.pow(sampleSize, 2.0D)) <= 1200000.0D)
			{
				if (sampleSize <= 1)
				{
					// Already within budget at sample size 1, so the file is decoded at full size.
					result = BitmapFactory.decodeFile(path);
					return result;
				}
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				// One step below the first size that fits, so the decoded bitmap is still above
				// the budget and the exact rescale below trims it to size.
				decodeOptions.inSampleSize = (sampleSize - 1);
				Bitmap sampledBitmap = BitmapFactory.decodeFile(path, decodeOptions);
				if (sampledBitmap == null)
				{
					result = null;
				}
				else
				{
					int height = sampledBitmap.getHeight();
					// Solves width times height equal to 1.2 million at the same aspect ratio:
					// height = sqrt(1.2M / (width / height)), and the width follows from that
					// ratio.
					double scaledHeight = Math.sqrt(1200000.0D / ((double) sampledBitmap.getWidth() / height));
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(sampledBitmap,
							(int) (scaledHeight / height * sampledBitmap.getWidth()), (int) scaledHeight, true);
					sampledBitmap.recycle();
					result = scaledBitmap;
				}
				return result;
			}
			sampleSize++;
		}
	}

	/**
	 * Compares whole KiB against 1000, so this is true from 1,025,024 bytes (1001 KiB) upward; a
	 * missing file has length 0 and gives false.
	 */
	public static boolean isFileSizeMoreThanOneMb(String path)
	{
		return new File(path).length() / 1024L > 1000L;
	}
}
