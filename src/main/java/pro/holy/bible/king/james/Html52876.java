/*
 * Shows HTML content in a WebView, choosing the start page from a launch extra, saved state or a
 * default string resource. PageClient sends each navigation through handleUrlOverride. That method
 * hands special schemes to other apps and, when externalLinks is set, sends non-web links outside.
 * It records each handled URL in lastUrl so a later about:blank load can replay that target.
 * ChromeClient answers page geolocation prompts, parking the callback and origin in fields until
 * onRequestPermissionsResult answers under request code 1. Page start and finish toggle the
 * loading flag and the refresh item, and lifecycle callbacks pause and resume the WebView and
 * cookie syncing.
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

public class Html52876 extends AndromoActivity {

	/**
	 * Both location permissions are requested together under request code 1, and the page is
	 * granted access only if every returned result is a grant.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one helper serves every instance of this activity; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();


	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL other than about:blank whose load started. Refresh and the Retry button reload it,
	 * and the no-connection dialog only appears when the failing URL equals it.
	 */
	private String currentUrl;
	int savedIndex = -1;
	private int lastState = -1;
	/**
	 * When true, non-web links leave the WebView through IntentFactory.toExternalUri, and
	 * sms/smsto links skip their own branch and take that route instead.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the refresh item expanded.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and prompt handling in ChromeClient;
	 * when false, every page request is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate, while on-screen zoom buttons
	 * stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Pending page geolocation request, held while the system permission dialog or rationale is
	 * up, because the answer arrives later in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		// Used by onPause and onResume. getMethod finds only public methods, and an exception
		// thrown inside the invoked method is also swallowed, as InvocationTargetException.
		if (webView == null) return;
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}


	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Three outcomes: both permissions already held, so allow at once; not held, so
				// park the callback and ask; geolocation disabled, so deny. The final false tells
				// WebView not to retain the decision, so the page is asked about again next time.
				if ( ContextCompat.checkSelfPermission(Html52876.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html52876.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// When no rationale is needed for either permission, the system dialog is
					// requested straight away; otherwise a yes/no dialog explains first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html52876.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html52876.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html52876.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html52876.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Declining the rationale denies the page without ever
										// asking the system.
										geoCallback.invoke(geoOrigin, false,  false);
										break;
									}
								}
							}
						};
						new AlertDialog.Builder(Html52876.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, onClickListener)
								.setNegativeButton(android.R.string.no, onClickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Dismissing the dialog without choosing counts as a
										// refusal.
										geoCallback.invoke(geoOrigin, false,  false);
									}
								})
								.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, ignoring the current quota: a 5 MB estimate raises
			// the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}


	private final class PageClient extends WebViewClient {


		/**
		 * URL of the most recent navigation handled, including ones handed to other apps. An
		 * about:blank load replays or reloads it; it starts empty.
		 */
		String lastUrl = "";

		/**
		 * Records the URI as lastUrl before trying. Any exception from startActivity gives false
		 * plus a toast; a message id of 0 fails silently.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int resFallbackMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (resFallbackMessage != 0) {
					Toast.makeText(getApplicationContext(), resFallbackMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * The second argument is the URI scheme, passed through to IntentUtils.createIntent; on
		 * failure a fixed "no app found" toast is shown instead.
		 */
		private boolean openInExternalApp(Uri uri, String resFallbackMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, resFallbackMessage);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}


		/**
		 * Returns true when the load is consumed here and false to let the WebView load it. Checks
		 * run in order: internal URIs, fixed schemes, external-links mode, the asset webkit URL,
		 * then about:blank versus everything else.
		 */
		private boolean handleUrlOverride(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String surl = uri.toString();

			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openInternalUri(Html52876.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openInExternalApp(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode, URIs that UriUtils.isWebUri accepts stay in the WebView.
			// Everything else is converted and opened outside, and every failure path still
			// returns true, so the WebView never loads it itself.
			if (externalLinks) {
				Uri alternativeUri = null;
				String alternativeUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = surl;
						return false;
					}
					alternativeUri = IntentFactory.toExternalUri(uri);
					alternativeUrl = alternativeUri.toString();
					try {

						try {
							IntentUtils.openUrl(view.getContext(), alternativeUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						// Records the converted URL even when no app was found, so a following
						// about:blank replays that target.
						lastUrl = alternativeUrl;
						return true;
					} catch (Exception e) {
						// Failed to handle the URL, show a generic message 'cannot be opened' to the user
						if (UriUtils.isWebUri(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = surl;
						} else {
							if (alternativeUri != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(alternativeUri)), Toast.LENGTH_SHORT).show();
								lastUrl = alternativeUrl;
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
								lastUrl = surl;
							}
						}
						return true;
					}
				} catch (Exception e) {
					// Failed to handle the URL, show a generic message 'cannot be opened' to the user
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = surl;
					} else {
						if (alternativeUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(alternativeUri)), Toast.LENGTH_SHORT).show();
							lastUrl = alternativeUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = surl;
						}
					}
					return true;
				}
			}

			// This exact URL loads in the WebView with lastUrl left unchanged.
			if ("file:///android_asset/webkit/".equals(surl)) {
				return false;
			}

			// A blank load replays lastUrl. If its scheme is one of those listed, the URI goes
			// through handleUrlOverride again; otherwise the WebView loads lastUrl directly.
			if ("about:blank".equalsIgnoreCase(surl)) {
				Uri alternativeUri = Uri.parse(lastUrl);
				if (alternativeUri != null) {
					String alternativeScheme = alternativeUri.getScheme();
					if ("andromo".equals(alternativeScheme)
							|| "tel".equals(alternativeScheme)
							|| "mailto".equals(alternativeScheme)
							|| "geo".equals(alternativeScheme)
							|| "market".equals(alternativeScheme)
							|| "vnd.youtube".equals(alternativeScheme)
							|| "sms".equals(alternativeScheme)
							|| "smsto".equals(alternativeScheme)
							) {
						handleUrlOverride(view, alternativeUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			} else {
				// Any other URL is remembered and loaded normally.
				lastUrl = surl;
				return false;
			}

		}

		/**
		 * Reacts only when the failing URL is the current page, so errors for resources with other
		 * URLs show nothing. The view is blanked, then Retry reloads currentUrl.
		 */
		private void showNoInternetDialog(final WebView view, final String url) {
			// Redirect the WebView to blank
			if ((currentUrl != null) && (currentUrl.equals(url))) {
				// onPageStarted does not record about:blank as currentUrl, so Retry still targets
				// the failed page.
				view.loadUrl("about:blank");
				AlertDialog.Builder dialog = new AlertDialog.Builder(Html52876.this);
				dialog.setTitle("No Internet connection");
				dialog.setMessage("Please check your connection and try again.");
				dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}

				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create().show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies to storage after every page finishes.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history on the blank page stops Back from stepping back through it to
				// earlier pages.
				view.clearHistory();
			}
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			// The expanded refresh item marks a load in progress; onPageFinished collapses it.
			refreshMenuItem();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			// Both error callbacks lead to showNoInternetDialog, so any load error for the current
			// page is reported as a lost connection.
			showNoInternetDialog(view, url);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showNoInternetDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Newer API level; shares the same routing as the string overload below.
			return handleUrlOverride(view, uri);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			String surl = uri;
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if ((surl == null) || surl.equals("")) {
				lastUrl = surl;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(surl));
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
		return getString(R.string.Html52876_activity_title);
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
		int w = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}


	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52876_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed HTTP/HTTPS content loads in compatibility mode and third-party
		// cookies are accepted for this view.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views its MIME type; when none exists, the URL is
		// opened through IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// Holds a path within this section's asset folder; it may be absent, which gives null.
			page = launchIntent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		// A navigation extra selects a page under this section's asset folder on a fresh start.
		// Otherwise saved state is restored, or the default content is loaded.
		if ((savedInstanceState != null) || (page == null) || (page.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html52876_webview_content));
			}
		} else {
			String url = "file:///android_asset/Html52876" + page;
			webView.loadUrl(url);
		}

		findViewById(R.id.contentAdLayout);
		int w = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so refreshMenuItem and onPageFinished can expand and collapse it as pages load.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks WebView history and leaves the activity only when no earlier page
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					// Reloading currentUrl rather than calling reload() matters after an error,
					// when the view is showing about:blank.
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
				return true;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's own processing along with the activity; onResume undoes both steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Only a pending geolocation request is answered here; other results go to the
				// superclass. An empty result array, as when the request is interrupted, counts as
				// a denial.
				if ((geoCallback != null) && (geoOrigin != null)) {
					boolean granted = false;
					if (grantResults.length > 0) {
						granted = true;
						for (int r : grantResults) {
							if (r != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					// The callback is cleared after answering, so a later result cannot answer the
					// same request twice.
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the WebView state is saved here; that is what onCreate restores.
		webView.saveState(savedInstanceState);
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
