/*
 * Shows bundled HTML pages in a WebView and sends links either into that view or out to other
 * apps. onCreate configures the WebView and attaches the two inner clients. It then loads a page
 * from saved state, from an intent extra or from a string resource, in that order of preference.
 * HtmlWebViewClient sets currentUrl and pageLoading as pages start and finish, and the refresh
 * menu item and the error dialog read them back. Its lastUrl lets an about:blank navigation replay
 * the previous link. HtmlChromeClient holds a geolocation callback in two fields until
 * onRequestPermissionsResult answers it with request code 1.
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

public class HtmlArchiveActivity extends AndromoActivity {
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult allows
	 * location only when every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one instance serves every instance of this activity; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AdHelper adPolicy = new AdHelper();

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected final String getActivityType() { return "HTML Archive"; }

	@Override
	protected final String getActivityTitle() { return getString(R.string.Html52877_activity_title); }

	@Override
	protected final boolean shouldShowAds() { return adPolicy.isEnabled(this, "none"); }

	@Override
	protected final void setContentLayout() { setContentView(R.layout.webview_main); }

	@Override
	public final void loadAds() {
		super.loadAds();
        findViewById(R.id.contentAdLayout);
        int contentAdLayoutVisibility = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
	}

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use checks it first.
	 */
	MenuItem refreshMenuItem;
	/**
	 * Last URL that started loading, other than about:blank; refresh reloads it, and the
	 * no-connection dialog appears only for a failure on this URL.
	 */
	private String currentUrl;
	int lastNavigationIndex = -1;
	private int savedNavigationIndex = -1;
	/**
	 * When true, sms links and any non-web link go through the external-opening branch of
	 * handleUrlLoading instead of their own branches.
	 */
	private boolean externalLinkHandling = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it when the menu is
	 * built during a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handling; when false, every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held while a permission request or rationale dialog is open, and cleared once
	 * onRequestPermissionsResult delivers the answer.
	 */
	private GeolocationPermissions.Callback pendingGeolocationCallback = null;
	private String pendingGeolocationOrigin = null;

	/**
	 * Expands the refresh item's action view; onPageStarted calls this and onPageFinished
	 * collapses the view again, so the expanded state lasts for the length of a load.
	 */
	protected final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name at run time and calls it on the view;
	 * if the lookup or the call throws, the error is swallowed and the WebView is left as it was.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignore it, ok
			} catch (IllegalAccessException e) {
				// Ignore it, ok
			} catch (InvocationTargetException e) {
				// Ignore it, ok
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52877_activity_title);
		// CookieSyncManager.getInstance is used later in onPause, onResume and onPageFinished, so
		// the instance has to exist before then.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		// The flag is read only here, so changing it after onCreate does not change the WebView
		// setting.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so this package gives
		// /data/data/pro.holy.bible.king.james/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to an ACTION_VIEW intent with the URL and MIME type; if no activity accepts
		// that pair, IntentUtils.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent myIntent = new Intent(Intent.ACTION_VIEW);
		        myIntent.setDataAndType(Uri.parse(url), mimetype);
		        try {
					startActivity(myIntent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
		    }
		}); 

		// Becomes null if the intent has no such extra; the check below treats null and empty the
		// same way.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
		}

		// Saved state wins over an explicit navigation page, and that page wins over the default
		// content; navigationPage is appended to the asset prefix as given, so it should begin
		// with a path separator.
		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html52877" + navigationPage;
			webView.loadUrl(url);
		} else if( savedInstanceState != null ) {
	        // Restores the WebView's own history and current page rather than loading anything
	        // new.
	        webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html52877_webview_content));
		}

        findViewById(R.id.contentAdLayout);
        int contentAdLayoutVisibility = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// If the menu is built while a page is already loading, the refresh item is set to the
		// state onPageStarted would have given it.
		if (pageLoading) this.stopRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does the key reach the
		// activity.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// currentUrl is used in preference to reload because, after an error, the view
				// shows about:blank while currentUrl still holds the page that failed.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing; onResume undoes both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
		    // Code 1 is the request code HtmlChromeClient uses for location permissions.
		    case 1: {
				// With no callback waiting, the result belongs to another request and goes to the
				// superclass.
				if (this.pendingGeolocationCallback == null || this.pendingGeolocationOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				} else {
					// An empty result array counts as denied; otherwise every entry must be
					// granted, so fine granted with coarse denied gives false.
					boolean permitted = false;
				    if (grantResults.length > 0) {
				    	permitted = true;
				        for (int grantResult : grantResults) {
				            if (grantResult != PackageManager.PERMISSION_GRANTED) {
				                permitted = false;
				                break;
				            }
				        }
				    }
				    // The last argument is false, so the WebView does not keep this decision for
				    // later requests from the origin.
				    pendingGeolocationCallback.invoke(pendingGeolocationOrigin, permitted, false);
					// Clearing both fields sends a later code-1 result to the superclass.
					this.pendingGeolocationCallback = null;
					this.pendingGeolocationOrigin = null;
				}
				return;
			}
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

	private final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Most recent URL passed through handleUrlLoading, including URIs handed to other apps; it
		 * starts empty.
		 */
		String lastUrl = "";

		/**
		 * Ignores failures on any URL other than the current page. Otherwise it loads about:blank
		 * to replace the error page, and Retry reloads currentUrl, which still names the failed
		 * page because onPageStarted skips about:blank.
		 */
		private void showNoInternetDialog(final WebView view, final String url) {
			if( currentUrl != null && currentUrl.equals(url) ) {
				view.loadUrl("about:blank");
				AlertDialog.Builder builder = new AlertDialog.Builder( HtmlArchiveActivity.this );
				builder.setTitle( "No Internet connection" );
				builder.setMessage( "Please check your connection and try again." );
				builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which ) {
						if( currentUrl != null ) {
							view.loadUrl(currentUrl);
						}
					}
				});
		
				builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( final DialogInterface dialog, final int which ) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Sets lastUrl before the launch, so a later about:blank can still replay this link even
		 * when no app could open it.
		 */
		private boolean launchExternalUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch( final Exception e ) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true keeps the WebView from loading the URI; returning false lets it load. The
		 * order of the checks matters: internal URIs first, then the app schemes, then the
		 * externalLinkHandling branch, and finally the asset, about:blank and default cases.
		 */
		private boolean handleUrlLoading(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openInternalUri(HtmlArchiveActivity.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel links open the dialer with ACTION_DIAL, which shows the number without
				// placing the call.
				launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinkHandling) {
				String failedUrl = null;
				Uri failedUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					failedUri = IntentFactory.toExternalUri(uri);
					failedUrl = failedUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), failedUrl);
					} catch( final ActivityNotFoundException e ) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = failedUrl;
					return true;
				} catch( final Exception e ) {
				}
				// Reached only when toExternalUri or toString threw; which toast appears depends on
				// how far resolution got.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (failedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = failedUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean shouldRepeatLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					shouldRepeatLastUrl = "andromo".equals(lastScheme)
							|| "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (shouldRepeatLastUrl) {
					handleUrlLoading(view, lastUri);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;
			} else {
				// Any other URI is recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Records lastUrl before the launch; an errorMessageId of 0 suppresses the toast when no
		 * activity handles the intent.
		 */
		private boolean launchIntentForUri(final String intentType, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentType, uri);
				startActivity(intent);
				return true;
			} catch( final Exception e ) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			// Reverses onPageStarted by clearing the loading flag and collapsing the refresh item,
			// then flushes cookies to storage.
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank page leaves onKeyDown no earlier entries, so back
			// leaves the activity instead of returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon ) {
			// about:blank is not recorded, so currentUrl keeps naming the page that failed before
			// the blank page replaced it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			stopRefreshAnimation();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String url) {
			showNoInternetDialog(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			final int errorCode = error.getErrorCode();
			final String url = request.getUrl().toString();
			showNoInternetDialog(view, url);
		}


		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			// A null or empty URL is treated as handled without loading anything and is recorded
			// as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			final Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}
	}
	private final class HtmlChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimate, so an estimated 5 MB database gets 10 MB.
			quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
		}

		/**
		 * Location is allowed at once only if both permissions are already held. Otherwise the
		 * callback is stored, and either a rationale dialog is shown or the permissions are
		 * requested directly; the answer arrives in onRequestPermissionsResult.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Permission is not granted
					pendingGeolocationCallback = callback;
					pendingGeolocationOrigin = origin;
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
				        String message = getString(R.string.location_permission_request);
				        
				        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                case DialogInterface.BUTTON_POSITIVE:
				                	// Yes requests the permissions with code 1, while No or
				                	// cancelling the dialog denies the stored origin at once
				                	// without a system request.
				                	ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
				                    break;

				                case DialogInterface.BUTTON_NEGATIVE:
				                	pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
				                    break;
				                }
				            }
				        };
		
				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				            public void onCancel(DialogInterface dialog) {
			                	pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
				            }
				        };

				        // Alert
				        new AlertDialog.Builder( HtmlArchiveActivity.this )
				        	.setMessage(message)
				                .setPositiveButton(android.R.string.yes, buttonListener)
				                .setNegativeButton(android.R.string.no, buttonListener)
				                .setOnCancelListener(cancelListener)
				        	.create().show();

					} else {
						        
						// No explanation needed, we can request the permission.
				    	ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
				        
						// app-defined int constant. The callback method gets the
						// result of the request.
					}
				}
			} else {
				// With geolocation turned off, the page is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}
}
