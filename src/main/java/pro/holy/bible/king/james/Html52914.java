/*
 * Hosts a WebView that shows bundled HTML content from the app's assets and routes the links
 * tapped in it. onCreate configures the WebView and picks the first page: restored state, an asset
 * path from the launching intent, or the default content string. ContentWebViewClient decides for
 * each URL whether the WebView loads it or an outside app is started. It records currentUrl and
 * lastUrl, which the refresh item, the retry dialog and the about:blank replay depend on.
 * ChromeWebViewClient answers storage-quota and geolocation prompts, and a geolocation prompt can
 * wait on the runtime permission result delivered to onRequestPermissionsResult.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Html52914 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks to find the pending geolocation prompt.
     */
    private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	/**
	 * Last real page URL seen in onPageStarted; about:blank never overwrites it, so refresh and
	 * retry reload the page rather than the blank one shown after an error.
	 */
	private String currentUrl;
	int pageIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private int lastPosition = -1;
	private boolean openExternally = false;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
	 * show the refresh animation.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * A geolocation prompt waiting on the runtime permission dialog; kept from
	 * onGeolocationPermissionsShowPrompt until the permission result is handled, then cleared.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing, not accessible or throws, nothing happens.
	 */
	private void callWebView(String methodName) {
		if (webView != null) {
			try {
				Class<WebView> webViewClass = WebView.class;
				Method method = webViewClass.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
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
		return getString(R.string.Html52914_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		findViewById(R.id.contentAdLayout);
		int adPlacement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
	}

	/**
	 * Expands the refresh item's action view while a page loads; does nothing until the options
	 * menu has been created.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html52914_activity_title);

		// Creates the cookie sync singleton here so that the getInstance calls in onPause,
		// onResume and onPageFinished have an instance to use.
		CookieSyncManager.createInstance(this);

		webView = ((WebView) findViewById(R.id.webView1));
		webView.setWebChromeClient(new ChromeWebViewClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ContentWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, secure pages may load some insecure content and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden; overview
		// mode and wide viewport let pages open zoomed out to fit.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an app that can view the URL with its MIME type rather than
		// being saved by the WebView.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// fall back to opening the URL if no app can handle the download
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";
		final Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		// Saved WebView state takes priority, then a navigation page from the launching intent,
		// then the default content; the extra is appended directly to the asset prefix, so
		// it must start with a path separator.
		if (savedInstanceState == null && url != null && !url.equals("")) {
			url = "file:///android_asset/Html52914" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html52914_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adPlacement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has already started loading, so the animation is
		// started here if onPageStarted ran first.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key goes back in the WebView history when possible
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		// Otherwise let the key event be handled normally
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh reloads the last real page; when no page has started yet, it reloads
					// whatever the WebView currently shows.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the WebView through callWebView, so a missing or failing method is
		// skipped quietly.
		callWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only handles the location request made for a pending prompt; any other request code, or
		// no pending prompt, goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			// Location counts as granted only if the result array is non-empty and every entry is
			// granted; an empty array, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The third argument false tells the WebView not to remember this answer, so the
			// origin is asked again next time.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing the pending prompt keeps a later result from answering the same callback
			// twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebView("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Only the WebView state is saved, and onCreate restores it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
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

	private final class ChromeWebViewClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates it needs; for example an estimate of 5 MB
			// sets the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocationEnabled is false the request is denied at once without any
			// permission check.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html52914.this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html52914.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking, because the answer arrives later in the dialog
					// listeners or in onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// When the system says a rationale should be shown, a yes/no dialog comes
					// first: yes requests the permissions, while no or cancelling denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html52914.this,
								Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html52914.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52914.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Html52914.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, clickListener)
							.setNegativeButton(android.R.string.no, clickListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						// Without a rationale the system permission dialog is shown at once, and
						// its result arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html52914.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ContentWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the current page, so errors on images or scripts
		 * within a page never raise the dialog.
		 */
		private void showNoConnectionDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the WebView's error page with a blank one; onPageFinished then clears
				// history and onPageStarted leaves currentUrl unchanged, so Retry can reload it.
				view.loadUrl("about:blank");
				AlertDialog.Builder builder = new AlertDialog.Builder(Html52914.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again."); 
				builder.setPositiveButton("Retry",
					new android.content.DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					}
				);
				builder.setNegativeButton("Cancel",
					new android.content.DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}       
				);
				builder.create().show();
			}
		}

		/**
		 * Records the URI in lastUrl before trying, so a later about:blank can replay it; returns
		 * false and shows a toast when no activity can be started.
		 */
		private boolean startExternalIntent(Uri uri, String alternateType) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, alternateType);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(
					getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT)
				.show();
				return false;
			}
		}

		/**
		 * Returns true when the URL is dealt with here and the WebView must not load it, false to
		 * let the WebView load it. The checks run in order, so a scheme matched earlier never
		 * reaches the openExternally branch.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			String urlScheme = uri.getScheme();
			String uriString = uri.toString();
			if (UriUtils.isInternalUri(uri)) {
				// Open as intent
				if (!IntentUtils.openInternalUri(Html52914.this, uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT)
					.show();
				}
				lastUrl = uri.toString();
				return true;
			// Phone / SMS / Mail / Map
			} else if ("tel".equals(urlScheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL,
					IntentFactory.buildUri(
						UriUtils.getPhoneNumber(uri),
						5432),
					R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				// sms and smsto reach this branch only while openExternally is false; otherwise
				// they go to the openExternally handling below.
				startExternalIntent(
					IntentFactory.buildUri(uri, 5432),
					urlScheme);
				return true;
			} else if ("mailto".equals(urlScheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(urlScheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			// Open market  
			} else if ("market".equals(urlScheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			// Open YouTube
			} else if ("vnd.youtube".equals(urlScheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Try to treat as an Intent URL
				String intentUrl = null;
				// Stays null unless conversion to an external URI succeeds; the toast logic after
				// the catch uses that to pick which URI to show.
				Uri intentUri = null;
				try {
					// Web URIs are left to the WebView
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					// A failure to convert, or any open failure other than
					// ActivityNotFoundException, skips to the toasts below.
					intentUrl = (intentUri = IntentFactory.toExternalUri(uri)).toString();
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
							getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT)
							.show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception ex) {
				}

				// From here on the URL is always consumed; only the toast text and the recorded
				// lastUrl differ between cases.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url,
							UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
						Toast.LENGTH_SHORT)
					.show();
				} else if (intentUri != null) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(intentUri)),
						Toast.LENGTH_SHORT)
					.show();
					lastUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT)
					.show();
				}
				lastUrl = uriString;
				return true;
			// Let the WebView load file:///android_asset/webkit/ itself
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				// The WebView loads this asset folder URL itself without it being recorded in
				// lastUrl.
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Handle the previous URL again if it has one of the external schemes
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null && (
					"andromo".equals(lastUri.getScheme()) ||
					"tel".equals(lastUri.getScheme()) ||
					"mailto".equals(lastUri.getScheme()) ||
					"geo".equals(lastUri.getScheme()) ||
					"market".equals(lastUri.getScheme()) ||
					"vnd.youtube".equals(lastUri.getScheme()) ||
					"sms".equals(lastUri.getScheme()) ||
					"smsto".equals(lastUri.getScheme()))) {
					handleUri(view, lastUri);
					return true;
				}
				// Any other previous URL is loaded again in the WebView, so a blank page goes back
				// to the last link followed.
				view.loadUrl(lastUrl);
				return true;
			} else {
				lastUrl = uriString;
				return false;
			}
		}

		/**
		 * Records the URI in lastUrl before trying the intent; on failure the toast shows only
		 * when errorResId is non-zero, and false is returned.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorResId != 0) {
					Toast.makeText(
						getApplicationContext(),
						errorResId,
						Toast.LENGTH_SHORT)
					.show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state started in onPageStarted and stops the refresh animation.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// The blank page comes from the error handling, so the whole back history is cleared
			// and Back leaves the activity instead of stepping through it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for refresh and retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// Older callback, used before API 23, reporting errors by failing URL.
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Newer callback from API 23 on; it also fires for subresources, which
			// showNoConnectionDialog screens out by comparing with currentUrl.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// From API 24 the WebView calls this version, which passes the parsed URI straight to
			// handleUri.
			return handleUri(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Test for null or empty url string.
			if (url == null || url.equals("")) {
				// A null or empty URL is swallowed: true stops the WebView from loading it, and it
				// is stored as lastUrl.
				lastUrl = url;
				return true;
			}
			return handleUri(view, Uri.parse(url));
		}
	}
}
