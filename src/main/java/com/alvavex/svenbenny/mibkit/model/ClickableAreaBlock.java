/*
 * Models a rectangular page region that, when fired, opens, shares or downloads whatever its Uri,
 * share URL, share file or custom share path points to, and records analytics for it. getView
 * builds a ClickableAreaView; for the Tap trigger, a tap can fade the highlight colour and then
 * calls trigger after a short delay. trigger first checks ClickableAreaTriggerActionState and
 * CheckHelpMibStateSingleton to decide whether to act. It then branches on mUri: mailto links,
 * local PDF files, an empty Uri that falls back to the share URL or share file, and every other
 * Uri, which goes to LinkUtil. Branches write rows through saveAnalyticsEvents or
 * checkAnalyticsEvent and may post an AnalyticsEvent on the EventBus, and the Parcelable methods
 * must keep one shared field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState;
import com.alvavex.svenbenny.mibkit.utils.LinkUtil;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Block item for one clickable area; fields are filled through setters or restored from a Parcel
 * and are read when the area is triggered.
 */
public class ClickableAreaBlock extends AbstractBlockItem {
	/**
	 * Stored in mClickableAreaType; for web links, INTERNAL opens WebViewActivity and EXTERNAL
	 * sends an ACTION_VIEW intent to other apps.
	 */
	public enum ClickableAreaType {
		INTERNAL, EXTERNAL
	}

	/**
	 * Only Tap gets listeners in getView; the other values parse, but this class does nothing more
	 * with them.
	 */
	public enum ClickableAreaTrigger {
		None, Tap, Visible, Hidden
	}

	/**
	 * Parses a numeric string: "0" gives INTERNAL, any other integer such as "2" gives EXTERNAL,
	 * and null gives null; non-numeric text such as "abc" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static ClickableAreaType getClickableAreaTypeFromString(String clickableAreaType) {
		ClickableAreaType type = null;
		if (clickableAreaType != null) {
			if (Integer.valueOf(clickableAreaType) == 0) {
				type = ClickableAreaType.INTERNAL;
			} else {
				type = ClickableAreaType.EXTERNAL;
			}
		}
		return type;
	}

	/**
	 * Match ignores case, so "TAP" and "tap" both give Tap; null or an unknown word such as
	 * "swipe" returns null.
	 */
	public static ClickableAreaTrigger getClickableAreaTriggerFromString(String clickableAreaTrigger) {
		ClickableAreaTrigger type = null;
		if (clickableAreaTrigger != null) {
			if (clickableAreaTrigger.equalsIgnoreCase("none")) {
				type = ClickableAreaTrigger.None;
			} else if (clickableAreaTrigger.equalsIgnoreCase("tap")) {
				type = ClickableAreaTrigger.Tap;
			} else if (clickableAreaTrigger.equalsIgnoreCase("visible")) {
				type = ClickableAreaTrigger.Visible;
			} else if (clickableAreaTrigger.equalsIgnoreCase("hidden")) {
				type = ClickableAreaTrigger.Hidden;
			}
		}
		return type;
	}

	private ClickableAreaType mClickableAreaType;
	private boolean mAllowExternalBrowser;
	private boolean mPreview;
	/**
	 * Geometry of the area; in this class it is only stored, parcelled and printed by toString.
	 */
	private int mX, mY, mHeight, mWidth;
	/**
	 * ARGB colour that a tap fades to transparent; 0 turns the highlight off.
	 */
	private int mHighlightColor;
	private String mId;
	private String mCustomSharePath;
	private String mShareUrl;
	private String mShareFile;
	/**
	 * Prefix joined to mShareFile with no separator added, so "/assets/" + "doc.pdf" gives
	 * "/assets/doc.pdf".
	 */
	private String mVerticalAssetPath;
	private String mVerticalId;
	/**
	 * Passed to IssueIdFromPath to get the issue id stored with each analytics row.
	 */
	private String mMibPath;
	private ClickableAreaTrigger mTrigger;
	/**
	 * Sent as the "issue" parameter of posted AnalyticsEvents; it has a setter but no getter.
	 */
	private String mIssueGuid;

	/**
	 * mTrigger, mIssueGuid, mShareFile, mVerticalAssetPath, mVerticalId and mMibPath keep the Java
	 * default null here; with a null trigger, getView attaches no listeners.
	 */
	public ClickableAreaBlock() {
		super();

		mClickableAreaType = null;
		mAllowExternalBrowser = false;
		mPreview = false;
		mX = 0;
		mY = 0;
		mHeight = 0;
		mWidth = 0;
		mHighlightColor = 0;
		mId = null;
		mCustomSharePath = null;
		mShareUrl = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order is the layout that readFromParcel reads back, so a new field must go at the same
	 * position in both methods; mUri is not declared in this class.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
		// readFromParcel reads each enum as a flag byte followed, when the flag is above zero, by
		// the constant's name, so checkAndWriteEnum must produce that same layout.
		MIBUtils.checkAndWriteEnum(mClickableAreaType, dest);
		MIBUtils.checkAndWriteEnum(mTrigger, dest);
		dest.writeByte(mAllowExternalBrowser ? (byte) 1 : (byte) 0);
		dest.writeByte(mPreview ? (byte) 1 : (byte) 0);
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mHeight);
		dest.writeInt(mWidth);
		dest.writeString(mId);
		dest.writeInt(mHighlightColor);
		dest.writeString(mIssueGuid);
		dest.writeString(mCustomSharePath);
		dest.writeString(mShareUrl);
		dest.writeString(mShareFile);
		dest.writeString(mVerticalAssetPath);
		dest.writeString(mVerticalId);
		dest.writeString(mMibPath);
	}

	public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
		public ClickableAreaBlock createFromParcel(Parcel in) {
			return new ClickableAreaBlock(in);
		}

		public ClickableAreaBlock[] newArray(int size) {
			return new ClickableAreaBlock[size];
		}
	};

	/**
	 * Used only by CREATOR; the superclass no-arg constructor runs before the fields are read.
	 */
	private ClickableAreaBlock(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		// valueOf throws IllegalArgumentException if the stored name matches no constant, for
		// example after a constant is renamed between writing and reading.
		mClickableAreaType = in.readByte() > 0 ? ClickableAreaType.valueOf(in.readString()) : null;
		mTrigger = in.readByte() > 0 ? ClickableAreaTrigger.valueOf(in.readString()) : null;
		mAllowExternalBrowser = in.readByte() > 0;
		mPreview = in.readByte() > 0;
		mX = in.readInt();
		mY = in.readInt();
		mHeight = in.readInt();
		mWidth = in.readInt();
		mId = in.readString();
		mHighlightColor = in.readInt();
		mIssueGuid = in.readString();
		mCustomSharePath = in.readString();
		mShareUrl = in.readString();
		mShareFile = in.readString();
		mVerticalAssetPath = in.readString();
		mVerticalId = in.readString();
		mMibPath = in.readString();
	}


	// GETTER & SETTER

	public ClickableAreaType getClickableAreaType() {
		return mClickableAreaType;
	}


	public void setClickableAreaType(ClickableAreaType clickableAreaType) {
		mClickableAreaType = clickableAreaType;
	}

	public boolean isAllowExternalBrowser() {
		return this.mAllowExternalBrowser;
	}

	public void setAllowExternalBrowser(boolean allowExternalBrowser) {
		this.mAllowExternalBrowser = allowExternalBrowser;
	}

	public boolean isPreview() {
		return mPreview;
	}

	public void setPreview(boolean preview) {
		mPreview = preview;
	}

	public int getX() {
		return mX;
	}

	public void setX(int x) {
		mX = x;
	}

	public int getY() {
		return mY;
	}

	public void setY(int y) {
		mY = y;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}
	
	public void setIssueGuid(String guid) {
		mIssueGuid = guid;
	}

	public ClickableAreaTrigger getTrigger() {
		return mTrigger;
	}

	public void setTrigger(ClickableAreaTrigger trigger) {
		mTrigger = trigger;
	}

	public String getCustomSharePath() {
		return mCustomSharePath;
	}

	public void setCustomSharePath(String customSharePath) {
		mCustomSharePath = customSharePath;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public String getShareFile(){
		return mShareFile;
	}

	public String getPathToVerticalAssets(){
		return mVerticalAssetPath;
	}

	public void setShareUrl(String shareUrl) {
		mShareUrl = shareUrl;
	}

	public void setShareFile(String shareFile) {
		mShareFile = shareFile;
	}

	public void setPathToVerticalAssets(String pathToAssets) {
		mVerticalAssetPath = pathToAssets;
	}

	public String getVerticalId() {
		return mVerticalId;
	}

	public void setVerticalId(String id) {
		mVerticalId = id;
	}

	public String getMibPath() {
		return mMibPath;
	}

	public void setMibPath(String path) {
		mMibPath = path;
	}

	/**
	 * Runs this area's action. getView's tap handler calls it after a 200 ms delay, and it does
	 * nothing when the gate below blocks it or mUri is null.
	 */
	public void trigger(final Context context) {
		LogUtils.d("ClickableArea", "I was triggered! " + toString());
		// The returned instance is discarded; the call comes before the static getters below are
		// read.
		ClickableAreaTriggerActionState.getInstance(context);
		// The gate applies only when the state holds a non-empty name and a non-empty value that
		// differ and a read value other than 1. In that case the action goes on only if
		// CheckHelpMibStateSingleton reports state 1; if any part of the test fails, the action
		// always goes on.
		if (ClickableAreaTriggerActionState.getName() != null && !TextUtils.isEmpty(ClickableAreaTriggerActionState.getName()) && ClickableAreaTriggerActionState.getName().length() > 0
				&& ClickableAreaTriggerActionState.getValue() != null && !TextUtils.isEmpty(ClickableAreaTriggerActionState.getValue()) && ClickableAreaTriggerActionState.getValue().length() > 0
				&& !ClickableAreaTriggerActionState.getName().equals(ClickableAreaTriggerActionState.getValue()) && ClickableAreaTriggerActionState.getReadValue() != 1 ){
            if (CheckHelpMibStateSingleton.Instance().getState() != 1) {
                return; // execute only if current state of current issue is read state or helpMib state is active
                }
		}
		// A null Uri makes trigger do nothing at all, even when a share URL or share file is set.
		if (mUri != null) {
			// mailto links go straight to LinkUtil and return early, skipping the PDF, share and
			// Link Area logic below; checkAnalyticsEvent logs them as external.
			if(mUri.toString().startsWith("mailto")){
				LinkUtil.handle(mUri, context);
                checkAnalyticsEvent(context);
				return;
			}

			// getPath() is null for opaque URIs, so pdfFile stays null and the local-PDF branch is
			// skipped.
			File pdfFile = null;
			if (mUri.getPath() != null) {
				pdfFile = new File(mUri.getPath());
			}
			// Local PDF case: the Uri text ends in .pdf, does not start with http and names an
			// existing file; this path records no analytics.
			if (mUri.toString().endsWith(".pdf") && !mUri.toString().startsWith("http") && pdfFile != null && pdfFile.exists()) {
				try {
					Intent intentPdfFile = new Intent(Intent.ACTION_VIEW);
					// getFileUri returns a FileProvider content Uri on N and later, which is why
					// read permission is granted on the intent.
					intentPdfFile.setDataAndType(getFileUri(context, Uri.fromFile(pdfFile), pdfFile), "application/pdf");
					intentPdfFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intentPdfFile.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					// The chooser lets the user pick a viewer; NEW_TASK lets startActivity work
					// from a context that is not an Activity.
					Intent pdfIntent = Intent.createChooser(intentPdfFile, "Open File");
					pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(pdfIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
				}
			} else if (TextUtils.isEmpty(mUri.toString())) {
				if (getShareUrl() != null && !(TextUtils.isEmpty(getShareUrl())) && getShareUrl().length() > 0) {
					// An invalid URL such as "example.com" with no scheme starts no intent but
					// still posts the Link Area event below.
					if (URLUtil.isValidUrl(getShareUrl())) {
						String extention = getShareUrl().substring(getShareUrl().lastIndexOf(".") + 1);
						if (extention.equals("pdf")) {
							// Outside preview, the PDF link is shared as plain text through a
							// chooser and an external event is recorded.
							if(!isPreview() && !mUri.toString().startsWith("http")){
								Intent shareLinkPdf = new Intent(Intent.ACTION_SEND);
								shareLinkPdf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shareLinkPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								shareLinkPdf.setType("text/plain");
								shareLinkPdf.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
								shareLinkPdf.putExtra(android.content.Intent.EXTRA_TEXT, mShareUrl);
								Intent chooserIntent = Intent.createChooser(shareLinkPdf, "Share URL using...");
								chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(chooserIntent);
								saveAnalyticsEvents(context,true,false);
							}else{
								String folderName = getShareUrl().substring(getShareUrl().lastIndexOf('/') + 1, getShareUrl().length());
								String fullPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "share_pdf" + "/" + folderName;
								File file = new File(fullPath);
								// If a copy already exists, the directory that
								// FilenameUtils.getPath derives from its path is deleted when
								// present; a failed delete is only logged and the download still
								// starts.
								if (file.exists()) {
									String deletePath = FilenameUtils.getPath(file.getPath());
									File dir = new File(deletePath);
									if (dir.exists()) {
										try {
											FileUtils.deleteDirectory(dir);
										} catch (IOException e2) {
											e2.printStackTrace();
											LogUtils.e("ClickableArea", e2.getMessage());
										}
									}
								}
								// AlvaVexDownloadFile is started as an activity with the target
								// path and the source URL, and an internal event is recorded.
								Intent downloadFileIntent = new Intent(context, AlvaVexDownloadFile.class);
								downloadFileIntent.putExtras(AlvaVexDownloadFile.createBundle(file.getPath(), getShareUrl()));
								downloadFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(downloadFileIntent);
								saveAnalyticsEvents(context,false,true);
							}
						} else {
							// For a URL that is not a PDF, preview opens it in WebViewActivity;
							// otherwise it is shared as plain text.
							if(isPreview()){
								Intent webIntent = new Intent(context, WebViewActivity.class);
								webIntent.putExtras(WebViewActivity.createBundle(getShareUrl(), mAllowExternalBrowser, true));
								webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(webIntent);
								saveAnalyticsEvents(context,false,true);
							}else{
								Intent linkIntent = new Intent(Intent.ACTION_SEND);
								linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								linkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								linkIntent.setType("text/plain");
								linkIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Link");
								linkIntent.putExtra(android.content.Intent.EXTRA_TEXT, mShareUrl);
								Intent chooserIntent = Intent.createChooser(linkIntent, "Share URL using...");
								chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(chooserIntent);
								saveAnalyticsEvents(context,true,false);
							}
						}
					}
					// Posted for every non-empty share URL, valid or not, after whatever intent
					// was started above; the issue value is null if setIssueGuid was never called.
					AnalyticsEvent analyticsEvent = new AnalyticsEvent();
					analyticsEvent.mEventDescription = "Link Area";
					analyticsEvent.mParameters.put("issue", mIssueGuid);
					analyticsEvent.mParameters.put("link", getShareUrl());
					EventBus.getDefault().post(analyticsEvent);
				} else if(getShareFile() != null && !(TextUtils.isEmpty(getShareFile())) && getShareFile().length() > 0){
					String path = getPathToVerticalAssets() + getShareFile();
					// Outside preview the file is shared through shareFile; in preview,
					// AlvaVexSharePreviewActivity opens the path instead.
					if(!isPreview()){
						shareFile(context,path);
						saveAnalyticsEvents(context,true,false);
					}else{
						Intent sharePreview = new Intent(context, AlvaVexSharePreviewActivity.class);
						sharePreview.putExtras(AlvaVexSharePreviewActivity.createBundle(path, null));
						sharePreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(sharePreview);
						saveAnalyticsEvents(context,false,true);
					}
				}
			} else {
				// Every other non-empty Uri goes to LinkUtil first. Its boolean result decides
				// which fallbacks below run, and checkAnalyticsEvent logs by scheme either way.
				boolean isLinkHandledInternally = LinkUtil.handle(mUri, context);
				checkAnalyticsEvent(context);

				if (!isLinkHandledInternally) {

					// Code from LinkUtil, compared below with 6, 7 and 12.
					int linkType = LinkUtil.getType(mUri);
					// PDF from web, open in browser, Google Docs / PDFviewer should be installed
					if ((linkType == 6 || linkType == 7)) {
						// http Uris ending in .pdf take a PDF-specific route; other links of these
						// two types use the generic else branch.
						if(mUri.toString().endsWith(".pdf") && mUri.toString().startsWith("http")){

							String chromePackage = null;
							Intent pdfIntent = null;
							// INTERNAL opens the PDF in WebViewActivity with the five-argument
							// bundle; chromePackage stays null, so the intent is started with no
							// fallback.
							if (mClickableAreaType == ClickableAreaType.INTERNAL) {
								pdfIntent = new Intent(context, WebViewActivity.class);
								pdfIntent.putExtras(WebViewActivity.createBundle(mUri.toString(), mAllowExternalBrowser, false, true, true));
								saveAnalyticsEvents(context,false,true);
							}
							else {
								pdfIntent = new Intent(Intent.ACTION_VIEW, mUri);
								// For type 6, the intent targets the viewer activity in
								// googleDocsPkg only when that package is installed; otherwise the
								// system resolves the ACTION_VIEW intent.
								if (linkType == 6) {
									final String googleDocsPkg = "com.google.android.apps.docs";
									if (isAppInstalled(context, googleDocsPkg)) {
										pdfIntent.setComponent(ComponentName.unflattenFromString(googleDocsPkg + "/" + "com.google.android.apps.viewer.PdfViewerActivity"));
									}
									pdfIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									saveAnalyticsEvents(context,true,false);
								} else {
									// For type 7, the intent is pinned to chromePackage; the
									// non-null value signals below that a fallback is needed if
									// that app is missing.
									chromePackage = "com.android.chrome";
									pdfIntent = new Intent(Intent.ACTION_VIEW, mUri);
									pdfIntent.setPackage(chromePackage);
									pdfIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									saveAnalyticsEvents(context,true,false);
								}
							}
							pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Only the pinned case is wrapped. On ActivityNotFoundException it
							// retries with the package chosen when MIBUtils.isKindle() is true, or
							// with no package so any viewer may answer; an exception from the
							// retry propagates to the caller.
							if (chromePackage != null) {
								try {
									context.startActivity(pdfIntent);
								} catch (ActivityNotFoundException e) {
									if(MIBUtils.isKindle()){
										pdfIntent.setPackage("com.amazon.cloud9");
										context.startActivity(pdfIntent);
									}else{
										pdfIntent.setPackage(null);
										context.startActivity(pdfIntent);
									}
								}
							}
							else {
								context.startActivity(pdfIntent);
							}
						}else{
							// Link of type 6 or 7 that is not a PDF: INTERNAL uses
							// WebViewActivity, EXTERNAL uses an ACTION_VIEW intent.
							final Intent intent;
							if (mClickableAreaType == ClickableAreaType.INTERNAL) {
								intent = new Intent(context, WebViewActivity.class);
								intent.putExtras(WebViewActivity.createBundle(mUri.toString(), mAllowExternalBrowser, false));
								saveAnalyticsEvents(context,false,true);
							} else {
								intent = new Intent(Intent.ACTION_VIEW, mUri);
								intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
								saveAnalyticsEvents(context,true,false);
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}

					// Type 12 with a custom share path: a valid URL to a PDF is downloaded like
					// the share-URL preview case, and a path that is not a URL but ends in pdf
					// opens AlvaVexSharePreviewActivity; any other extension does nothing.
					if (linkType == 12 && !TextUtils.isEmpty(getCustomSharePath()) && getCustomSharePath().length() > 0 && getCustomSharePath() != null) {
						if (URLUtil.isValidUrl(getCustomSharePath())) {
							String folderName = getCustomSharePath().substring(getCustomSharePath().lastIndexOf('/') + 1, getCustomSharePath().length());
							String extention = folderName.substring(folderName.lastIndexOf(".") + 1);
							if (extention.equals("pdf")) {
								String fullPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "share_pdf" + "/" + folderName;
								File file = new File(fullPath);
								if (file.exists()) {
									String deletePath = FilenameUtils.getPath(file.getPath());
									File dir = new File(deletePath);
									if (dir.exists()) {
										try {
											FileUtils.deleteDirectory(dir);
										} catch (IOException e) {
											e.printStackTrace();
											LogUtils.e("ClickableArea", e.getMessage());
										}
									}
								}
								Intent downloadFileIntent = new Intent(context, AlvaVexDownloadFile.class);
								downloadFileIntent.putExtras(AlvaVexDownloadFile.createBundle(file.getPath(), getCustomSharePath()));
								downloadFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(downloadFileIntent);
								saveAnalyticsEvents(context,false,true);
							}
						}else {
							String extention = getCustomSharePath().substring(getCustomSharePath().lastIndexOf(".") + 1);
							if (extention.equals("pdf")) {
									Intent sharePreview = new Intent(context, AlvaVexSharePreviewActivity.class);
									sharePreview.putExtras(AlvaVexSharePreviewActivity.createBundle(getCustomSharePath(), null));
									sharePreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(sharePreview);
									saveAnalyticsEvents(context,false,true);
							}
						}
					}
				}else { 
					// Even when LinkUtil handled the link, .html or .htm Uris are also opened in
					// WebViewActivity with external browsing off.
					if (mUri.toString().endsWith(".html") || mUri.toString().endsWith(".htm")) {
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtras(WebViewActivity.createBundle(mUri.toString(), false, false, true));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						saveAnalyticsEvents(context,false,true);
					} 
				}
				// Posted for every Uri that reaches this branch, whether LinkUtil handled it or
				// not.
				AnalyticsEvent analyticsEvent = new AnalyticsEvent();
				analyticsEvent.mEventDescription = "Link Area";
				analyticsEvent.mParameters.put("issue", mIssueGuid);
				analyticsEvent.mParameters.put("link", mUri.toString());
				EventBus.getDefault().post(analyticsEvent);
			}
		}
	}

	/***
	 * Get the actual View for the clickable area to display it on the screen.
	 * 
	 * @return a ClickableAreaView containing a reference to this block
	 */
	@Override
	public View getView(Context context) {
		final ClickableAreaView clickableAreaView = new ClickableAreaView(context);
		// The translucent red tint makes areas visible only while LogUtils.LOG is on.
		if (LogUtils.LOG) {
			clickableAreaView.setBackgroundColor(0x22ff0000); // might be nice to
															// have this as
															// setting per clickable
															// area
		}

		// Listeners are attached only for Tap; Visible, Hidden, None or null leave the view
		// without click handling here.
		if (getTrigger() == ClickableAreaTrigger.Tap) {
			clickableAreaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The highlight fades from mHighlightColor to transparent over 2000 ms; a
					// colour of 0 skips the fade.
					if (ClickableAreaBlock.this.getHighlightColor() != 0) {
						animateBetweenColors(view, ClickableAreaBlock.this.getHighlightColor(), 0/* Color.TRANSPARENT */, 2000);
					}
					// Trigger after a short delay, once the highlight has started
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// context is the one captured by getView, not the view's own context;
							// new Handler() binds to the looper of the thread running onClick.
							ClickableAreaBlock.this.trigger(context);
						}
					}, 200);
				}
			});

			// a long press posts a LongPressEvent
			clickableAreaView.setOnLongClickListener((View v) -> {
				// Returning true consumes the long press, so no click follows it.
				EventBus.getDefault().post(new LongPressEvent());
				return true;
			});

		}

		return clickableAreaView;
	}

	/**
	 * Plain View used as the touch target; its context field is set only through setContext and is
	 * separate from View.getContext.
	 */
	public class ClickableAreaView extends View {
		Context context;

		public ClickableAreaView(Context context) {
			this(context, null);
		}

		public ClickableAreaView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ClickableAreaView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public Context getViewContext() {
			return context;
		}

		 /**
		  * Only delegates to View.callOnClick, which runs the click listener set in getView
		  * without a touch.
		  */
		 @Override
		 public boolean callOnClick() {
			 return super.callOnClick();
		 }
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null type prints as external because only INTERNAL is tested.
		sb.append("[type: " + (mClickableAreaType == ClickableAreaType.INTERNAL ? "internal], " : "external], "));
		sb.append("allowExternalBrowser: " + mAllowExternalBrowser + ", ");
		sb.append("preview: " + mPreview + ", ");
		sb.append("shareUrl: " + mShareUrl + ", ");
		sb.append("x: " + mX + ", y: " + mY + ", height: " + mHeight + ", width: " + mWidth + ", ");
		sb.append("uri: " + mUri + ", trigger: " + mTrigger + ", highlightColor: " + mHighlightColor);
		return sb.toString();
	}

	/**
	 * Builds one VerticalEvents row and inserts it through PushEventInDB. If both flags are true,
	 * the internal id overwrites the external one; if neither is true, no event id is set, and the
	 * url is stored only when mShareUrl is non-null.
	 */
	private void saveAnalyticsEvents(Context context, boolean externalAnalytics, boolean internalAnalytics) {
		VerticalEvents verticalEvents = new VerticalEvents();
		AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();

		if(externalAnalytics){
			verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("External clickable area"));
		}

		if(internalAnalytics){
			verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Internal clickable area"));
		}

		if (mShareUrl != null) {
			verticalEvents.setUrl(mShareUrl);
		}

		// Issue id comes from mMibPath through IssueIdFromPath, and the vertical id from
		// mVerticalId.
		verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
		verticalEvents.setVertical_id(getVerticalId());
		PushEventInDB.getInstance().insertInDB(context,verticalEvents);
	}

	/**
	 * Logs by Uri scheme: "internal" records an internal event and the listed schemes an external
	 * one; any other scheme, such as http, or a null scheme logs nothing.
	 */
	private void checkAnalyticsEvent(Context context) {
		if(mUri != null && mUri.getScheme() != null) {
			if(mUri.getScheme().equalsIgnoreCase("internal")){
				VerticalEvents verticalEvents = new VerticalEvents();
				AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
				verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Internal clickable area"));
				if (mShareUrl != null) {
					verticalEvents.setUrl(mShareUrl);
				}
				verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
				verticalEvents.setVertical_id(getVerticalId());
				PushEventInDB.getInstance().insertInDB(context,verticalEvents);
			}else if(mUri.getScheme().equalsIgnoreCase("mailto") ||
					mUri.getScheme().equalsIgnoreCase("youtube") ||
					mUri.getScheme().equalsIgnoreCase("tel") ||
					mUri.getScheme().equalsIgnoreCase("sms")  ||
					mUri.getScheme().equalsIgnoreCase("share") ||
					mUri.getScheme().equalsIgnoreCase("trigger")){
				VerticalEvents verticalEvents = new VerticalEvents();
				AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
				verticalEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("External clickable area"));
				if (mShareUrl != null) {
					verticalEvents.setUrl(mShareUrl);
				}
				verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
				verticalEvents.setVertical_id(getVerticalId());
				PushEventInDB.getInstance().insertInDB(context,verticalEvents);
			}
		}
	}
	
	public String getId() {
		return this.mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public int getHighlightColor() {
		return mHighlightColor;
	}

	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}

	/**
	 * Animates the background with ArgbEvaluator; despite its name, delay is the duration in ms,
	 * and a negative value keeps the animator's default. One ColorDrawable is reused for every
	 * frame.
	 */
	public static void animateBetweenColors(final View who, final int colorFrom, final int colorTo, int delay) {
		ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			ColorDrawable mColorDrawable = new ColorDrawable(colorFrom);

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mColorDrawable.setColor((int) animation.getAnimatedValue());
				who.setBackgroundDrawable(mColorDrawable);
			}
		});
		if (delay >= 0) {
			valueAnimator.setDuration(delay);
		}
		valueAnimator.start();
	}
	
	/**
	 * NameNotFoundException from getApplicationInfo is read as the package not being installed.
	 */
	public boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}
	
	private void shareFile(Context context, String path){
		File file = new File(path);
		Uri fileUri = Uri.fromFile(file);

		final String type = URLConnection.guessContentTypeFromName(path);

		boolean isImageSharing = type != null && type.startsWith("image");
		boolean isVideoSharing = type != null && type.startsWith("video");
		boolean isAudioSharing = type != null && type.startsWith("audio");
		boolean isPdfSharing = type != null && type.endsWith("pdf");

		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(isPdfSharing){
			share.setType("application/pdf");
			share.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
			share.putExtra(Intent.EXTRA_STREAM, getFileUri(context, fileUri, file));
			Intent newIntent = intentInfo(share, "Share Pdf using...");
			context.startActivity(newIntent);
		}else if(isVideoSharing){
			share.setType("video/*");
			share.putExtra(Intent.EXTRA_STREAM, getFileUri(context, fileUri, file));
			Intent newIntent = intentInfo(share, "Share Video using...");
			context.startActivity(newIntent);
		}else if(isAudioSharing){
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_STREAM, getFileUri(context, fileUri, file));
			Intent newIntent = intentInfo(share, "Share Audio using...");
			context.startActivity(newIntent);
		}else if(isImageSharing){
			// Every image is announced as image/jpeg, whatever its real subtype.
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, getFileUri(context, fileUri, file));
			Intent newIntent = intentInfo(share, "Share Image using...");
			context.startActivity(newIntent);
		}else{
			share.setType("file/*");
			share.putExtra(Intent.EXTRA_STREAM, getFileUri(context, fileUri, file));
			Intent newIntent = intentInfo(share, "Share File using...");
			context.startActivity(newIntent);
		}
	}

	/**
	 * setFlags on the chooser replaces its flags with NEW_TASK alone.
	 */
	private Intent intentInfo(Intent sendIntent, String title){
		Intent chooserIntent = Intent.createChooser(sendIntent, title);
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return chooserIntent;
	}

	private Uri getFileUri(Context context, Uri fileUri, File file){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context,
					context.getPackageName() + ".provider", file);
		}else{
			return fileUri;
		}
	}
}
