/*
 * Shows bundled HTML pages from the app's assets in a WebView and decides where each link goes:
 * web addresses load in the view, while phone, SMS, mail, map, market and similar schemes go to
 * other apps through intents. onCreate configures the WebView and attaches a PageViewClient for
 * navigation and load state and a ChromeViewClient for storage quota and location prompts. It then
 * loads a requested navigation page, the saved state or the default content URL. The two clients
 * share the activity's currentUrl, loading flag, refresh menu item and pending geolocation
 * callback and origin, which onRequestPermissionsResult completes after a permission request with
 * code 1.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class Html52912 extends AndromoActivity {
	/**
	 * Both location permissions are requested together, and a location prompt is granted directly
	 * only when each of them is already held.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();
	WebView webView;
	MenuItem refreshItem;
	int pageIndex = -1;
	private int lastIndex = -1;
	/**
	 * When true, URIs that match none of the earlier scheme branches in handleUrl and are not web
	 * URIs are converted and opened outside the WebView.
	 */
	private boolean externalUrlMode = false;
	/**
	 * Last non-blank URL whose load started; refresh reloads it, and the no-connection dialog
	 * appears only for a failure of this URL.
	 */
	private String currentUrl;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load can show the busy
	 * refresh item at once.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Callback and origin from a WebView location prompt, held while a permission request or
	 * rationale dialog is pending.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method the
	 * running platform lacks is skipped silently; nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch(NoSuchMethodException e) {
				//Ignore
			} catch(IllegalAccessException e) {
				//Ignore
			} catch(InvocationTargetException e) {
				//Ignore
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
		return getString(R.string.Html52912_activity_title);
	}

	@Override
		protected final boolean shouldShowAds() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
		protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		final View adLayout = findViewById(R.id.contentAdLayout);
		int adNetworkState = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * Expanding the refresh item's action view serves as the busy indicator; onPageFinished
	 * collapses it again.
	 */
	protected final void updateRefreshIcon() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html52912_activity_title);
		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeViewClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings exist only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to an app registered for its MIME type; if none exists, the URL is
		// opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navigation = "";
		Intent intent = getIntent();
		if(intent != null) {
			navigation = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		if(savedInstanceState == null && navigation != null && !navigation.equals("")) {
			String url = "file:///android_asset/Html52912" + navigation;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			// Saved state wins over a requested navigation page.
			webView.restoreState(savedInstanceState);
		} else {
			// No navigation extra and no saved state, so the default address from string resources
			// is loaded.
			webView.loadUrl(getString(R.string.Html52912_webview_content));
		}

		View adLayout = findViewById(R.id.contentAdLayout);
		int adNetworkState = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// A load may have started before the menu existed, when updateRefreshIcon had no item to
		// expand, so the busy state is applied now.
		if(loading) {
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
		// Back first walks the WebView history; only when there is none does the activity handle
		// the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.refresh) {
			if(webView != null) {
				// Loading currentUrl rather than calling reload() retries the failed address after
				// the error path has replaced the page with about:blank; reload() is used only
				// before any page has started.
				if(currentUrl != null) {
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
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1, used by ChromeViewClient, is handled here, and only while a prompt
		// is pending. An empty result array counts as denied, and any single denial denies all,
		// e.g. [GRANTED, DENIED] gives false.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = false;
			if(grantResults.length > 0) {
				allGranted = true;
				for(int result: grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			// The third argument false tells the WebView not to retain the decision, so the page
			// will prompt again later.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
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
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history in the bundle that onCreate passes to restoreState.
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

	/**
	 * Tracks load state for the refresh item, routes every URL load through handleUrl and turns a
	 * failure of the current page into a retry dialog. lastUrl keeps the most recent address it
	 * routed, which is replayed when navigation reaches about:blank.
	 */
	private final class PageViewClient extends WebViewClient {
		String lastUrl = "";

		private void showNoConnectionDialog(final WebView view, String url) {
			// Errors for subresources or other frames are ignored; only a failure of currentUrl
			// blanks the page and offers Retry.
			if(currentUrl != null && currentUrl.equals(url)) {
				// onPageStarted skips about:blank, so currentUrl keeps the failed address for
				// Retry, and onPageFinished clears history so Back does not return to the failed
				// page.
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html52912.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if(currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		}

		/**
		 * lastUrl is recorded before the attempt, so it changes even when building or starting the
		 * intent throws, which returns false with a toast.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * The result follows shouldOverrideUrlLoading: true means the URL was dealt with here and
		 * the WebView must not load it, false lets the WebView load it. Branches are tried in
		 * order, so internal URIs and the listed schemes come before externalUrlMode; sms and
		 * smsto reach the external-mode branch only when that mode is on.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriUtils.isInternalUri(uri)) {
				if(!IntentUtils.openInternalUri(Html52912.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// The phone number is extracted and rebuilt into a URI before the dialer is
				// opened; failure shows dialer_not_available.
				startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(externalUrlMode) {
				// Declared outside the try so the code below can tell whether conversion succeeded
				// before something threw.
				Uri fixedUri = null;
				String fixedUrl = null;
				try {
					// Web URIs stay in the WebView even in external URL mode. All other
					// addresses are handed to a browser.
					if(UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					fixedUri = IntentFactory.toExternalUri(uri);
					fixedUrl = fixedUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fixedUrl);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fixedUrl;
					return true;
				} catch(Exception e) {
					// Handled below by reporting the URL that could not be opened
				}

				// Reached only when a step in the try threw; the message names the converted
				// address when there is one, otherwise the original.
				if(UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					if(fixedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fixedUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// Going back to a blank page: re-dispatch the last URL if it used an external scheme, otherwise reload it
				Uri lastUri = Uri.parse(lastUrl);
				boolean handled = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					handled = isExternalScheme;
				}

				if(handled) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// Any other URL is remembered and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Like openExternalIntent but with an explicit action; an error resource of 0 suppresses
		 * the toast, and false is returned when starting fails.
		 */
		private boolean startIntent(String action, Uri uri, int errorStringResourceId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				if(errorStringResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorStringResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed without loading anything.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}

	private final class ChromeViewClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Every quota overflow is answered with twice the estimated size, e.g. an estimate of
			// 5 MB sets a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is refused without asking the user.
			if(geolocationEnabled) {
				if(ContextCompat.checkSelfPermission(Html52912.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html52912.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Kept so onRequestPermissionsResult or the rationale dialog can answer the
					// WebView later.
					geoCallback = callback;
					geoOrigin = origin;

					// When no rationale is due for either permission, the system request is shown
					// directly; otherwise a dialog explains first and Yes starts the request.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Html52912.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html52912.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html52912.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing No, like cancelling the dialog, denies without
										// retaining the decision.
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52912.this, locationPermissions, 1);
										break;
								}
							}
						};

						android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html52912.this);
						builder.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
					}
				} else {
					// Both permissions are already held, so the origin is allowed at once without
					// retaining the choice.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
