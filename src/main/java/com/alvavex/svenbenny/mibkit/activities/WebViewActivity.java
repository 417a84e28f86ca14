package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

/**
 * Dialog-like activity showing a web URL, a local HTML file or a PDF. Its extras come from one of
 * the createBundle overloads, and keys left out read as false.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

	static final String URL = "url";
	static final String ALLOW_EXTERNAL = "allow_external";
	static final String ALLOW_SHARE = "allow_share";
	static final String IS_HTML = "html";
	static final String IS_PDF = "is_pdf";

	private boolean isHtml = false;

	private WebView mWebView;
	private String mShareUrl = null;

	private boolean allowExternal;
	private boolean allowShare;

	/**
	 * This creates the {@code Bundle} of all needed arguments for an instance
	 * of this Activity. Use this static method when starting this Activity via
	 * an intent, pass the created Bundle along with it.
	 * 
	 * @param url
	 *            The url to be displayed as a {@code String}. Can be an http or
	 *            file url.
	 * @param allowExternal
	 *            Whether or not to allow Users to open external browser from
	 *            within this Activity.
	 * @param allowShare
	 *            Whether or not to allow Users to share url via {@code Intent}.
	 * @return The {@code Bundle} with all the needed arguments.
	 */
	public static Bundle createBundle(String url, boolean allowExternal,
			boolean allowShare) {

		Bundle bundle = new Bundle();

		bundle.putString(URL, url);
		bundle.putBoolean(ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(ALLOW_SHARE, allowShare);

		return bundle;
	}

	public static Bundle createBundle(String url, boolean allowExternal,
			boolean allowShare, boolean html) {

		Bundle bundle = new Bundle();

		bundle.putString(URL, url);
		bundle.putBoolean(ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(ALLOW_SHARE, allowShare);
		bundle.putBoolean(IS_HTML, html);

		return bundle;
	}

	public static Bundle createBundle(String url, boolean allowExternal,
			boolean allowShare, boolean html, boolean isPdf) {

		Bundle bundle = new Bundle();

		bundle.putString(URL, url);
		bundle.putBoolean(ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(ALLOW_SHARE, allowShare);
		bundle.putBoolean(IS_HTML, html);
		bundle.putBoolean(IS_PDF, isPdf);

		return bundle;
	}

	private boolean isLoading, isPDF;

	/**
	 * This is the onCreate() Method of this class
	 * {@code WebViewActivity}.
	 * 
	 * @param savedInstanceState
	 *            The savedInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must stay before setContentView so the layout inflates with this theme.
		setTheme(android.R.style.Theme_DeviceDefault);

		// clear the title
		setTitle(null);

		// allow cancel on touch outside the dialog area of this activity
		setFinishOnTouchOutside(true);

		/*
		 * Get intent and read bundle
		 */

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		String url = b.getString(URL);
		allowExternal = b.getBoolean(ALLOW_EXTERNAL);
		allowShare = b.getBoolean(ALLOW_SHARE);

		isHtml = b.getBoolean(IS_HTML);

		// Sharing always sends this starting URL, not the page navigated to later.
		mShareUrl = url;

		// Only the five-argument createBundle sets this; otherwise isPDF stays false.
		if (intent.hasExtra(IS_PDF))
			isPDF = b.getBoolean(IS_PDF);


		/*
		 * Create Content View
		 */

		setContentView(R.layout.webview_dialog);
		mWebView = (WebView) findViewById(R.id.webview_dialog_webview);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_dialog_loading_progress);

		WebViewClient webViewClient = new AlvavexWebViewClient(this,
				0, -1, null) {

			// pageState records the last event, so onPageFinished can tell a plain load from one
			// followed by a URL override.
			private final int stateStarted = 1;
			private final int stateOverrideUrl = 2;

			private int pageState;

			@Override
			public final void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				pageState = stateStarted;

				isLoading = true;
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view,
					String url) {

				pageState = stateOverrideUrl;

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public final void onPageFinished(WebView view, String url) {

				// A finish after an override leaves the progress bar and isLoading unchanged until
				// a later start-then-finish pair.
				if (pageState == stateStarted) {
					progressBar.setVisibility(View.GONE);

					isLoading = false;
				}
			}
		};

		mWebView.setWebViewClient(webViewClient);

		// HTML5 fullscreen video is not shown within the webview;
		// the URL is opened in the regular browser instead
		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public final void onShowCustomView(View view,
					CustomViewCallback callback) {
				// url here is the starting URL from the extras, not the page currently shown.
				super.onShowCustomView(view, callback);

				// finish the web view
				finish();

				// open the URL in the default browser
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		};

		mWebView.setWebChromeClient(webChromeClient);

		WebSettings settings = mWebView.getSettings();

		// zoom out
		if (getResources()
				.getBoolean(R.bool.override_zoom_in_web_activity)) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}

		// webview settings
		settings.setJavaScriptEnabled(true);
		
		// allow zooming without showing the on-screen zoom controls
		settings.setBuiltInZoomControls(true);
	    settings.setDisplayZoomControls(false);
	    settings.setSupportZoom(true);
	    
	    settings.setAllowFileAccess(true);
	    
	    //enable Local storage
	    settings.setDomStorageEnabled(true);
		
	    // show PDF file in webview
		if (isPDF) {

			// An http PDF loads through the viewer even after recreation. An https PDF loads only
			// on a fresh start, and any other scheme loads nothing.
			if (URLUtil.isHttpUrl(url)) {
				mWebView.loadUrl("http://docs.google.com/viewer?url=" + url);
			} else if (URLUtil.isHttpsUrl(url)
					&& savedInstanceState == null)
				mWebView.loadUrl("http://docs.google.com/viewer?url=" + url);

		}

		// show HTML file in webview by url or path
		else if (isHtml) {

			if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				// After recreation nothing is loaded here; onRestoreInstanceState brings back the
				// saved WebView state instead.
				if (savedInstanceState == null)
					mWebView.loadUrl(url);
			} else {
				if (savedInstanceState == null)
					mWebView.loadUrl("file://" + url);
			}

		}

		// show original url in webview
		else {
			if (savedInstanceState == null)
				mWebView.loadUrl(url);
		}

	}

	@Override
	public void onStart() {
		// Each start resets the window to fill the screen.
		super.onStart();

		// expand dialog to fit screen
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// HTML content gets no menu, but true is still returned.
		if (!isHtml) {

			// get menu from Xml and inflate it to ActionBar
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.base_web_menu, menu);

			// get all the menu items
			MenuItem backItem = menu.findItem(R.id.web_menu_back_item);
			MenuItem forwardItem = menu.findItem(R.id.web_menu_forward_item);
			menu.findItem(R.id.web_menu_reload_item);

			// decide to show external browser menu item?
			if (allowExternal) {
				MenuItem externalBrowserItem = menu
						.findItem(R.id.web_menu_external_browser_item);
				if (externalBrowserItem != null) {
					externalBrowserItem.setEnabled(true);
					externalBrowserItem.setVisible(true);
				}
			}

			// decide to show share menu item?
			if (allowShare) {
				MenuItem shareItem = menu.findItem(R.id.web_menu_share_item);
				if (shareItem != null) {
					shareItem.setEnabled(true);
					shareItem.setVisible(true);
				}
			}

			if (backItem != null)
				backItem.setEnabled(true);

			if (forwardItem != null)
				forwardItem.setEnabled(true);

		}

		return true;
	}

	/**
	 * This is the Method that takes control of all the actions applied to the
	 * ActionBar menu items. Apply corresponding action under it's case of menu
	 * item Id.
	 * 
	 * @param item
	 *            The menu item.
	 * @return boolean Return super.onOptionsItemSelected(item); .
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns at once; every other item falls through to super. The external browser
		// opens the current page, while share sends the starting URL.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		// external Browser
		if (item.getItemId() == R.id.web_menu_external_browser_item)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView
					.getUrl())));

		// share it via intent
		if (item.getItemId() == R.id.web_menu_share_item)
			if (mShareUrl != null && !TextUtils.isEmpty(mShareUrl)
					&& mShareUrl.length() > 0) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Sharing Link");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						mShareUrl);
				startActivity(Intent.createChooser(sharingIntent,
						"Share URL using..."));
			}

		// move back
		if (item.getItemId() == R.id.web_menu_back_item)
			mWebView.goBack();

		// move forward
		if (item.getItemId() == R.id.web_menu_forward_item)
			mWebView.goForward();

		// refresh/reload the current url
		if (item.getItemId() == R.id.web_menu_reload_item) {
			// The reload item stops a load in progress and reloads otherwise.
			if (isLoading)
				mWebView.stopLoading();
			else
				mWebView.reload();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// WebView state is written into the same bundle that onRestoreInstanceState reads back.
		super.onSaveInstanceState(outState);

		// save the web view state
		if (mWebView != null)
			mWebView.saveState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// restore the web view state
		if (mWebView != null)
			mWebView.restoreState(savedInstanceState);
	}

}
