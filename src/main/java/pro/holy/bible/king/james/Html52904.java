/*
 * Shows bundled or remote web content in a WebView and routes the links a page follows either back
 * into the WebView or out to other apps. onCreate configures the view and picks the first page.
 * The inner PageClient tracks loads in currentUrl, loading and the refresh menu item, and chooses
 * a handler for each link by its URI scheme. The inner ChromeClient handles storage quota and
 * geolocation prompts. A location prompt stores its callback and origin in fields, and
 * onRequestPermissionsResult answers it later and clears them. The lifecycle callbacks pause and
 * resume the WebView and cookie syncing together.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html52904 extends AndromoActivity {

	WebView webView;
	MenuItem refreshItem;
	int menuState = -1;

	/**
	 * The last non-blank URL whose load started. Refresh and Retry reload it, and showErrorDialog
	 * compares a failing URL against it.
	 */
	private String currentUrl;
	private int savedIndex = -1;
	/**
	 * Starts false and nothing in this class sets it, so the sms/smsto branch of handleUrl applies
	 * and its external-app branch is not reached.
	 */
	private boolean externalAppsOnly = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
	 * show the refresh item's loading state.
	 */
	private boolean loading = false;
	
	/**
	 * While false, onCreate does not enable WebView geolocation and every page prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Both permissions are requested together with request code 1, which
	 * onRequestPermissionsResult checks before answering the pending callback.
	 */
	private static String[] locationPermissions = new String[] { 
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION 
	};
	/**
	 * Holds the WebView's geolocation callback between the prompt and the permission result. It is
	 * set together with pendingLocationOrigin.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	private boolean zoomEnabled = true;
	
	private static AdHelper helper = new AdHelper();
	
	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failure inside it is ignored, and nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
				// NoOp
			} catch (IllegalAccessException e) {
				// NoOp
			} catch (InvocationTargetException e) {
				// NoOp
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52904_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return Html52904.helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
    public final void loadAds() {
		
		super.loadAds();
		
		// Top-Most root view of layout
		this.findViewById(R.id.contentAdLayout);
		
		final int adType = AdConfig.AdSettingsDefaults.adType;
		
		AdManager.load();
    }
	
	/**
	 * Expands the refresh item's action view to show a load in progress, and onPageFinished
	 * collapses it again. Before the menu exists refreshItem is null, and onCreateOptionsMenu
	 * catches up by checking loading.
	 */
	protected final void invalidateRefreshItem() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setActivityTitle(R.string.Html52904_activity_title);

		// Creates the sync instance before any call to getInstance in onPause, onResume or
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the app's private databases folder from the package name, e.g.
		// /data/data/<package>/databases/.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on Lollipop and later, the level
		// where these settings were added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // Froyo=8
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Setup Zoom
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled); // fully zoom out to show entire page
		webView.getSettings().setUseWideViewPort(this.zoomEnabled); // force wide view port to allow fully zoom out to show entire page
		
		// Setup support for downloads
		webView.setDownloadListener(new DownloadListener(){
			// Asks for an app that can view the download's URL with its MIME type. If none is
			// found, the URL is passed to IntentUtils.openUrl.
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				final Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String page = "";
		final Intent intent = this.getIntent();
		// getStringExtra gives null when the extra is missing, which is why the branch below
		// checks for null as well as for an empty string.
		if (intent != null) page = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		
		// Saved state takes precedence over a navigation page extra, which is resolved relative to
		// the Html52904 asset prefix; without either, the default content URL from resources is
		// loaded.
		if (savedInstanceState == null && page != null && ! page.equals("")) {
			final String pageUrl = "file:///android_asset/Html52904"+ page;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html52904_webview_content));
		}
		
		// Top-Most root view of layout
		this.findViewById(R.id.contentAdLayout);
		
		final int adType = AdConfig.AdSettingsDefaults.adType;
		
		AdManager.load();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);

		// Keeps the item so the page callbacks can toggle it. If a load is already running when
		// the menu is built, it is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) invalidateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and reaches the default handling only when
		// no earlier page remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			
            // Actions taken when menu refresh clicked
			if (webView != null) {
				// Loads currentUrl rather than calling reload. After an error the view shows
				// about:blank, which currentUrl does not record, so reload would only reload the
				// blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing together, and onResume restarts both in the same
		// order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView state is saved here, and onCreate restores it.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's size estimate. For example, an estimatedSize of 5 MB results
			// in a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html52904.this.geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html52904.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html52904.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				Html52904.this.pendingLocationCallback = callback;
				Html52904.this.pendingLocationOrigin = origin;
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html52904.this, Manifest.permission.ACCESS_FINE_LOCATION) 
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html52904.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String msg = Html52904.this.getString(R.string.location_permission_request);
					DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The positive button goes on to the system permission request. The
							// negative button and the cancel listener deny the origin directly.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:		// Do request permission
									ActivityCompat.requestPermissions(Html52904.this, Html52904.locationPermissions, 1);
								break;
								case DialogInterface.BUTTON_NEGATIVE:		// Reject permission
									Html52904.this.pendingLocationCallback.invoke(Html52904.this.pendingLocationOrigin, false, false);
								break;
							}
						}
					};
					DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							Html52904.this.pendingLocationCallback.invoke(Html52904.this.pendingLocationOrigin, false, false);
						}
					};
    				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html52904.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.yes, onclick)
						.setNegativeButton(android.R.string.no, onclick)
						.setOnCancelListener(oncancel);
					dialog.create().show();
				} else {
					ActivityCompat.requestPermissions(Html52904.this, Html52904.locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Location is granted only when every result is PERMISSION_GRANTED, and an empty result array
	 * counts as a denial. For example, {GRANTED, DENIED} gives false. The pending fields are
	 * cleared afterwards, so a later code-1 result with nothing pending goes to super.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {	
		if (requestCode == 1 && this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
			
			boolean acceptLocation = true;
			if (grantResults.length > 0) {
				for (int val : grantResults) if (val != PackageManager.PERMISSION_GRANTED) acceptLocation = false;
			} else {
				acceptLocation = false;
			}
			this.pendingLocationCallback.invoke(this.pendingLocationOrigin, acceptLocation, false);
			this.pendingLocationCallback = null;
			this.pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * lastUrl records the last link that was routed or handed off, so a later about:blank
	 * navigation can replay it.
	 */
	private final class PageClient extends WebViewClient {

		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Collapses the loading indicator and flushes cookies. When about:blank finishes,
			// history is cleared so the back key cannot step back onto or past the blank error
			// page.
			loading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so the blank error page does not overwrite the URL that
			// Retry and Refresh reload.
			if (!url.equals("about:blank")) currentUrl = url;
			loading = true;
			invalidateRefreshItem();
		}

		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both onReceivedError overloads pass the failing URL to showErrorDialog, which reacts
			// only when it matches the current page.
			final int errorCode = error.getErrorCode();
			// NOTE: There are various types of errors you can check here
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
		
		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads go through handleUrl. Returning true keeps the WebView from loading
			// the URL itself.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed, and lastUrl is set to that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}
		
		/**
		 * Checks are made in order: internal URIs, then tel, sms/smsto, mailto, geo, market and
		 * vnd.youtube, then the external-app mode, the webkit asset URL and about:blank. Anything
		 * else loads in the WebView. Most branches update lastUrl so that about:blank can replay
		 * the last link.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openInternalUri(Html52904.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {	
				// Open phone intent for contact
				Uri phoneNum = UriUtils.getPhoneNumber(uri);
				// Only the number extracted by UriUtils.getPhoneNumber is passed on. ACTION_DIAL
				// opens the dialer without placing the call.
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(phoneNum, 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalAppsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Open messaging intent
				launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Open e-mail intent
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Open geo location intent
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {	
				// Open Google Play Market intent
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {					
				// Open Youtube intent
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalAppsOnly) {
				// Convert the url for an external app if needed. Then open url
				Uri vnd = null;
				String vndUrl = null;
				// In external-app mode, web URIs still load in the WebView. Other URIs are
				// converted by IntentFactory.toExternalUri and opened, and a missing app shows a
				// toast.
				try {
					// Web URIs are not sent to an external app; returning false lets the WebView
					// load them itself.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					vnd = IntentFactory.toExternalUri(uri);
					vndUrl = vnd.toString();
					try {
						IntentUtils.openUrl(view.getContext(), vndUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(
								getApplicationContext(), R.string.no_app_found_to_open_url, 
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = vndUrl;
					return true;
				} catch (Exception e) { 
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (vnd != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(vnd)), Toast.LENGTH_SHORT).show();
						lastUrl = vndUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// This exact asset URL is left for the WebView to load.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) { 
				// Replays the last link. For example, after a mailto: tap lastUrl holds that
				// mailto URI, so about:blank reopens the mail intent through handleUrl, while an
				// http lastUrl is reloaded in the view.
				Uri lastUri = Uri.parse(lastUrl);
				boolean isAndromoScheme = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					if ("andromo".equals(lastUriScheme) 
						|| "tel".equals(lastUriScheme) 
						|| "mailto".equals(lastUriScheme) 
						|| "geo".equals(lastUriScheme) 
						|| "market".equals(lastUriScheme) 
						|| "vnd.youtube".equals(lastUriScheme) 
						|| "sms".equals(lastUriScheme)
						|| "smsto".equals(lastUriScheme)) {
						isAndromoScheme = true;
					}
				}
				if (isAndromoScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary link loads in the WebView and becomes lastUrl.
				lastUrl = urlString;
				return false;
			}
		}

		/**
		 * Records the URI and starts the intent that IntentUtils.createIntent builds for the
		 * scheme. Any exception shows a toast and returns false, a result handleUrl does not
		 * check.
		 */
		private boolean launchIntent(Uri uri, String uriScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, uriScheme);
				Html52904.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Records the URI and starts an intent with the given action. If that fails, a toast is
		 * shown unless errorMessageId is 0.
		 */
		private boolean startActivityForUri(String intentAction, Uri uri, int errorMessageId) {
			this.lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(intentAction, uri);
				Html52904.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Reacts only when the failing URL is the current page, so a failure at any other URL
		 * shows no dialog. The page is replaced with about:blank, and Retry reloads currentUrl,
		 * which the blank page did not overwrite.
		 */
		private void showErrorDialog(final WebView view, String failingUrl) {
			if (Html52904.this.currentUrl != null && Html52904.this.currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html52904.this);
				dialog.setTitle("No Internet connection");
				dialog.setMessage("Please check your connection and try again.");
				dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						if (Html52904.this.currentUrl != null) view.loadUrl(Html52904.this.currentUrl);
					}
				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog.create().show();
			}
		}
	}
}
