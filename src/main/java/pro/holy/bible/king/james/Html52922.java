/*
 * Shows bundled HTML pages in a WebView and loads ads through shared helpers. onCreate sets up the
 * WebView with a chrome client that answers database-quota and geolocation prompts, and a view
 * client that decides, link by link, whether the WebView loads a URL itself or hands it to another
 * app through an intent. Both clients and the menu share state on the activity: currentUrl holds
 * the last real page started and is used for refresh and error retry, loading drives the refresh
 * menu item, and geoCallback with geoOrigin hold a geolocation prompt until
 * onRequestPermissionsResult answers it under request code 1. A failed main page is swapped for
 * about:blank, and the view client treats a later about:blank navigation as a cue to replay its
 * last handled link.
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
import java.lang.reflect.Method;

public class Html52922 extends AndromoActivity {
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AdHelper sharedHelper = new AdHelper();

	@Override
	protected final boolean shouldShowAds() {
		return sharedHelper.isEnabled(this, "none");
	}

	@Override
	public final void loadAds() {
		// Runs the superclass step and then the same ad-loading steps that end onCreate.
		super.loadAds();
		findViewById(R.id.contentAdLayout);

		int adStyle = AdConfig.AdSettingsDefaults.adType;

		AdManager.load();
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52922_activity_title);
	}

	@Override
	protected final void setContentLayout() {

		setContentView(R.layout.webview_main);

	}

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run.
	 */
	WebView webView;

	int pendingCode = -1;

	private int unusedCode = -1;
	/**
	 * When true, handleUrl sends non-web links to other apps and sms/smsto fall through to that
	 * branch; nothing here assigns it, so it stays false.
	 */
	private boolean externalLinksOnly = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the loading state.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling, which denies
	 * every origin while this is false.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom-related WebView settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	// Pending geolocation request, answered once the permission result arrives
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Null until onCreateOptionsMenu runs, so both the expand and collapse calls check it first.
	 */
	MenuItem refreshItem;

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it again.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {

			MenuItemCompat.expandActionView(refreshItem);

		}
	}

	@Override

	public void onBackPressed() {
		super.onBackPressed();

	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions must already be granted; the origin is then allowed at once,
				// with retain false so the WebView does not keep the decision.
				if (ContextCompat.checkSelfPermission(Html52922.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

						&& ContextCompat.checkSelfPermission(Html52922.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);

				} else {

					// Kept because the answer arrives later, from the dialog below or from
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// The explaining dialog appears only when the system reports that a rationale
					// should be shown for either permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html52922.this,
							Manifest.permission.ACCESS_FINE_LOCATION)

							|| ActivityCompat.shouldShowRequestPermissionRationale(Html52922.this,
									Manifest.permission.ACCESS_COARSE_LOCATION))

					{

						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override

							public final void onClick(DialogInterface dialogInterface, int buttonId) {
								switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:

									// Request code 1 is the value onRequestPermissionsResult
									// checks before answering the stored callback.
									ActivityCompat.requestPermissions(Html52922.this, locationPermissions, 1);

									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog counts as a denial, so the page's location
								// request still gets an answer.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Html52922.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
								.setOnCancelListener(cancelListener).create().show();

					} else {

						// No rationale needed, so the system permission request is made directly.
						ActivityCompat.requestPermissions(Html52922.this, locationPermissions, 1);

					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes each navigation: handleUrl returns true when it consumed the link and false when the
	 * WebView should load it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		@Override
		public final void onLoadResource(WebView webView, String url) {
		}

		/**
		 * Records the URI in lastUrl before trying, so an about:blank replay can repeat it; any
		 * exception from startActivity yields a toast, unless errorMessage is 0, and a false
		 * result.
		 */
		private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				startActivity(new Intent(intentAction, uri));
				return true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onPageFinished(WebView webView, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies gathered by the finished page to storage.
			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank error page leaves the WebView nothing to go back
			// to, so onKeyDown passes Back to the activity.
			if (url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the page that failed, which Retry and
			// refresh then reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older error callback; the request-based overload below takes the same path
			// through showConnectionError.
			showConnectionError(view, failingUrl);
		}

		// Replaces the failed current page with a blank one and offers a retry
		private void showConnectionError(final WebView view, final String url) {
			// Only a failure of the current page shows the dialog; a failing resource whose URL
			// differs from currentUrl is ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(Html52922.this);
				errorDialog.setTitle("No Internet connection");
				errorDialog.setMessage("Please check your connection and try again.");
				errorDialog.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// currentUrl still names the failed page because onPageStarted skips
						// about:blank.
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});

				errorDialog.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				errorDialog.create().show();
			}

		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)

		public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			Uri uri = request.getUrl();
			showConnectionError(webView, uri.toString());
		}

		/**
		 * Builds the intent with IntentUtils for the given scheme; returns false with a toast if
		 * building or starting it throws.
		 */
		private boolean launchExternal(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// Both overloads reduce to a Uri and share handleUrl, so link rules live in one place.
			Uri uri = request.getUrl();
			return handleUrl(webView, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, String urlText) {

			// A null or empty URL is consumed without loading and recorded as it stands.
			if (urlText == null || urlText.equals("")) {
				lastUrl = urlText;
				return true;
			}
			Uri uri = Uri.parse(urlText);

			return handleUrl(webView, uri);
		}

		/**
		 * The last link handleUrl dealt with, read by the about:blank branch to decide what to
		 * replay.
		 */
		private String lastUrl = "";

		@SuppressWarnings("deprecation")
		private boolean handleUrl(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Internal URIs are always consumed, with a toast showing the readable URI if opening
			// fails.
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openInternalUri(Html52922.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// tel links go to the dialer whatever externalLinksOnly is; the number is pulled from
			// the URI and rebuilt before dialing.
			if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {

				launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksOnly) {
				Uri urlUri = null;
				try {
					// Web URIs are given back to the WebView with a false return instead
					// of being sent to another app.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					// url is overwritten so lastUrl records the converted form rather than the
					// original link.
					urlUri = IntentFactory.toExternalUri(uri);
					url = urlUri.toString();
					try {
						IntentUtils.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = url;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (urlUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
				}
				return true;

			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Re-run the last special link, or reload the last ordinary page
				uri = Uri.parse(lastUrl);
				boolean navigate = false;
				if (uri != null) {
					String lastScheme = uri.getScheme();
					navigate = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)

							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)

							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);

				}

				if (navigate) {
					handleUrl(webView, uri);

					return true;
				}

				webView.loadUrl(lastUrl);
				return true;
			}

			// Any other link is recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52922_activity_title);
		// Must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases in the app's own data folder, named by package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies are set only on API 21 and up, where these calls
		// exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override

			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Hands the download to an app for its MIME type, falling back to
				// IntentUtils.openUrl when none is found.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {

					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = this.getIntent();

		if (intent != null) {
			navigationPage = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		// A saved state wins over any page extra; without either, the default page URL comes from
		// a string resource.
		if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {

			// A saved WebView state is restored in place of any page extra.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String htmlPage = getString(R.string.Html52922_webview_content);
				webView.loadUrl(htmlPage);
			}

		} else {

			String formattedUrl = "file:///android_asset/Html52922" + navigationPage;

			if (staysInAssetFolder(formattedUrl)) {
				webView.loadUrl(formattedUrl);
			}
		}

		// Same ad steps as loadAds, run once the layout exists.
		findViewById(R.id.contentAdLayout);

		int adStyle = AdConfig.AdSettingsDefaults.adType;

		AdManager.load();

	}

	// True when the decoded path of the URL has no parent-folder segments
	private static boolean staysInAssetFolder(String url) {
		// getPath returns the decoded path, so an encoded parent segment is caught too; for
		// "/a/../b" the parts are "", "a", "..", "b" and the result is false.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// Backslashes become slashes first, so a backslash-separated ".." is also found.
		for (String part : path.replace('\\', '/').split("/")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// If a page is already loading when the menu is built, the item is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and reaches the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both location permissions are requested together, under request code 1.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,

			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Null until the first page starts, in which case refresh falls back to reload.
	 */
	private String currentUrl;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.refresh:
			if (webView != null) {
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

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebMethod(String methodName) {

		if (webView != null) {
			try {

				// Methods that cannot be found or invoked are silently skipped, so the lifecycle
				// calls below never throw.
				Method method = WebView.class.getMethod(methodName);

				method.invoke(webView);

			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		invokeWebMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] resultArray) {
		// Answers only the stored geolocation prompt; other request codes, or no pending prompt,
		// go to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

			boolean allowed = true;
			// Allowed only if every result is granted; an empty result array counts as a denial.
			if (resultArray.length > 0) {
				for (int result : resultArray) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			geoCallback.invoke(geoOrigin, allowed, false);
			// Cleared after answering so a later result cannot reuse a stale prompt.
			geoCallback = null;
			geoOrigin = null;

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, resultArray);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override

	public void onSaveInstanceState(Bundle outState) {
		// Stores WebView history in the bundle that onCreate passes to restoreState.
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

}
