/*
 * Hosts a WebView that shows either a bundled HTML page from the app's assets or a start URL read
 * from a string resource, and restores its history when the activity is recreated. PageClient
 * decides for each navigation whether the WebView loads it or an intent hands it to another app,
 * and it records the URLs used for retry and replay. ChromeClient answers storage-quota and
 * geolocation prompts. A geolocation prompt is parked in the geoCallback and geoOrigin fields
 * until onRequestPermissionsResult answers it. The refresh menu item is expanded while a page
 * loads and collapsed when it finishes.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html52888 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * depend on onCreate having run.
	 */
	WebView webView;
	/**
	 * Last non-blank URL whose load started; refresh and the retry dialog reload it, and only
	 * errors for this exact URL raise the error dialog.
	 */
	private String currentUrl;
	/**
	 * Stays null until the options menu is created, which is why every use checks it first.
	 */
	MenuItem refreshItem;
	int pendingRefreshState = -1;


	private int lastIndex = -1;
	private boolean externalHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still show the
	 * loading state.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves geolocation off and every page geolocation prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failure inside it is swallowed, so the call silently does nothing.
	 */
	private void invokeWebViewMethod(String name){
		if (webView != null){
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds a pending geolocation prompt, together with geoOrigin, until the permission result
	 * arrives; both are cleared after the answer is sent.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class PageClient extends WebViewClient {

		/**
		 * Last URL that handleUrlLoading or an intent launcher dealt with; an about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Errors for URLs other than the current page are ignored. Otherwise the view is blanked,
		 * and Retry reloads currentUrl, which still holds the real page because onPageStarted
		 * never stores about:blank.
		 */
		private void showErrorDialog(final WebView view, final String url){

			if (currentUrl == null || !currentUrl.equals(url)) return;

			view.loadUrl("about:blank");

			AlertDialog.Builder builder = new AlertDialog.Builder(Html52888.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null){
						view.loadUrl(currentUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Records the URI before trying; any exception from building or starting the intent
		 * becomes a toast and a false result.
		 */
		private boolean launchExternalIntent(Uri uri, String platform){
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, platform);
				startActivity(intent);
				return true;
			} catch (Exception e){
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was consumed here and false to let the WebView load it.
		 * Internal URIs are checked first, then the dial, SMS, mail, map, store and video schemes,
		 * each sent out by intent. SMS is only handed off this way when externalHandling is false.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri){

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isInternalUri(uri)){
				if (!IntentUtils.openInternalUri(Html52888.this, uri)){
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if (scheme != null && "tel".equals(scheme)){
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && scheme != null && ("sms".equals(scheme) || "smsto".equals(scheme))){
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if (scheme != null && "mailto".equals(scheme)){
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if (scheme != null && "geo".equals(scheme)){
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if (scheme != null && "market".equals(scheme)){
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if (scheme != null && "vnd.youtube".equals(scheme)){
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With externalHandling on, non-web URIs are converted and opened outside; web URIs
			// leave this block and end at the default return false.
			if (externalHandling){
				Uri newUri = null;
				try {
					// If it's not a web link, see if there's an app that can handle it
					if (!UriUtils.isWebUri(uri)){
						newUri = IntentFactory.toExternalUri(uri);
						url = newUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					}
				} catch (Exception e){
					if (UriUtils.isWebUri(uri)){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView handle its own asset path
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)){
				// Re-handle the last URL: external links are handed off again, anything else is reloaded
				Uri savedUri = Uri.parse(lastUrl);
				// The scheme list matches the schemes intercepted above plus andromo, so replaying
				// such a link sends it out again, while any other saved URL is simply reloaded in
				// the WebView.
				boolean isExternalLink = savedUri != null && ("andromo".equals(savedUri.getScheme()) || "tel".equals(savedUri.getScheme()) || "mailto".equals(savedUri.getScheme()) || "geo".equals(savedUri.getScheme()) || "market".equals(savedUri.getScheme()) || "vnd.youtube".equals(savedUri.getScheme()) || "sms".equals(savedUri.getScheme()) || "smsto".equals(savedUri.getScheme()));
				if (isExternalLink){
					handleUrlLoading(view, savedUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// If it's not an external intent, run the default logic for shouldOverrideUrlLoading, which is to return false
			lastUrl = uri.toString();
			return false;
		}

		/**
		 * An errorMessageId of 0 suppresses the toast; lastUrl is set even if the launch fails.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorMessageId){
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e){
				if (errorMessageId != 0){
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private PageClient() {}

		@Override
		public final void onLoadResource(WebView view, String url) {}

		/**
		 * Ends the loading state and flushes cookies. On about:blank the history is cleared, so
		 * the back key cannot go from the blank page to earlier entries.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;

			if (refreshItem != null){
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Persist cookies once the page has loaded
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")){
				view.clearHistory();
			}
		}

		/**
		 * about:blank is excluded so currentUrl keeps the real page for retry and refresh.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showLoadingState();
		}

		/**
		 * The request-based error callback takes the failing URL from the request and shares the
		 * dialog logic with the older overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		/**
		 * A null or empty URL is consumed without loading anything, and lastUrl takes that value.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")){
				Uri uri = Uri.parse(url);
				return handleUrlLoading(view, uri);
			}
			lastUrl = url;
			return true;
		}

	} // private final class PageClient extends WebViewClient

	private final class ChromeClient extends WebChromeClient {

		/**
		 * Example: an estimated 5 MB database is granted a 10 MB quota.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * The prompt is denied outright when geolocation is off and allowed, without being
		 * remembered, when both permissions are already granted. Otherwise the callback is stored
		 * and permissions are requested: directly when no rationale is due, or after an
		 * explanatory dialog whose No button or cancel denies.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (!geolocationEnabled){
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Html52888.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html52888.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			geoCallback = callback;
			geoOrigin = origin;

			if (! ActivityCompat.shouldShowRequestPermissionRationale(Html52888.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& ! ActivityCompat.shouldShowRequestPermissionRationale(Html52888.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions( Html52888.this, locationPermissions, 1);
				return;
			}

			String text = getString(R.string.location_permission_request);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions( Html52888.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					geoCallback.invoke(geoOrigin, false, false);
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(Html52888.this);
			builder.setMessage(text)
					.setPositiveButton(android.R.string.yes, dialogClickListener)
					.setNegativeButton(android.R.string.no, dialogClickListener)
					.setOnCancelListener(cancelListener);
			builder.create().show();
		}

	} // final class ChromeClient extends WebChromeClient

	/**
	 * Reads the class list from an array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType(){
		return "HTML Archive";
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		findViewById(R.id.contentAdLayout);
		int defaultPosition = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	@Override
	protected final boolean shouldShowAds(){
		return adHelper.isEnabled(this, "none");
	}


	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52888_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52888_activity_title);

		// Created here because onPageFinished, onResume and onPause all fetch the instance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that views the URL with its MIME type; if none exists,
		// the plain URL is opened instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Context context = webView.getContext();
					IntentUtils.openUrl(context, url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}
		// When saved state exists, the navigation extra is ignored so the restored history wins.
		if (savedInstanceState == null && page != null && !page.equals("")){
			String url = "file:///android_asset/Html52888" + page;
			webView.loadUrl(url);
		} else {
			// Saved state is restored in place of any navigation page, so a recreated activity
			// keeps its history.
			if (savedInstanceState != null){
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html52888_webview_content));
			}
		}

		findViewById(R.id.contentAdLayout);
		int defaultPosition = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept for showLoadingState; if a load is already under way, the item is expanded at once.
        refreshItem = menu.findItem(R.id.refresh);
		if (loading){
			showLoadingState();
		}

        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view; onPageFinished collapses it again.
	 */
	protected final void showLoadingState(){
		if (refreshItem != null){
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Refresh uses loadUrl on currentUrl rather than reload, so after an error has blanked the
	 * view it returns to the real page; reload is only the fallback before any page has started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null){
				if (currentUrl != null){
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the WebView's back and forward history in the bundle that onCreate passes to
	 * restoreState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		webView.saveState(savedInstanceState);
	}

	/**
	 * The back key walks the WebView history first and only reaches the activity when there is
	 * nothing to go back to.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** Called when returning to the activity */
	@Override
	protected void onResume() {
		// Resumes the WebView and cookie syncing, undoing what onPause stopped.
		super.onResume();
		invokeWebViewMethod("onResume");

		// Resume cookie syncing on foreground
		CookieSyncManager.getInstance().startSync();
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		// Stop cookie syncing while in background
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * For request code 1 with a pending prompt, access is allowed only when the result array is
	 * non-empty and every entry is granted. For example, fine granted and coarse denied gives
	 * false, and an empty array from an interrupted request also denies. The pending callback is
	 * then cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case 1: {
				if (geoCallback != null && geoOrigin != null){
					boolean allowed = false;
					if (grantResults.length > 0) {
						allowed = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
