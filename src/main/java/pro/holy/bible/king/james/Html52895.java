/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets. It starts at a page named
 * in the launching intent or at a default URL, or restores the WebView's saved state after
 * recreation. ChromeClient answers storage-quota and geolocation prompts, bridging web geolocation
 * requests to Android runtime permissions through the shared geoCallback and geoOrigin fields.
 * PageClient routes each navigation: phone, mail, map, store, video and SMS links go to other
 * apps, and ordinary pages load in the WebView. Its page callbacks keep currentUrl and loading up
 * to date for the refresh item and the error dialog.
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
import java.lang.reflect.Method;

public class Html52895 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult allows access only when every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * One AdHelper is shared by every instance of the activity, and shouldShowAds asks it whether
	 * ads are on.
	 */
	private static AdHelper adChecker = new AdHelper();

	WebView webView;
	MenuItem refreshItem;

	int pendingMenuState = -1;
	private int pendingRequestCode = -1;
	/**
	 * While false, SMS links are dispatched directly and the branch that sends every non-web link
	 * to an outside app is skipped.
	 */
	private boolean openExternally = false;
	/**
	 * Holds the last URL that started loading other than about:blank. Refresh and retry reload it,
	 * and the error dialog appears only when the failing URL equals it.
	 */
	private String currentUrl;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can show the
	 * in-progress state at once.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView's geolocation setting stays off and ChromeClient denies every
	 * location prompt immediately.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds one pending location prompt while a permission request or
	 * rationale dialog is open; onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static boolean staysInsideAssetFolder(String url)
	{
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		for (String segment : path.replace('\\', '/').split("/"))
		{
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. A missing
	 * method or a failed call is silently ignored, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html52895_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		int adId = R.id.contentAdLayout;
		findViewById(adId);
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress, and onPageFinished
	 * collapses it again. The null check covers pages that start before the options menu exists.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setActivityTitle(R.string.Html52895_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, e.g.
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings are only available from Lollipop on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden so only pinch zoom is offered.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that can view the URL with its MIME type; when none exists,
		// IntentUtils.openUrl gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Ends up null when the intent lacks the navigation extra, and stays empty when there is
		// no intent.
		String startUrl = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			String nav = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
			startUrl = nav;
		}

		if (bundle == null && startUrl != null && !startUrl.equals("") && staysInsideAssetFolder("file:///android_asset/Html52895" + startUrl))
		{
			// Navigate to specified location
			startUrl = "file:///android_asset/Html52895" + startUrl;
			webView.loadUrl(startUrl);
		}
		else
		{
			// Load default location
			if (bundle != null)
				webView.restoreState(bundle);
			else
				webView.loadUrl(getString(R.string.Html52895_webview_content));
		}

		int adId = R.id.contentAdLayout;
		findViewById(adId);
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept for updateRefreshIcon and onPageFinished, which toggle its action view as pages
		// load.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading)
			updateRefreshIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's own history, and the activity handles the key only when
		// there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Loading currentUrl instead of calling reload matters after a failed load,
					// when the WebView shows about:blank: refresh then returns to the failed page.
					// reload is used only before any page has started.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and stops cookie syncing, in step with onResume, which restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a pending location prompt is handled here; any other result
		// goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Based on permission request response, grant or deny webview access to location

		boolean allow = false;
		// An empty result array, as with an interrupted request, leaves allow false. Otherwise one
		// denied entry is enough to refuse, e.g. fine granted and coarse denied gives false.
		if (grantResults.length > 0)
		{
			allow = true;
			for (int r : grantResults)
			{
				if (r != PackageManager.PERMISSION_GRANTED)
				{
					allow = false;
					break;
				}
			}
		}

		// The last argument false asks the WebView not to retain the decision, so the page's
		// origin is prompted again next time.
		geoCallback.invoke(geoOrigin, allow, false);
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// The WebView's history goes into the bundle, and onCreate reads it back with
		// restoreState.
		webView.saveState(bundle);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// When both permissions are already held, the origin is allowed at once and no pending
			// callback is stored.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html52895.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& android.support.v4.content.ContextCompat.checkSelfPermission(Html52895.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Grant / deny access is determined when permission is approved / denied by user
			geoCallback = callback;
			geoOrigin = origin;

			// When the system says an explanation is due, a dialog comes first. Yes starts the
			// permission request with code 1, while No or cancelling the dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html52895.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html52895.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// Show a dialog that explains why the user should grant permission
				String message = getString(R.string.location_permission_request);

				// If user selects yes, ask them for permission
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes, request permission
								ActivityCompat.requestPermissions(Html52895.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No, deny access
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};

				// If user cancels the dialog, deny URL request
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Deny URL request
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				// Show the dialog
				new android.support.v7.app.AlertDialog.Builder(Html52895.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, dialogListener)
					.setNegativeButton(android.R.string.no, dialogListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
			}
			else
			{
				// Auto-request permission
				ActivityCompat.requestPermissions(Html52895.this, locationPermissions, 1);
			}
		}
	}

	private final class PageClient extends WebViewClient
	{
		/**
		 * The last URL this client saw or tried to launch. A navigation to about:blank reopens it,
		 * or dispatches it again when it had a custom scheme.
		 */
		String lastUrl = "";

		/**
		 * Builds a scheme-specific intent through IntentUtils.createIntent and starts it. Any
		 * exception shows a toast, and the return value tells whether an activity was started.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent smsIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(smsIntent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Starts a plain intent for the action and URI, showing the given message on failure; a
		 * failMessageId of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (failMessageId != 0)
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Acts only when the failure is for the main page in currentUrl, so failing subresources
		 * raise no dialog. The error page is replaced with about:blank, and Retry reloads
		 * currentUrl, which onPageStarted leaves unchanged for about:blank.
		 */
		private void showNoConnectionDialog(final WebView view, String url)
		{
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");

				// Display a dialog asking if user wants to retry the page with no internet
				final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html52895.this);

				alert.setTitle("No Internet connection");
				alert.setMessage("Please check your connection and try again.");

				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Retry the page after choosing Okay
						if (currentUrl != null)
						{
							view.loadUrl(currentUrl);
						}
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// No retry. Dismiss the dialog
						dialog.dismiss();
					}
				});

				alert.create().show();
			}
		}

		/**
		 * Returns true when the navigation was handled here and false to let the WebView load it.
		 * Checks run in a fixed order: internal URIs, then tel, SMS, mailto, geo, market and
		 * vnd.youtube links, then the open-externally branch, then about:blank, then everything
		 * else.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isInternalUri(uri))
			{
				// Special Uri
				if (!IntentUtils.openInternalUri(Html52895.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// The number goes to the dialer with ACTION_DIAL, so the user still confirms the
				// call there.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode web URIs load in place, and any other link is converted and opened
			// outside the app. An exception in that step falls through to the toasts below.
			if (openExternally)
			{
				Uri intentUri = null;

				try
				{
					if (UriUtils.isWebUri(uri))
					{
						// Open page internally
						lastUrl = url;
						return false;
					}
					else
					{
						intentUri = IntentFactory.toExternalUri(uri);
						url = intentUri.toString();
					}

					// Open intent in an external application
					try
					{
						IntentUtils.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException ane)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
							.show();
					}

					lastUrl = url;
					return true;
				}
				catch (Exception e)
				{
					// Fall through to show an error
				}

				// Reached only when the block above threw; each case shows a failure toast and
				// consumes the navigation.
				if (UriUtils.isWebUri(uri))
				{
					// Could not handle intent link. Show error.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
						.show();

					lastUrl = url;
					return true;
				}
				else if (intentUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
				else
				{
					// Could not handle custom link. Show error.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}

			// This asset URL loads directly without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			// A navigation to about:blank is turned back into the previous page. If that page had
			// one of the custom schemes listed, it is dispatched again through handleUrl instead
			// of being loaded.
			if ("about:blank".equalsIgnoreCase(url))
			{
				// Open last page instead
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					// Custom schemes of the last url are handled again instead of loaded
					String lastScheme = lastUri.getScheme();
					boolean isCustom = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (isCustom)
					{
						handleUrl(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Ends the loading state, collapses the refresh indicator and flushes cookies to
			// storage.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();

			// Once the blank placeholder has loaded, the back history is dropped, so onKeyDown's
			// canGoBack sees no earlier pages.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is not recorded, so refresh and retry still target the page that failed.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showNoConnectionDialog(view, failingUrl);
		}

		/**
		 * The request-based variant reports errors the same way, and showNoConnectionDialog
		 * ignores URLs other than currentUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based variant routes the requested URI through the same handleUrl dispatch.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded as lastUrl and the navigation is cancelled.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}

}
