/*
 * Shows one Block as a modal popup in a support-library DialogFragment. newInstance puts the block
 * and its geometry and popup flags into the arguments bundle, and keeps the two player objects
 * only in fields. onCreateView reads those arguments, builds the view tree through
 * createPopupView, makes a click dismiss the popup when the content is large, and auto-starts
 * media items. onStop later pauses some of that media, and onDestroy stops the foreground video
 * action. getPopUpLayoutParams also sets a shared scroll flag in EnableScrollForModalPopUp, which
 * createPopupView reads after each call to choose where layout params go and which root view to
 * return.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.EnableScrollForModalPopUp;
import com.alvavex.svenbenny.mibkit.utils.HandleModalPopUpViewFrame;
import com.alvavex.svenbenny.mibkit.utils.HandlePopUpModalInlineVideo;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler.SoundEffectPlayerCreator;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import com.otaliastudios.zoom.ZoomLayout;

public class PopupDialogFragment extends DialogFragment {
	
	 /**
	  * Keys of the arguments bundle: newInstance writes a value under each key and the lifecycle
	  * methods read it back with getArguments.
	  */
	 private static final String BLOCK = "block";
	
	 private static final String ID = "id";
	 
	 private static final String LEFT = "margin-left";
	
	 private static final String TOP = "margin-top";
	 
	 private static final String RIGHT = "margin-right";
	
	 private static final String BOTTOM = "margin-bottom";
	
	 private static final String HEIGHT = "height";
	
	 private static final String WIDTH = "width";
	
	 private static final String PATH = "path";
	
	 private static final String TRANSITION = "transition";
	
	 private static final String CENTERED = "centered";
	
	 private static final String CLOSEBOX = "closebox-enabled";
	
	 private static final String INITVISIBLE = "initially-visible";
	 
	 private static final String DUAL_LAYOUT ="dual-layout";
	 
	 private static final String VERTICAL_ID = "vertical-id";
	 
	 private static final String ISSUE_GUID = "issue-guid";
	
	 /**
	  * Root view returned by onCreateView; it is also handed to every media action, so onStop
	  * expects onCreateView to have run.
	  */
	 View popupView;
	
	 /**
	  * Unparcelled from the arguments in onCreateView; onStop walks its item list, so it is null
	  * until the view has been created.
	  */
	 Block popupBlock;
	 
	 String verticalId;
	 String issueGuid;
	 
	 /**
	  * Set only through newInstance and not stored in the bundle, so an instance the framework
	  * rebuilds with the no-arg constructor has these null; onCreateView and onStop both check for
	  * null before use.
	  */
	 private SoundEffectPlayerCreator soundEffectPlayerCreator; 
	 private AlvavexMediaPlayer player;
	 boolean isCentered;
	 
	 /**
	  * Requires block.getPopupInfo() to be non-null, because path and the three popup flags are
	  * read from it. The margins and size are stored as separate ints next to the whole parcelled
	  * block, because onCreateView uses the ints for its area test.
	  */
	 public static PopupDialogFragment newInstance(final Block block, 
			 boolean isSmartPhoneDualMode , SoundEffectPlayerCreator effectPlayerCreator, AlvavexMediaPlayer player, String verticalId, String issueGuid) {
		 PopupDialogFragment fragment = new PopupDialogFragment();
		 Bundle bundle = new Bundle();
		 bundle.putString(ID, block.getId());
		 bundle.putInt(LEFT, block.getMarginLeft());
		 bundle.putInt(TOP, block.getMarginTop());
		 bundle.putInt(RIGHT, block.getMarginRight());
		 bundle.putInt(BOTTOM, block.getMarginBottom());
		 bundle.putInt(HEIGHT, block.getHeight());
		 bundle.putInt(WIDTH, block.getWidth());
		 bundle.putString(PATH, block.getPopupInfo().getPath());
		 bundle.putBoolean(CENTERED, block.getPopupInfo().isCentered());
		 bundle.putBoolean(CLOSEBOX, block.getPopupInfo().isCloseBoxEnabled());
		 bundle.putBoolean(INITVISIBLE, block.getPopupInfo().isInitiallyVisible());
		 bundle.putParcelable(BLOCK, block);
		 bundle.putBoolean(DUAL_LAYOUT, isSmartPhoneDualMode);
		 bundle.putString(VERTICAL_ID, verticalId);
		 bundle.putString(ISSUE_GUID, issueGuid);
		 fragment.setSoundEffectPlayerCreator(effectPlayerCreator);
		 fragment.setAlvavexMediaPlayer(player);
		 fragment.setArguments(bundle);
		 return fragment;
	 }
	
	 @Override
     public void onStart(){
		 super.onStart();
         Dialog dialog = getDialog();
         if (dialog != null)
         {
             DisplayMetrics metrics = new DisplayMetrics();
             getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

             int width = metrics.widthPixels;
             int height = metrics.heightPixels;
             dialog.getWindow().setLayout(width, height);
         }
		 
	 
     }
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Keeps this instance, and with it the player fields, across configuration changes
		 // instead of rebuilding it.
		 setRetainInstance(true);
		 // a restored dual layout popup is closed
		 if(savedInstanceState != null && getArguments() != null) {
			 if(getArguments().getBoolean(DUAL_LAYOUT, false)){
				dismissAllowingStateLoss();
			 }
		 }
		 EnableScrollForModalPopUp.getInstance(getContext());
	 }
	
	//creates a invisible popup frame around the popup layout
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
		 // The arguments must come from newInstance; a fragment built any other way fails here
		 // with a null bundle.
		 Bundle bundle = this.getArguments();
		 popupBlock = (Block) bundle.getParcelable(BLOCK);
		 verticalId = bundle.getString(VERTICAL_ID);
		 issueGuid = bundle.getString(ISSUE_GUID);
		 isCentered = bundle.getBoolean(CENTERED);
		 popupView = this.createPopupView(popupBlock, isCentered);
		 if (getDialog() != null) {
			 // A touch outside the dialog window cancels it; the listener below covers touches on
			 // the content itself.
			 getDialog().setCanceledOnTouchOutside(true);
		 }
		 
		 //if the content covers more than half of the screen, a click on the popup dismisses it
		 DisplayMetrics metrics = getResources().getDisplayMetrics();
		 int deviceheight = metrics.heightPixels;
		 int deviceWidth = metrics.widthPixels;
		 // Example: a 1080x1920 screen gives 2,073,600, half is 1,036,800. A block 1000 wide with
		 // 20 and 20 side margins and 1200 high with zero margins gives 960x1200 = 1,152,000,
		 // which exceeds half, so a click anywhere on the popup view dismisses it.
		 int displaybounds = deviceWidth * deviceheight;
		 int width = getArguments().getInt(WIDTH, 0)
		 - getArguments().getInt(LEFT, 0)
		 - getArguments().getInt(RIGHT, 0);
		 int height = getArguments().getInt(HEIGHT, 0)
		 - getArguments().getInt(TOP, 0)
		 - getArguments().getInt(BOTTOM, 0);
		 int contentSurface = width * height;
		 
		 if (displaybounds / 2 < contentSurface) {
			 popupView.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View clickedView) {
					 dismissAllowingStateLoss();
				 }
			 });
		 }
		 // Starts every media item whose autoStart is non-zero. Media type 4 gets a new player
		 // from soundEffectPlayerCreator on each start, and all other types share the single
		 // player field. An item is silently skipped when its player source is null.
		 for (AbstractBlockItem abstractBlockItem : popupBlock.getBlockItemList()) {
	    	 if (MediaBlock.class.isInstance(abstractBlockItem)) {
			    	MediaBlock mediaBlock = ((MediaBlock) abstractBlockItem);
			    	if(mediaBlock.getAutoStart()!=0){
			    		if(mediaBlock.getMediaType()==4){
			    			if(soundEffectPlayerCreator != null){
			    				VerticalActionHandler.handleMediaAction(getActivity(), popupView, soundEffectPlayerCreator.createPlayer(), mediaBlock, "play",verticalId, issueGuid);
			    			}
			    		}else if(player != null){
			    			VerticalActionHandler.handleMediaAction(getActivity(), popupView, player, mediaBlock, "play",verticalId, issueGuid);
			    		}
			    		
			    	}
	    	 }
	    }
		 // Registers the finished root with the HandlePopUpModalInlineVideo singleton before the
		 // framework attaches it.
		 HandlePopUpModalInlineVideo.getInstance().addView(popupView);
		 return popupView;
	 }
	
	//implements the zoom option into the modal popup depending on the blok type
	 private View createPopupView(Block block, boolean isCentered) {
		ScrollView scrollView = new ScrollView(getActivity());
		FrameLayout.LayoutParams scrollviewlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		scrollView.setLayoutParams(scrollviewlayoutParams);
		FrameLayout frame = new FrameLayout(getActivity());
		final FrameLayout frameZoomLayout = new FrameLayout(getActivity());
		ArrayList<View> clickableViews = new ArrayList<View>();
		TouchImageView touchImageView = new TouchImageView(getContext());
		ImageView iv = new ImageView(getActivity());
		ViewGroup viewGroup = new FrameLayout(getActivity());
		final ZoomLayout zoomLayout = (ZoomLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.frame_zoom_layout, null);
		
		for (AbstractBlockItem abstractBlockItem : block.getBlockItemList()) {
			// Only panning or zoomable blocks collect clickable areas here; other blocks add them
			// to frame in the second pass instead.
			if (block.isPanningBlock() || block.getMaxZoom() > 1.0f) {
				if (ClickableAreaBlock.class.isInstance(abstractBlockItem)) {
					touchImageView.setDisableTouch(true);
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) abstractBlockItem;
					View clickableView = clickableAreaBlock.getView(getActivity());
					LayoutParams lp = new LayoutParams(clickableAreaBlock.getWidth(), clickableAreaBlock.getHeight());
					lp.leftMargin = clickableAreaBlock.getX();
					lp.topMargin = clickableAreaBlock.getY();
					// A view can have only one parent, and addView throws when the child is still
					// attached elsewhere, so any earlier parent is dropped first.
					if (clickableView.getParent() != null) {
						((ViewGroup) clickableView.getParent()).removeView(clickableView);
					}
					// Placing the areas in viewGroup, the same group that later holds iv, lets
					// them move and scale together with the image inside the ZoomLayout.
					viewGroup.addView(clickableView, lp);
					clickableViews.add(clickableView);
				}
			}
		}
		for (AbstractBlockItem abstractBlockItem : block.getBlockItemList()) {
			if (ImageBlock.class.isInstance(abstractBlockItem)) {
				// Static-image case: no panning and maxZoom at most 1.
				if (!block.isPanningBlock() && !(block.getMaxZoom() > 1.0f)) {
					ImageView childView = (ImageView) ((ImageBlock) abstractBlockItem).getView(getActivity());
					// Example: width 800 with marginLeft 40 and marginRight 60 gives 700. Pinning
					// 3 subtracts the right margin again, giving 640; pinning 1 subtracts the left
					// margin again, giving 660; any other pinning keeps 700. Height is done the
					// same way with vertical pinning 7 and 5.
					int inlineMediaViewWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
					int inlineMediaViewHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();
					//try to consider margin inside block for height for landscap and portrait mode
					int modalViewHeight = 0;
				    int modalViewWidth = 0;
					if(block.getPinning() == 3) {
						modalViewWidth = inlineMediaViewWidth - block.getMarginRight();
					} else if(block.getPinning() == 1) {
						modalViewWidth = inlineMediaViewWidth - block.getMarginLeft();
					} else {
						modalViewWidth = inlineMediaViewWidth;
					}
					if(block.getVerticalPinning() == 7) {
						modalViewHeight = inlineMediaViewHeight - block.getMarginBottom();
					} else if(block.getVerticalPinning() == 5) {
						modalViewHeight = inlineMediaViewHeight - block.getMarginTop();
					} else {
						modalViewHeight = inlineMediaViewHeight;
					}
					// This call also sets the shared scroll flag that decides below whether lp
					// goes on the child or on the frame.
					FrameLayout.LayoutParams lp = getPopUpLayoutParams(block, modalViewWidth, modalViewHeight, isCentered);
					if (childView.getParent() != null) {
						((ViewGroup)childView.getParent()).removeView(childView);
					}
					// Set ScaleType
					childView.setScaleType(ScaleType.FIT_XY);
					// Get Bitmap by using Bitmap Manager
					if(BlockRenderer.isFileSizeMoreThanOneMb(abstractBlockItem.getUri().getPath()) || block.getContentHeight() > VerticalParser.getScaledIntegerFromString("5000")) {
						Bitmap b = BlockRenderer.getBitmap(abstractBlockItem.getUri().getPath());
						// If there is no cached bitmap of the block
						if (b == null) {
							// Asynchron load image with universal image loader
							DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();
							ImageLoader.getInstance().displayImage(abstractBlockItem.getUri().toString(), childView, options);
						} else {
							childView.setImageBitmap(b);
						}
					} else {
						// Asynchron load image with universal image loader
						ImageLoader.getInstance().displayImage(abstractBlockItem.getUri().toString(), childView);
					}
					// With scrolling on, the child keeps its own size and position inside a frame
					// that can grow taller than the screen. Otherwise the frame itself takes the
					// size and position.
					if(EnableScrollForModalPopUp.getScrollEnable()){

						   frame.addView(childView,lp);
						}else{

							frame.addView(childView);
							frame.setLayoutParams(lp);
						}
					// A tap on the image closes the dialog only when it is still showing, so a
					// second tap during dismissal does nothing.
					childView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getDialog() != null && getDialog().isShowing()) {
									getDialog().dismiss();
							}
						}
					});
				} else {
					// Zoom case: same size computation as above, then the zoom limits for
					// whichever view is used.
					int inlineMediaViewWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
					int inlineMediaViewHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();
					//try to consider margin inside block for height for landscap and portrait mode
					int modalViewHeight = 0;
				    int modalViewWidth = 0;
					if(block.getPinning() == 3) {
						modalViewWidth = inlineMediaViewWidth - block.getMarginRight();
					} else if(block.getPinning() == 1) {
						modalViewWidth = inlineMediaViewWidth - block.getMarginLeft();
					} else {
						modalViewWidth = inlineMediaViewWidth;
					}
					if(block.getVerticalPinning() == 7) {
						modalViewHeight = inlineMediaViewHeight - block.getMarginBottom();
					} else if(block.getVerticalPinning() == 5) {
						modalViewHeight = inlineMediaViewHeight - block.getMarginTop();
					} else {
						modalViewHeight = inlineMediaViewHeight;
					}
					FrameLayout.LayoutParams lp = getPopUpLayoutParams(block, modalViewWidth, modalViewHeight, isCentered);
					// Panning here follows only maxZoom; a block that is flagged for panning but
					// has maxZoom at most 1 is treated as not panning.
					boolean panning = block.getMaxZoom() > 1.0f? true : false;
					// Example: content 2000x1000 and initial 1000x800 give scaleA 2.0 and scaleB
					// 1.25, so fixScale is 1.25. A zero initial size makes the float division
					// infinite, and fixScale then falls back to 1.
					float scaleA = (float) block.getContentWidth() / (float) block.getInitialWidth();
					float scaleB = (float) block.getContentHeight() / (float) block.getInitialHeight();
					float fixScale = scaleA < scaleB ? scaleA : scaleB;
					if (Float.isInfinite(fixScale)) {
						fixScale = 1.0f;
					}
					// Without panning, the minimum zoom equals the maximum set below, fixScale, so
					// the zoom cannot change.
					float initScale = panning ? 1.0f : fixScale;
					float scaleDiffX;
					float scaleDiffY;
	
					if (panning) {
						// Example: content width 2000 with maxZoom 2 over lp.width 1000 gives 4.0;
						// content height 1000 with maxZoom 2 over lp.height 800 gives 2.5. The
						// smaller value, 2.5, becomes the maximum zoom.
						scaleDiffX = ((float) block.getContentWidth() * block.getMaxZoom())
								/ (float) lp.width;
						scaleDiffY = ((float) block.getContentHeight() * block.getMaxZoom())
								/ (float) lp.height;
						float maxScale;
						if (scaleDiffX < scaleDiffY) {
							maxScale = scaleDiffX;
						} else {
							maxScale = scaleDiffY;
						}
						// disableTouch is true only when the first pass found clickable areas, and
						// then the ZoomLayout gets every setting in place of the TouchImageView.
						if (!touchImageView.disableTouch()) {
							touchImageView.setMaxZoom(maxScale);
						} else {
							zoomLayout.setMaxZoom(maxScale, 0);
						}
					 } else {
						if (!touchImageView.disableTouch()) {
							touchImageView.setMaxZoom(fixScale);
						} else {
							zoomLayout.setMaxZoom(fixScale, 0);
						}
					}
					if (!touchImageView.disableTouch()) {
						touchImageView.setMinZoom(initScale);
					} else {
						zoomLayout.setMinZoom(initScale, 0);
					}
					// The start point is a fraction of the content size; example: initialX 500
					// over content width 2000 gives 0.25.
					scaleDiffX = (float) block.getInitialX() / (float) block.getContentWidth();
					scaleDiffY = (float) block.getInitialY() / (float) block.getContentHeight();
					if (panning) {
						if (!touchImageView.disableTouch()) {
							touchImageView.setZoom(fixScale, scaleDiffX, scaleDiffY);
						} else {
							iv.setScaleType(ScaleType.FIT_XY);
							zoomLayout.zoomTo(fixScale, false);
						}
					} else {
						if (!touchImageView.disableTouch()) {
							touchImageView.setZoom(0.0f, scaleDiffX, scaleDiffY,
									 ScaleType.CENTER_CROP);
						} else {
							iv.setScaleType(ScaleType.FIT_XY);
						}
					}
					// A fully transparent background color is not applied, so the view's own
					// background stays.
					if (Color.alpha(block.getBackgroundColor()) != 0) {
						if (!touchImageView.disableTouch()) {
							touchImageView.setBackgroundColor(block.getBackgroundColor());
						} else {
							zoomLayout.setBackgroundColor(block.getBackgroundColor());
						}
					}
					if (!touchImageView.disableTouch()) {
						if (touchImageView.getParent() != null) {
							((ViewGroup)touchImageView.getParent()).removeView(touchImageView);
						}
					} else {
						if (zoomLayout.getParent() != null) {
							((ViewGroup)zoomLayout.getParent()).removeView(zoomLayout);
						}
					}
					touchImageView.setScaleType(ScaleType.CENTER_CROP);
					// This is the exact opposite of the large-image test above. loadImageSync
					// blocks the thread building the view until the bitmap is decoded.
					if (!BlockRenderer.isFileSizeMoreThanOneMb(abstractBlockItem.getUri().getPath()) && block.getContentHeight() <= VerticalParser.getScaledIntegerFromString("5000")) {
						// Synchronous load image via universal image loader
						Bitmap b = ImageLoader.getInstance().loadImageSync(abstractBlockItem.getUri().toString());
						if (!touchImageView.disableTouch()) {
							touchImageView.setImageBitmap(b);
						} else {
							iv.setImageBitmap(b);
						}
					} else {
						// Large images prefer BlockRenderer's bitmap and fall back to a blocking
						// load only when it returns null.
						Bitmap b = BlockRenderer.getBitmap(abstractBlockItem.getUri().getPath());
						// If there is no cached bitmap of the block
						if (b == null) {
							// Synchronous load image with universal image loader
							Bitmap bMap = ImageLoader.getInstance().loadImageSync(abstractBlockItem.getUri().toString());
							if (!touchImageView.disableTouch()) {
								touchImageView.setImageBitmap(bMap);
							} else {
								iv.setImageBitmap(bMap);
							}
						} else {
							if (!touchImageView.disableTouch()) {
								touchImageView.setImageBitmap(b);
							} else {
								iv.setImageBitmap(b);
							}
						}
					}
	
					// Only one of the two zoom views is attached; the other stays unused.
					if (!touchImageView.disableTouch()) {
						frame.addView(touchImageView);
						frame.setLayoutParams(lp);
	
						touchImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getDialog() != null && getDialog().isShowing()) {
									getDialog().dismiss();
								}
							}
						});
					} else {
						// iv joins the clickable areas already in viewGroup, inside the
						// ZoomLayout, so a tap outside the clickable areas reaches the zoom
						// layout's dismiss listener.
						viewGroup.addView(iv);
						zoomLayout.addView(viewGroup);
						frame.addView(zoomLayout);
						frame.setLayoutParams(lp);
						zoomLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getDialog() != null && getDialog().isShowing()) {
									getDialog().dismiss();
								}
							}
						});
					}
				}
			} else if (ClickableAreaBlock.class.isInstance(abstractBlockItem)) {
				// Clickable areas reach frame only when the first pass did not claim them, placed
				// at their own x and y with their own size.
				if (!touchImageView.disableTouch()) {
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) abstractBlockItem;
					View clickableView = clickableAreaBlock.getView(getActivity());
					LayoutParams lp = new LayoutParams(clickableAreaBlock.getWidth(), clickableAreaBlock.getHeight());
					lp.leftMargin = clickableAreaBlock.getX();
					lp.topMargin = clickableAreaBlock.getY();
					if (clickableView.getParent() != null) {
						((ViewGroup) clickableView.getParent()).removeView(clickableView);
					}
					frame.addView(clickableView, lp);
					clickableViews.add(clickableView);
				}
			} else if (ImageSequenceBlock.class.isInstance(abstractBlockItem)) {
				// getView is cast to ImageSequenceView below, so the item must return that view
				// type.
				View childView = ((ImageSequenceBlock) abstractBlockItem).getView(getContext());
				int inlineMediaViewWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
				int inlineMediaViewHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();
				//try to consider margin inside block for height for landscap and portrait mode
				int modalViewHeight = 0;
			    int modalViewWidth = 0;
				if(block.getPinning() == 3) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginRight();
				} else if(block.getPinning() == 1) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginLeft();
				} else {
					modalViewWidth = inlineMediaViewWidth;
				}
				if(block.getVerticalPinning() == 7) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginBottom();
				} else if(block.getVerticalPinning() == 5) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginTop();
				} else {
					modalViewHeight = inlineMediaViewHeight;
				}
				FrameLayout.LayoutParams lp = getPopUpLayoutParams(block, modalViewWidth, modalViewHeight, isCentered);
				if (childView.getParent() != null) {
					((ViewGroup) childView.getParent()).removeView(childView);
				}
				frame.addView(childView);
				frame.setLayoutParams(lp);
				ImageSequenceView imageSequenceView = (ImageSequenceView) childView; 
				imageSequenceView.setScaleType(ScaleType.FIT_XY);
				// Posted after the view is attached to frame, so subscribers on the default
				// EventBus get a sequence that is already in the popup.
				EventBus.getDefault().post(new ImageSequenceDelayStartEvent((ImageSequenceBlock)abstractBlockItem));
			} else if (SlideShowBlock.class.isInstance(abstractBlockItem)) {
				SlideShowBlock slideShowBlock = (SlideShowBlock) abstractBlockItem;
				View childView = slideShowBlock.getView(getContext());
				int inlineMediaViewWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
				int inlineMediaViewHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();
				//try to consider margin inside block for height for landscap and portrait mode
				int modalViewHeight = 0;
			    int modalViewWidth = 0;
				if(block.getPinning() == 3) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginRight();
				} else if(block.getPinning() == 1) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginLeft();
				} else {
					modalViewWidth = inlineMediaViewWidth;
				}
				if(block.getVerticalPinning() == 7) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginBottom();
				} else if(block.getVerticalPinning() == 5) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginTop();
				} else {
					modalViewHeight = inlineMediaViewHeight;
				}
				FrameLayout.LayoutParams lp = getPopUpLayoutParams(block, modalViewWidth, modalViewHeight, isCentered);
				if (childView.getParent() != null) {
					((ViewGroup) childView.getParent()).removeView(childView);
				}
				frame.addView(childView);
				frame.setLayoutParams(lp);
				// Auto-play slideshows start while the popup view is still being built, before the
				// dialog is shown.
				if (slideShowBlock.isAutoPlay()) {
					slideShowBlock.start();
				}
			} else {
				// Any other item type uses its generic view. A null view is skipped, but the
				// scroll flag has already been updated by the layout-params call.
				View childView = abstractBlockItem.getView(getActivity());
				int inlineMediaViewWidth = block.getWidth() - block.getMarginLeft() - block.getMarginRight();
				int inlineMediaViewHeight = block.getHeight() - block.getMarginTop() - block.getMarginBottom();
				//try to consider margin inside block for height for landscap and portrait mode
				int modalViewHeight = 0;
			    int modalViewWidth = 0;
				if(block.getPinning() == 3) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginRight();
				} else if(block.getPinning() == 1) {
					modalViewWidth = inlineMediaViewWidth - block.getMarginLeft();
				} else {
					modalViewWidth = inlineMediaViewWidth;
				}
				if(block.getVerticalPinning() == 7) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginBottom();
				} else if(block.getVerticalPinning() == 5) {
					modalViewHeight = inlineMediaViewHeight - block.getMarginTop();
				} else {
					modalViewHeight = inlineMediaViewHeight;
				}
				FrameLayout.LayoutParams lp = getPopUpLayoutParams(block, modalViewWidth, modalViewHeight, isCentered);
				if (childView != null) {
					if (childView.getParent() != null) {
						((ViewGroup) childView.getParent()).removeView(childView);
					}
					frame.addView(childView);
					frame.setLayoutParams(lp);
				}
			}
		}
		// Brings each clickable area to the front of its parent, so areas added before an image
		// are drawn and hit-tested above it.
		for (View clickableView : clickableViews) {
			clickableView.bringToFront();
		}
		if (getArguments().getBoolean(CLOSEBOX)) {
			// Close button of 64x64 raw pixels, not density-scaled, placed at the top right of
			// frame by the right gravity and FrameLayout's default top alignment.
			Button btn = new Button(getActivity());
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(64, 64);
			lp.gravity = Gravity.RIGHT;
			frame.addView(btn, lp);
		}
		// frameZoomLayout covers the whole dialog when it is the root, so a tap on empty space
		// around the content dismisses the popup.
		frameZoomLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		// Only the flag value left by the last getPopUpLayoutParams call counts: if that last
		// computed height exceeded the display height, the frame is wrapped in a ScrollView.
		if(EnableScrollForModalPopUp.getScrollEnable()){
			scrollView.addView(frame);
			return scrollView;
		}else{
			frameZoomLayout.addView(frame);
			return frameZoomLayout;
		}
	}
	/**
	 * Called only from newInstance.
	 */
	private void setSoundEffectPlayerCreator(SoundEffectPlayerCreator soundEffectPlayerCreator) {
		this.soundEffectPlayerCreator = soundEffectPlayerCreator;
	}
	
	/**
	 * Called only from newInstance; the player is shared with the auto-start loop in onCreateView
	 * and the pauses in onStop.
	 */
	private void setAlvavexMediaPlayer(AlvavexMediaPlayer alvavexPlayer){
		this.player = alvavexPlayer;
	}
	 @Override
	 public void onPause() {
		 super.onPause();
	 }
	 
	 @Override
	 public void onStop() {
		 super.onStop();
		 for (AbstractBlockItem abstractBlockItem : popupBlock.getBlockItemList()) {
	    	 if (MediaBlock.class.isInstance(abstractBlockItem)) {
			    	MediaBlock mediaBlock = ((MediaBlock) abstractBlockItem);
			    	// media types 2, 1 and 0 keep playing
			    	if(player != null && mediaBlock.getMediaType()!=2
							&&mediaBlock.getMediaType()!=1
							&&mediaBlock.getMediaType()!=4
							&&!getResources().getBoolean(R.bool.play_background_video)
							&&mediaBlock.getMediaType()!=0){
	    			VerticalActionHandler.handleMediaAction(getActivity(), popupView, player, mediaBlock, "pause",verticalId, issueGuid);
	    		}
			    
	    	}
	    }
	 }
	
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 if (getResources().getBoolean(R.bool.play_background_video)) {
			 VideoViewServiceHandler.handle(getActivity(), "stop_foreground_action");
		 }
	
	 }
	// if the popup is centered an gravity it otherwise the Layoutparameters will be set according the arguments
	 private FrameLayout.LayoutParams getPopUpLayoutParams(Block block, int width, int height, boolean isCentered) {
		 FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		 DisplayMetrics metrics = new DisplayMetrics();
		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 if(height > metrics.heightPixels){
			 EnableScrollForModalPopUp.setScrollEnable(true);
		 }else{
			 EnableScrollForModalPopUp.setScrollEnable(false);
		 }
		 if (!isCentered) {
			 int rightMargin = HandleModalPopUpViewFrame.Instance().getWidth() - metrics.widthPixels;
			 lp.leftMargin = block.getMarginLeft() - rightMargin/2;
			 lp.topMargin = block.getMarginTop();
		 } else {
			 lp.gravity= Gravity.CENTER;
		 }
		 return lp;
	 }
 }
