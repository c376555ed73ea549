/*
 * Hosts a WebView that shows bundled HTML pages or a configured start page, and decides for each
 * link whether the WebView loads it or an outside app is launched through an Intent.
 * HtmlWebViewClient records the most recently handled URL in lastUrl so that a later about:blank
 * navigation can replay it. It also keeps currentUrl and pageLoading, which the refresh menu item
 * and the connection-error dialog read. HtmlChromeClient answers page geolocation requests,
 * parking the callback and origin in pendingGeoCallback and pendingGeoOrigin while runtime
 * permissions are requested, and onRequestPermissionsResult settles them. Lifecycle methods
 * forward pause and resume to the WebView and stop or start cookie syncing.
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

public class Html52921 extends AndromoActivity {

	WebView webView;
	MenuItem refreshMenuItem;

	private String currentUrl;

	int pendingIndex = -1;
	private int unusedIndex = -1;

	/**
	 * Stays false in this class, so sms and smsto links take their own branch and the generic
	 * external-URI branch in handleUrlLoading is skipped.
	 */
	private boolean externalSchemeHandling = false;
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set together with pendingGeoOrigin when a prompt must wait for a runtime permission answer;
	 * onRequestPermissionsResult invokes it and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Requested with request code 1, the code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.AdHelper adHelper
			= new AndromoActivity.AdHelper();

	private final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Starts empty; each branch of handleUrlLoading overwrites it so an about:blank navigation
		 * knows what to replay.
		 */
		String lastUrl = "";

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is never loaded: true cancels the navigation, and lastUrl takes
			// that value.
			if ((url != null) && (!url.equals(""))) {
				return handleUrlLoading(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The error dialog loads about:blank as a placeholder, so skipping it keeps currentUrl
			// on the real page for Retry and the refresh item.
			if (!url.equals("about:blank")) {
				Html52921.this.currentUrl = url;
			}
			// Expanding the refresh action view acts as a loading indicator until onPageFinished
			// collapses it.
			Html52921.this.pageLoading = true;
			Html52921.this.updateMenuItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Html52921.this.pageLoading = false;
			if (Html52921.this.refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(Html52921.this.refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the placeholder finishes means Back cannot step into the blank
			// page or the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoInternetDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int code = error.getErrorCode();
			showNoInternetDialog(view, request.getUrl().toString());
		}

		private void showNoInternetDialog(final WebView view, String failingUrl) {
			// Only a failure of the main page, matched against currentUrl, opens the dialog; a
			// failing subresource with another URL is ignored.
			if ((Html52921.this.currentUrl != null) && (Html52921.this.currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");

				AlertDialog.Builder builder = new AlertDialog.Builder(Html52921.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Html52921.this.currentUrl != null) {
							view.loadUrl(Html52921.this.currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

			/**
			 * Returns true when the navigation is consumed (another app launched or a toast shown)
			 * and false to let the WebView load it. Checks run in this order: internal URIs, tel,
			 * sms/smsto, mailto, geo, market, vnd.youtube, external handling, the asset webkit
			 * directory, about:blank, then ordinary loading.
			 */
			private boolean handleUrlLoading(WebView view, Uri uri) {
				boolean felAppFound = false;
				String scheme = uri.getScheme();
				String uriStr = uri.toString();

				if (UriUtils.isInternalUri(uri)) {
					if (!IntentUtils.openInternalUri(Html52921.this, uri)) {
						Toast.makeText(Html52921.this.getApplicationContext(),
								Html52921.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = uri.toString();
					return true;
				}

				if (("tel".equals(scheme))) {
					// The link is rebuilt from the extracted phone number, and ACTION_DIAL opens
					// the dialer without placing the call.
					uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);

					launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
					return true;
				}

				if ((!Html52921.this.externalSchemeHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
					uri = IntentFactory.buildUri(uri, 5432);

					launchExternalUri(uri, scheme);
					return true;
				}

				if (("mailto".equals(scheme))) {
					uri = IntentFactory.buildUri(uri, 5418);

					launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
					return true;
				}

				if (("geo".equals(scheme))) {
					uri = IntentFactory.buildUri(uri, 5418);

					launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
					return true;
				}

				if (("market".equals(scheme))) {
					uri = IntentFactory.buildUri(uri, 5432);

					launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
					return true;
				}

				if (("vnd.youtube".equals(scheme))) {
					uri = IntentFactory.buildUri(uri, 5383);

					launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
					return true;
				}

				if (Html52921.this.externalSchemeHandling) {
					Uri fallbackUri = null;
					String fallbackUrl = null;
					String origUri;
					String failedUrl = uriStr;
					try {
						// Even in external mode, web URIs are still loaded inside the WebView.
						if (UriUtils.isWebUri(uri)) {
							this.lastUrl = uriStr;

							return false;
						}

						fallbackUri = IntentFactory.toExternalUri(uri);
						fallbackUrl = fallbackUri.toString();

						try {
							IntentUtils.openUrl(view.getContext(), fallbackUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Html52921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = fallbackUrl;

						return true;
					} catch (Exception e) {
						if (UriUtils.isWebUri(uri)) {
							origUri = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
						} else if (fallbackUri != null) {
							origUri = UriUtils.toDisplayString(fallbackUri);
							failedUrl = fallbackUrl;
						} else {
							origUri = UriUtils.toDisplayString(uri);
						}
					}
					Toast.makeText(Html52921.this.getApplicationContext(),
							Html52921.this.getString(R.string.failed_to_open_url, origUri), Toast.LENGTH_SHORT).show();

					this.lastUrl = failedUrl;
					return true;
				}
				// The asset webkit directory loads in the WebView without changing lastUrl.
				if ("file:///android_asset/webkit/".equals(uriStr)) {
					return false;
				}
				// An about:blank navigation replays lastUrl. If its scheme is one of the
				// app-handled ones, it goes back through this method; otherwise the WebView loads
				// it. Example: after tapping a mailto link, lastUrl holds the rebuilt mailto URI,
				// so a following about:blank navigation opens the mail app again instead of
				// showing a blank page.
				if ("about:blank".equalsIgnoreCase(uriStr)) {
					uri = Uri.parse(this.lastUrl);

					if (uri != null) {
						scheme = uri.getScheme();

						felAppFound = (("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) || ("sms".equals(scheme)) || ("smsto".equals(scheme)));
					}

					if (felAppFound) {
						handleUrlLoading(view, uri);
					} else {
						view.loadUrl(this.lastUrl);
					}

					return true;
				}
				// Ordinary URLs are recorded and left for the WebView to load.
				this.lastUrl = uriStr;

				return false;
		}

			/**
			 * Any exception, including a failure inside createIntent, ends in the same toast
			 * and a false result.
			 */
			private boolean launchExternalUri(Uri uri, String scheme) {
				this.lastUrl = uri.toString();
				try {
					Intent intent = IntentUtils.createIntent(uri, scheme);
					startActivity(intent);
					return true;
				} catch (Exception e) {
					Toast.makeText(Html52921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			/**
			 * A msgId of 0 suppresses the toast. lastUrl is set before the launch, so it is
			 * recorded even when no app accepts the Intent.
			 */
			private boolean launchIntentWithFallback(String action, Uri uri, int msgId) {
				this.lastUrl = uri.toString();
				try {
					Intent intent = new Intent(action, uri);
					startActivity(intent);

					return true;
				} catch (Exception e) {
					if (msgId != 0) {
						Toast.makeText(Html52921.this.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
					}
				}
				return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Defers to the default behaviour, so no request is intercepted.
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class HtmlChromeClient extends WebChromeClient {
		private HtmlChromeClient() {
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html52921.this.geolocationEnabled) {
				// Both fine and coarse location must be granted before the origin is allowed. The
				// grant is not retained (last argument false), so the next request asks again.
				if ((ContextCompat.checkSelfPermission(Html52921.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html52921.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// The permission result arrives later in onRequestPermissionsResult, so the
					// callback and origin are kept until then.
					Html52921.this.pendingGeoCallback = callback;
					Html52921.this.pendingGeoOrigin = origin;

					// When neither permission needs a rationale, the system request is shown
					// directly; otherwise an explanatory dialog comes first.
					if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html52921.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html52921.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						ActivityCompat.requestPermissions(Html52921.this, Html52921.locationPermissions, 1);
					} else {
						String message = Html52921.this.getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The positive choice leaves the callback pending until
									// the permission result arrives.
									case DialogInterface.BUTTON_NEGATIVE:
										Html52921.this.pendingGeoCallback.invoke(Html52921.this.pendingGeoOrigin, false, false);

										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52921.this, Html52921.locationPermissions, 1);
								}
							}
						};
						new AlertDialog.Builder(Html52921.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog counts as a refusal, like the negative
								// button.
								Html52921.this.pendingGeoCallback.invoke(Html52921.this.pendingGeoOrigin, false, false);
							}
						}).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimatedSize of 5 MB gives a quota
			// of 10 MB.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		// The list of activity classes comes from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52921_activity_title);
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
		int adSettings = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * Paired with the collapse in onPageFinished; expanding the action view shows the loading
	 * state.
	 */
	protected final void updateMenuItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html52921_activity_title);

		// The CookieSyncManager instance must exist before getInstance is used in onPageFinished,
		// onPause and onResume.
		CookieSyncManager.createInstance(this);

		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new HtmlChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new HtmlWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The database path points into the app's private data directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/" + "databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// These APIs are available only on Lollipop and later, so older devices keep the defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in pinch zoom is allowed while the on-screen zoom buttons stay hidden
		// (setDisplayZoomControls false).
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setSupportZoom(zoomEnabled);

		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to an app registered for its MIME type; if none is found, the URL
		// is passed to IntentUtils.openUrl instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contDisp, String mime, long length) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mime);
				try {
					Html52921.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openUrl(Html52921.this.webView.getContext(), url);
				}
			}
		});

		String pageToLoad = "";

		Intent intent = getIntent();
		if (intent != null) {
			pageToLoad = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		if ((savedInstanceState == null) && (pageToLoad != null) && (!pageToLoad.equals("")))
		{
			String pageUrl = "file:///android_asset/Html52921" + pageToLoad;
			this.webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html52921_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adSettings = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has started loading, so the loading state is
		// applied here as well.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The WebView's own history is used first, and only when it is empty
		// does the activity handle Back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (this.webView != null) {
				// Loading currentUrl instead of calling reload means refresh after a connection
				// error fetches the real page rather than the about:blank placeholder.
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView pause goes through reflection, so a missing method is skipped silently.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or with no pending geolocation prompt, go to the
		// superclass.
		if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
			boolean allowGeo = true;

			// An empty result array means the request was interrupted, so it is treated as a
			// denial. Any entry other than PERMISSION_GRANTED also denies.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowGeo = false;
						break;
					}
				}
			} else {
				allowGeo = false;
			}

			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowGeo, false);
			// Both fields are cleared so a later permission result cannot invoke a callback that
			// has already been answered.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Only the WebView's state is written to the bundle, and onCreate restores it with
		// restoreState.
		this.webView.saveState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Calls a no-argument WebView method by name through reflection.
	private void invokeWebViewMethod(String method) {
		if (this.webView != null) {
			try {
				// The method is looked up by name with no parameters. A lookup, access or
				// invocation failure is swallowed, so the lifecycle call simply has no effect.
				WebView.class.getMethod(method, new Class[0]).invoke(this.webView, new Object[0]);
			} catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {}
		}
	}
}
