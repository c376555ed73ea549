/*
 * Shows web content in a WebView and routes links to other apps. onCreate configures the WebView
 * and loads one of three things: an asset page named by an intent extra, the saved history, or a
 * default content URL. ChromeWebClient answers storage-quota and geolocation prompts.
 * PageWebClient tracks currentUrl and pageLoading for the refresh menu item and sends non-web link
 * schemes to other apps through intents. A geolocation prompt parks its callback and origin in
 * fields, which onRequestPermissionsResult completes for request code 1. The lifecycle methods
 * pause and resume the WebView and cookie syncing.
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

public class Html52920 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState dereference it without a null check,
	 * so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use checks it first.
	 */
	MenuItem refreshItem;

    private int _savedState = -1;

	int refreshState = -1;

	@Override
	public final String[] getActivityClasses() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	protected final String getActivityType() {
		return("HTML Archive");
	}

	@Override
	protected final String getActivityTitle() {
		return(getString(R.string.Html52920_activity_title));
	}

	@Override
	protected final boolean shouldShowAds() {
		return(Html52920.adHelper.isEnabled(this, "none"));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		findViewById(R.id.contentAdLayout);
		int ad_status = AdConfig.AdSettingsDefaults.adType;
		pro.holy.bible.king.james.AdManager.load();
	}

	/**
	 * The expanded action view serves as the loading indicator; onPageFinished collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if(refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52920_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so it must come before any of them.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());

		// The same flag also decides whether ChromeWebClient grants or denies geolocation prompts.
		if(geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Points WebSQL storage at the app's private databases directory.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control only exist from Lollipop on, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// A single flag drives all five zoom settings; the on-screen buttons stay hidden so only
		// pinch zoom shows.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to whichever app claims the URL and MIME type; if none does, the
		// URL alone is passed to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// If parameter passed then use it as page navigation
		// using loadUrl when starting the activity, otherwise
		// restore any saved webview state.
		String pageLoc = "";
		Intent intent = this.getIntent();
		if(intent != null)
			pageLoc = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		// A navigation extra is loaded on a fresh start. Otherwise a recreated activity
		// restores its history and a fresh start loads the default content.
		if(savedInstanceState != null || pageLoc == null || pageLoc.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html52920_webview_content));
			}
		} else {
			String url;
			url = "file:///android_asset/Html52920" + pageLoc;

			// Load page from pageLoc within the assets directory.
			webView.loadUrl(url);
		}

		findViewById(R.id.contentAdLayout);

		int ad_status = AdConfig.AdSettingsDefaults.adType;
			pro.holy.bible.king.james.AdManager.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the global menu if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// store menu refresh item
		refreshItem = menu.findItem(R.id.refresh);
		// If loading began before the menu existed, onPageStarted found refreshItem null, so the
		// indicator is started here instead.
		if(pageLoading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first, and the activity handles it only once no history
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item
	) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred to reload() because after a load error the WebView shows
				// about:blank, which onPageStarted never stores in currentUrl.
				if (currentUrl != null) webView.loadUrl(currentUrl);
				else webView.reload();
			}
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Goes through reflection so that a WebView without a public no-argument onPause is
		// skipped silently.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(pendingGeoCallback != null && pendingGeoOrigin != null) {
				// An empty result array, as when the request is interrupted, counts as denied;
				// otherwise every result must be granted.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				// Clearing the pending pair stops a later result from invoking a callback that has
				// already been answered.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// With no geolocation request pending, code 1 is passed on like any other request.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		default:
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
		// Saves the WebView's back/forward list, which onCreate hands to restoreState when the
		// activity is recreated.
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
	 * The last page URL that started loading, never about:blank; refresh, Retry and the error
	 * filter all read it.
	 */
	private String currentUrl;
	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean pageLoading = false;
	/**
	 * When true, sms links skip their own branch and every unlisted scheme goes through the
	 * external-app path in handleUrlScheme.
	 */
	private boolean openExternally = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private static AdHelper adHelper = new AdHelper();
	/**
	 * Set while a location permission request or rationale dialog is outstanding.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by reflection, if it exists.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, here with no parameters; any reflection
				// failure is swallowed so the lifecycle call still completes.
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {

			}
		}
	}

	private class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB receives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html52920.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html52920.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The permissions are already held, so access is allowed at once. Passing
					// false for retain means the WebView asks again on the next prompt.
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before asking so the result handler or the dialog can answer this
					// prompt later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system says a rationale is due, a dialog explains first: Yes
					// requests the permissions, while No or cancelling denies.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html52920.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html52920.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52920.this, locationPermissions, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html52920.this ).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
								.setOnCancelListener(cancelListener).create().show();
					}
					else
						ActivityCompat.requestPermissions(Html52920.this, locationPermissions, 1);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	private class PageWebClient extends WebViewClient {
		/**
		 * The last URL routed by handleUrlScheme, replayed when a link to about:blank arrives.
		 */
		String lastUrl = "";

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Pre-Marshmallow error callback, which fires only for main-page failures.
			showConnectionError(view, failingUrl);
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only failures of the page in currentUrl raise the dialog, so a broken image or
			// script with another URL is ignored. Loading about:blank hides the error page while
			// currentUrl keeps the failed URL for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder builder = new AlertDialog.Builder(Html52920.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The request-based callback also fires for subresources, which is why
			// showConnectionError filters by URL.
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Clears history once the blank placeholder finishes, so Back no longer returns to the
			// failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the page that failed.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlScheme(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlScheme(view, uri);
		}

		/**
		 * Returns true when the WebView must not load the URL itself. A listed scheme whose app
		 * fails to launch shows a toast and still returns true, because handledScheme stays true;
		 * for example, a tel link with no dialer is not loaded.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			boolean handledScheme = true;
			if(UriUtils.isInternalUri(uri)) {
				if(!IntentUtils.openInternalUri(Html52920.this, uri)) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				// Internal URIs are always consumed, whether or not they open.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				Uri phoneUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
			if (startIntentAction(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available)) {
				return true;
			}
			}
			else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				if (startUriIntent(smsUri, scheme)) {
					return true;
				}
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				if (startIntentAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured)) {
					return true;
				}
			} else if ("geo".equals(scheme)) {
				Uri mapUri = IntentFactory.buildUri(uri, 5418);
				if (startIntentAction(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location)) {
					return true;
				}
			} else if ("market".equals(scheme)) {
				Uri appUri = IntentFactory.buildUri(uri, 5432);
				if (startIntentAction(Intent.ACTION_VIEW, appUri, R.string.no_app_found_to_open_market_link)) {
					return true;
				}
			} else if ("vnd.youtube".equals(scheme)) {
				Uri appUri = IntentFactory.buildUri(uri, 5383);
				if (startIntentAction(Intent.ACTION_VIEW, appUri, R.string.no_app_found_to_open_url)) {
					return true;
				}
			} else handledScheme = false;

			// Unlisted schemes: web URIs still load in the WebView, and others are converted with
			// IntentFactory.toExternalUri and opened. Any exception ends in a toast and returns
			// true.
			if(!handledScheme) {
				if(openExternally) {
					Uri appUri = null;
					String appUrl = null;
					try {
						if(UriUtils.isWebUri(uri)) {
							lastUrl = url;
							return false;
						}

						appUri = IntentFactory.toExternalUri(uri);
						appUrl = appUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), appUrl);
						}
						catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = appUrl;
						return true;
					}
					catch(Exception ex) {
						String message;
						if(UriUtils.isWebUri(uri)) {
							message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
						}
						else if (appUri != null) {
							message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(appUri));
							Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
							toast.show();
							lastUrl = appUrl;
							return true;
						}
						else
							message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = url;
						return true;
					}
				}
				// This asset URL is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Re-dispatches the previous link; for example, lastUrl "mailto:..." followed
					// by about:blank starts the mail intent again. The recursion ends because a
					// listed scheme never reaches this branch.
					Uri hurl = Uri.parse(lastUrl);
					boolean handled = false;
					if (hurl != null) {
						String hscheme = hurl.getScheme();
						if ("andromo".equals(hscheme) || "tel".equals(hscheme) || "mailto".equals(hscheme) ||
								"geo".equals(hscheme) || "market".equals(hscheme) || "vnd.youtube".equals(hscheme) ||
								"sms".equals(hscheme) || "smsto".equals(hscheme)) {
							handleUrlScheme(view, hurl);
							handled = true;
						}
					}
					// A lastUrl whose scheme is not listed is loaded directly in the WebView
					// instead.
					if(!handled)
						view.loadUrl(lastUrl);
					return true;
				}
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}

			//either we handled it, or android has
			return true;
		}

		/**
		 * Records the URI before launching so that even a failed launch can be replayed by an
		 * about:blank link. A failMessage of 0 suppresses the toast, and the result reports
		 * whether an activity started.
		 */
		private boolean startIntentAction(String intentAction, Uri intentUri, int failMessage) {
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(intentAction, intentUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(failMessage != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return false;
		}

		/**
		 * Like startIntentAction, except IntentUtils builds the intent from the URI and scheme,
		 * and failure always shows the generic no-app toast.
		 */
		private boolean startUriIntent(Uri intentUri, String scheme) {
			lastUrl = intentUri.toString();
			try {
				Intent intent = IntentUtils.createIntent(intentUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}
	}

}
