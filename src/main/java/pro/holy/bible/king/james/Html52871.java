/*
 * Shows bundled or remote HTML in a WebView and handles the browser-like chores around it. On
 * create, the page comes from a navigation-page extra, from saved state or from a configured start
 * URL. The page start and finish callbacks update shared state (currentUrl, pageLoading, the
 * refresh item) that the refresh menu and the connection-error dialog rely on. Link taps go
 * through handleUrl, which sends special schemes to other apps and records lastUrl so a later
 * about:blank navigation can be redirected. Geolocation prompts from pages are held in
 * pendingGeoCallback and pendingGeoOrigin until the runtime permission result arrives in
 * onRequestPermissionsResult.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html52871 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1. Access is allowed
	 * only when every entry in the result is granted.
	 */
	private static String[] locationPermissions =
			{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Shared by all instances of this activity; shouldShowAds asks it whether banners are enabled
	 * for the key "none".
	 */
	private static AdHelper bannerHelper = new AdHelper();

	WebView webView;
	MenuItem refreshItem;

	/**
	 * Last URL whose load started, never about:blank. Refresh reloads it, and showErrorDialog
	 * compares failing URLs against it.
	 */
	private String currentUrl;
	int errorCode = -1;

	private int savedIndex = -1;
	/**
	 * Stays false in this class, so sms and smsto links go through openExternalUri and the
	 * external-handler branch of handleUrl is skipped.
	 */
	private boolean useExternalHandler = false;

	/**
	 * True between onPageStarted and onPageFinished, so a menu created during a load can show the
	 * loading state at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Read both in onCreate and in the geolocation prompt; while false, every page request for
	 * location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set as a pair when a permission request is pending and cleared together once the result has
	 * been delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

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
		return getString(R.string.Html52871_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return Html52871.bannerHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Runs the base ad loading and then AdManager.load; onCreate performs the same trailing steps.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress, and onPageFinished
	 * collapses it. This does nothing until the options menu exists.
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

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setActivityTitle(R.string.Html52871_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Set preference to app data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed HTTP and HTTPS content is loaded in compatibility mode and
		// third-party cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together; the on-screen zoom
		// buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to whatever activity views that URL and MIME type. If none exists,
		// the URL is opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(Html52871.this.webView.getContext(), url);
				}
			}
		});

		// Saved state wins over a navigation page extra; with neither, the configured start
		// content loads. The extra is added after the asset prefix unchanged, so it must carry its
		// own leading separator.
		String navigationStr = "";
		// getStringExtra returns null when the extra is absent, which is why the branch below
		// tests for null as well as empty.
		Intent intent = getIntent();
		if (intent != null) {
			navigationStr = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		if (bundle == null && navigationStr != null && !navigationStr.equals("")) {
			String navUrl = "file:///android_asset/Html52871" + navigationStr;
			webView.loadUrl(navUrl);
		} else if (bundle != null) {
			webView.restoreState(bundle);
		} else {
			webView.loadUrl(getString(R.string.Html52871_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * The menu can be created after a load has already started, so pageLoading is checked to show
	 * the loading state right away.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back first steps through WebView history; the default handling that leaves the activity runs
	 * only when there is nothing to go back to.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// currentUrl is loaded instead of calling reload because after an error the view
				// shows about:blank, and reload would only redisplay that blank page.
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

	@Override
	protected void onPause() {
		super.onPause();
		// Called by name through reflection; if the method cannot be found or invoked, nothing
		// happens.
		invokeWebViewMethod("onPause");

		// Pause cookie synchronization manager.
		CookieSyncManager.getInstance().stopSync();
	}


	/**
	 * Request code 1 matches both requestPermissions calls. Other codes, or a result with no
	 * pending callback, fall through to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = false;
					// An empty grantResults array, which occurs when the request is interrupted,
					// leaves allow false and counts as a denial.
					if (grantResults.length > 0) {
						// All permissions must be granted.
						allow = true;
						for(int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					// Passing false as the last argument keeps the answer from being retained, so
					// the page is asked again next time.
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
				break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		// Resume cookie synchronization manager.
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Only the WebView state goes into the bundle, and super is not called. onCreate restores it
	 * in place of any navigation page extra.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		webView.saveState(bundle);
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
	 * Looks up the public no-argument WebView method with the given name and invokes it when
	 * webView is set. Lookup and invocation exceptions are swallowed.
	 */
	private void invokeWebViewMethod(String name) {
		try {
			Method m = WebView.class.getMethod(name);
			if (webView != null) {
				m.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
			// Do nothing.
		} catch (IllegalAccessException e) {
			// Do nothing.
		} catch (InvocationTargetException e) {
			// Do nothing.
		}
	}

	private final class CustomWebChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
												  long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimated 5 MB database gets a 10
			// MB quota.
			quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
		}

		/**
		 * Location is denied when disabled and allowed when both permissions are already granted.
		 * Otherwise the callback is parked and the permissions are requested, preceded by an
		 * explanation dialog when Android asks for a rationale.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html52871.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html52871.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					cb.invoke(origin, true, false);
				} else {
					pendingGeoCallback = cb;
					pendingGeoOrigin = origin;
					// shouldShowRequestPermissionRationale is true after an earlier denial, so the
					// user sees the explanation text before the system prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html52871.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html52871.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52871.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining, or cancelling the dialog below, answers the
										// page with a non-retained denial.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						(new AlertDialog.Builder(Html52871.this)).setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						}).create().show();
					} else {
						ActivityCompat.requestPermissions(Html52871.this, locationPermissions, 1);
					}
				}
			} else {
				cb.invoke(origin, false, false);
			}
		}
	}

	/**
	 * lastUrl holds the last URL this client handed to another app or let the WebView load.
	 * handleUrl uses it to redirect an about:blank navigation.
	 */
	private final class CustomWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh item and pushes cookies to storage.
			Html52871.this.pageLoading = false;
			Html52871 activity = Html52871.this;
			if (activity.refreshItem != null) {
				MenuItemCompat.collapseActionView(activity.refreshItem);
			}

			// Sync cookies.
			CookieSyncManager.getInstance().sync();

			// If page being loaded is about:blank page, clear history of webview.
			if (url.equals("about:blank")) {
				// Clears the back/forward list, so Back cannot step through pages from before the
				// blank page.
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that, after showErrorDialog blanks the view, currentUrl
			// still names the failed page for Retry and refresh.
			if (!url.equals("about:blank")) {
				Html52871.this.currentUrl = url;
			}

			Html52871.this.pageLoading = true;
			Html52871.this.updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass only the failing URL on; the error code is not used.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		/**
		 * Failures whose URL differs from currentUrl, such as a broken image, are ignored. A match
		 * replaces the view with about:blank and offers Retry, which reloads currentUrl.
		 */
		private void showErrorDialog(final WebView view, String url) {
			// Only display dialog if this matches current URL being loaded.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				(new AlertDialog.Builder(Html52871.this)).
						setTitle("No Internet connection").
						setMessage("Please check your connection and try again.").
						setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}
						}).
                        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
			}
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			// The newer overload already has a Uri; the string overload parses one first and
			// consumes a null or empty URL without loading anything.
			return handleUrl(view, req.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}

			lastUrl = url;

			return true;
		}

		/**
		 * Returns true when the URL is dealt with here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in order: internal URIs, tel, sms, mailto,
		 * geo, market, vnd.youtube, the external handler, the webkit asset page, about:blank, and
		 * then the default.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isInternalUri(uri)) {
				// An internal URI is consumed whether or not it opened; a failure only shows a
				// toast naming the URI.
				if (!IntentUtils.openInternalUri(Html52871.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				startActivityForUri(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			if (!useExternalHandler
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs still load in the WebView. Other URIs are converted by
			// IntentFactory.toExternalUri and opened in another app.
			if (useExternalHandler) {
				String appUri = null;
				Uri hUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						hUri = IntentFactory.toExternalUri(uri);
						appUri = hUri.toString();
					}

					try {
						IntentUtils.openUrl(view.getContext(), appUri);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUri;
					return true;

				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (hUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(hUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = appUri;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}

			// This asset page is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// about:blank after a special-scheme link re-runs that link; for example, a lastUrl of
			// tel:123 opens the dialer again. Any other lastUrl is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUrlUri = Uri.parse(lastUrl);
				if (lastUrlUri != null) {
					String lastUrlScheme = lastUrlUri.getScheme();
					if ("andromo".equals(lastUrlScheme)
							|| "tel".equals(lastUrlScheme)
							|| "mailto".equals(lastUrlScheme)
							|| "geo".equals(lastUrlScheme)
							|| "market".equals(lastUrlScheme)
							|| "vnd.youtube".equals(lastUrlScheme)
							|| "sms".equals(lastUrlScheme)
							|| "smsto".equals(lastUrlScheme)) {
						handleUrl(view, lastUrlUri);
						return true;
					}
				}

				view.loadUrl(lastUrl);
				return true;
			}

			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI as lastUrl before trying, so the about:blank check can re-dispatch it.
		 * If no activity starts, the message id is shown unless it is 0.
		 */
		private boolean startActivityForUri(String action, Uri uri, int noAppToOpenMsgId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				Html52871.this.startActivity(i);
				return true;
			} catch (Exception e) {
				if (noAppToOpenMsgId != 0) {
					Toast.makeText(getApplicationContext(),
							noAppToOpenMsgId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the intent from the URI and scheme through IntentUtils. Any exception shows the
		 * generic no-app toast and returns false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createIntent(uri, scheme);
				Html52871.this.startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
}
