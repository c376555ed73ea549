/*
 * Shows HTML content in a WebView and routes links that the WebView should not load to other apps.
 * onCreate configures the WebView, then loads a bundled asset page named by an intent extra,
 * restored state, or a default content string, in that order of priority. NavigationClient decides
 * per navigation whether the WebView loads the URL or an intent handles it; it records lastUrl so
 * an about:blank navigation can replay it, and shows a retry dialog when the page being shown
 * fails. GeolocationChromeClient answers page location prompts, parking the callback and origin in
 * fields until onRequestPermissionsResult with request code 1 resolves them. The loading flag and
 * refreshItem are shared between the menu and the page callbacks to drive the refresh indicator.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html52935 extends AndromoActivity {
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; refresh reloads it and the error dialog only reacts
	 * to failures of this URL.
	 */
	private String currentUrl;
	int requestCode = -1;
	private int lastState = -1;
	/**
	 * Starts false; while false, sms links are launched directly and ordinary links load in the
	 * WebView, while true they go through the external-opening branch of handleUrlLoading.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu built mid-load can still
	 * start the refresh indicator.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the answer to page prompts; while false every
	 * prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending page location request held across the permission dialog, together with geoOrigin;
	 * both are cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested together with request code 1; the result handler allows location only if every
	 * entry is granted.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	private static AdHelper adHelper = new AdHelper();
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView; lookup or invocation failures are swallowed, so a missing method makes the call a
	 * no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null)
			return;
		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType( ) {
		return "HTML Archive";
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52935_activity_title);
	}
	@Override
	protected final boolean shouldShowAds() {
		// Ad display is decided by the shared static adHelper using the key "none".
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
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}
	
	/**
	 * The refresh item's expanded action view serves as the running indicator; before the menu
	 * exists this does nothing, which is why onCreateOptionsMenu checks loading again.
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
		
		setActivityTitle(R.string.Html52935_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new NavigationClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. "pro.holy.bible.king.james" gives
		// "/data/data/pro.holy.bible.king.james/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are only set on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// ECLAIR_MR1 is API 7, so the plugin state is only set on API 8 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is handed to any app that views its URL with the reported MIME type; if none
		// exists, the URL is passed to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch (android.content.ActivityNotFoundException e) {
		        	IntentUtils.openUrl(webView.getContext(),url);
		        }
		    }
		});
		
		// getStringExtra returns null when the extra is absent, which the null check below covers.
		String uri = "";
		Intent it = getIntent();
		if (it != null) {
			uri = it.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}
		// A navigation extra is a path relative to the Html52935 asset folder and takes priority
		// over the default content string; saved state takes priority over both.
		if (savedInstanceState == null && uri != null && !uri.equals("")) {
			// If there is a uri extra, try to load it instead of the R.string.Html52935_webview_content resource string 
			uri = "file:///android_asset/Html52935" + uri;
			webView.loadUrl(uri);
		} else if (savedInstanceState != null) {			
			// Reads the state written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html52935_webview_content));
		}
		
		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the page callbacks can expand and collapse it; if a page is already loading when
		// the menu is built, the indicator starts here.
		refreshItem = menu.findItem(R.id.refresh);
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
		// Back first steps through WebView history; default key handling runs only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading currentUrl rather than calling reload means that after the error
				// dialog blanked the page, refresh returns to the failed page instead of reloading
				// about:blank.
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
		// Pauses the WebView and cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the requests issued by GeolocationChromeClient.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					// Allowed requires a non-empty result and every entry granted: fine granted
					// and coarse denied gives false, and an empty array also gives false.
					boolean allowed = grantResults.length > 0;
					if (allowed) {
						for (int result: grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allowed, false);
					// Cleared so a later result is not delivered to an already answered callback.
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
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
	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView state is written to the bundle; it is read back in onCreate.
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
	 * Returning false lets the WebView load a URL; returning true means the activity handled it or
	 * deliberately dropped it.
	 */
	private final class NavigationClient extends WebViewClient {

		/**
		 * Last URL handled or let through; an about:blank navigation uses it to replay a non-web
		 * scheme or reload the previous page.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals currentUrl, so failures of other resources do not
		 * raise the dialog; the page is blanked and Retry reloads currentUrl, which onPageStarted
		 * never overwrites with about:blank.
		 */
		private void showErrorDialog(final WebView view, String desc) {
			if (currentUrl != null && currentUrl.equals(desc)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder b = new AlertDialog.Builder(Html52935.this);
				b.setTitle("No Internet connection");
				b.setMessage("Please check your connection and try again.");
				b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				b.create().show();
			}
		}
		/**
		 * Records lastUrl before trying, so an about:blank replay targets this URI; any exception
		 * shows a toast and returns false, though callers still consume the navigation.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in order and the first match wins: internal URIs, tel, sms and smsto (only
		 * while openExternally is false), mailto, geo, market and vnd.youtube are each launched
		 * through an intent and consumed; then come the external branch, the webkit asset URL,
		 * about:blank, and finally normal loading.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if ( UriUtils.isInternalUri(uri) ) {
				// A failed internal open only shows a toast; the navigation is still consumed.
				if (!IntentUtils.openInternalUri(Html52935.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				Uri launchUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri),5432);
				startActionForUri(Intent.ACTION_DIAL, launchUri, R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri launchUri = IntentFactory.buildUri(uri,5432);
				startUriIntent(launchUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri launchUri = IntentFactory.buildUri(uri,5418);
				startActionForUri(Intent.ACTION_VIEW,launchUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri launchUri = IntentFactory.buildUri(uri,5418);
				startActionForUri(Intent.ACTION_VIEW,launchUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri launchUri = IntentFactory.buildUri(uri,5432);
				startActionForUri(Intent.ACTION_VIEW,launchUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri launchUri = IntentFactory.buildUri(uri,5383);
				startActionForUri(Intent.ACTION_VIEW,launchUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), externalUri.toString());
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception ex) {
					/* Just ignore. */
				}
				// Reached only after the try block threw; externalUri is non-null only if
				// toExternalUri succeeded before the failure, which picks the URI shown in the toast.
				if (UriUtils.isWebUri(uri)) {
					lastUrl = url;
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					return true;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) { return false; }
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleUri = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) 
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)) {
						handleUri = true;
					}
				}
				if (handleUri) {
					handleUrlLoading(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
				
			} else {
				// Every other URL is recorded and loaded by the WebView.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Like startUriIntent but with an explicit intent action; a message id of 0 suppresses the
		 * toast when no app handles it.
		 */
		private boolean startActionForUri(String action, Uri uri, int notFoundMessageResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (notFoundMessageResId != 0) {
					Toast.makeText(getApplicationContext(), notFoundMessageResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private NavigationClient() {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, stops the indicator and flushes cookies.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after a blank page means onKeyDown can no longer step back past it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the real target for refresh and
			// retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks pass the failing URL to showErrorDialog, which filters on
			// currentUrl.
			showErrorDialog(view, failingUrl);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUrlLoading(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request's Uri is used directly, so it skips the empty-URL check of the string
			// overload.
			Uri uri = request.getUrl();

			return handleUrlLoading(view, uri);
		}
	}

	private final class GeolocationChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String dbName, long attribDbQuota, long totalUsedQuota, 
				long unusedDbQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota becomes twice the current total usage, e.g. 5 MB used gives 10 MB; zero
			// usage gives a quota of zero.
			long newQuota = totalUsedQuota * 2; // Double storage capacity
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both permissions already held, the origin is allowed at once and the grant
				// is not retained.
				if (ContextCompat.checkSelfPermission(Html52935.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html52935.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Parked for onRequestPermissionsResult or for the dialog buttons to answer.
					Html52935.this.geoCallback = callback;
					Html52935.this.geoOrigin = origin;

					// The rationale dialog is shown first when the platform says one is needed;
					// Yes requests both permissions, while No or cancel denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html52935.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html52935.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52935.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html52935.this.geoCallback.invoke(Html52935.this.geoOrigin, false, false);
										break;
								}
							}
						};
						new AlertDialog.Builder(Html52935.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.yes, clickListener)
								.setNegativeButton(android.R.string.no, clickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Html52935.this.geoCallback.invoke(Html52935.this.geoOrigin, false, false);
									}
								})
								.create().show();
					} else {
						ActivityCompat.requestPermissions(Html52935.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled, so every prompt is denied without asking for
				// permission.
				callback.invoke(origin, false, false);
			}
		}

	}
}
