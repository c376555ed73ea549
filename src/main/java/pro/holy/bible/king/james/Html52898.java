/*
 * An Android activity that shows bundled HTML content or a configured URL in a WebView, with a
 * refresh menu item, back-key history navigation and routing of special link schemes to other
 * apps. onCreate configures the web view and attaches two inner clients. PageViewClient keeps the
 * shared fields loading and currentUrl up to date, shows a retry dialog when the main page fails,
 * and decides for each link whether the WebView loads it. ChromeClient answers storage-quota and
 * geolocation prompts. When a geolocation prompt needs a runtime permission, the WebView callback
 * waits in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html52898 extends AndromoActivity {

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult matches it to
	 * recognise the geolocation answer.
	 */
	private static final int REQUEST_GEOLOCATION = 1;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows location only
     * if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    int defaultIndex = -1;
	private int lastIndex = -1;
    /**
     * With the value false shown here, handleUrl routes sms and smsto links to another app and
     * lets ordinary links load in the WebView instead of taking its external branch.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can show the
     * loading state if a load began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every page's location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate: built-in zoom, zoom support, overview
     * mode and wide viewport all follow it.
     */
    private boolean zoomEnabled = true;
	WebView webView;
    MenuItem refreshItem;
	/**
	 * URL of the last page that started loading, excluding about:blank; refresh, the error-dialog
	 * filter and the Retry button all use it.
	 */
	private String currentUrl;

	/**
	 * Pending WebView geolocation callback and its origin, held while the runtime permission
	 * request or rationale dialog is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current view; if the method is not found or the call throws, the exception is ignored and
     * the lifecycle carries on.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = android.webkit.WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes );
    }

    @Override
    protected String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Html52898_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. Before the menu is created refreshItem is null and nothing happens.
     */
    protected void showLoadingState() {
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

        setActivityTitle(R.string.Html52898_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
        // unless createInstance has been called first, so this must run before those callbacks.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, giving for example
		// "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie setting exist only from Lollipop on, so
        // older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its MIME type; if none
		// exists, IntentUtils.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

        String page = "";
		Intent intent = getIntent();
        if (intent != null) {
            // A NAVIGATION_PAGE extra is loaded on a fresh start only. Its value is
            // appended directly to the asset path, so it must include any leading separator it
            // needs.
            page = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && page != null && !page.equals("")) {
			String url = "file:///android_asset/Html52898" + page;
			webView.loadUrl(url);
        } else {
            // Otherwise the saved web view state is restored, and the default content
            // URL is loaded only on a fresh start.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html52898_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it; if loading is already
        // true, the loading state is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView history; only when there is no earlier page does it
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh loads currentUrl instead of calling reload, because after an error the view
        // shows about:blank and reload would only reload the blank page.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused first, then cookie syncing stops until onResume starts it again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a geolocation result with a pending callback is handled here; every other request
        // code goes to the superclass.
        if (requestCode == REQUEST_GEOLOCATION && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // An empty result array counts as a denial. For example, {GRANTED, DENIED} stops at
            // the second entry and gives false. The third argument false means the answer is not
            // retained.
            if (grantResults.length > 0) {
                allow = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allow, false);
            // Cleared so that a later result cannot invoke a callback that has already been
            // answered.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the WebView's back/forward list into the bundle; onCreate restores it when
		// savedInstanceState is not null.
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

    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL this client handled or sent to another app; the about:blank branch of handleUrl
         * uses it to return to where the user was.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies collected during the load to storage.
            CookieSyncManager.getInstance().sync();

            // about:blank is loaded by showErrorDialog; clearing history here empties the whole
            // back/forward list, not only the failed entry.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are not recorded, so after an error currentUrl still names the page that
            // failed, for Retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showLoadingState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both overloads send the failing URL to showErrorDialog, which
            // decides whether to react.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
            // This overload can be called for any resource on the page, not only the main
            // document; showErrorDialog filters by URL.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView does not try to
            // load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        private void showErrorDialog(final WebView view, String failedUrl) {
            if (currentUrl == null || !currentUrl.equals(failedUrl)) {
                return;
            }

			// Replaces the error page with a blank one; onPageStarted leaves currentUrl unchanged
			// for about:blank, so Retry reloads the failed page.
			view.loadUrl("about:blank");

            AlertDialog.Builder alert = new AlertDialog.Builder(Html52898.this);
            alert.setTitle("No Internet connection");
            alert.setMessage("Please check your connection and try again.");
            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

        /**
         * Returns true when the link is consumed, either handed to another app or reported with a
         * toast, and false to let the WebView load it. Checks run in order: internal URIs, tel,
         * sms/smsto, mailto, geo, market, vnd.youtube, external mode, the webkit asset root,
         * about:blank, and otherwise a normal load that records lastUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html52898.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // A tel link opens the dialer with the extracted number rather than placing a
                // call; if no dialer exists, a toast is shown.
                launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    // Even in external mode, web links keep loading inside the web view.
                    if (UriUtils.isWebUri(uri)) {
                        //Forward web links within webview
                        lastUrl = url;
                        return false;
                    }

                    // A missing handler for the converted URL only shows a toast; the link still
                    // counts as consumed.
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
                //Leave "about:blank" by going back to lastUrl
                boolean relaunch = false;
                // The re-handled call may overwrite lastUrl.
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // If lastUrl has one of the schemes handed to other apps, it is re-routed
                    // through handleUrl; any other URL is loaded back into the view.
                    relaunch = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (relaunch) {
                    //Retry last navigation request
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                // Consumed in both cases, so the blank page itself is never loaded through this
                // path.
                return true;
            }

            // Ordinary links load in the WebView and become the target for a later return from
            // about:blank.
            lastUrl = url;

			return false;
        }

        
        /**
         * lastUrl is recorded before the attempt, so the about:blank recovery sees it even when no
         * app handles the intent. Returns true only if the activity started.
         */
        private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
    			Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
        }

        /**
         * Same pattern with an explicit action; a messageId of 0 suppresses the toast when no app
         * can handle the intent.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
			try {
    			Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
			} catch (Exception e) {
                if (messageId != 0) {
    				Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
			}

			return false;
        }

    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long requiredStorage, long quota, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database exceeds its quota, the new quota is twice the old one, for
            // example 5 MB becomes 10 MB.
            quotaUpdater.updateQuota(quota*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both location permissions are already granted, the origin is allowed at once
            // without being retained.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html52898.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html52898.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored for onRequestPermissionsResult; a new prompt that arrives before the
                    // result replaces the pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system says a rationale should be shown, a dialog explains the
                    // request: Yes starts the permission request, while No or cancelling denies
                    // the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html52898.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html52898.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html52898.this, locationPermissions, REQUEST_GEOLOCATION);
                                        break;
                                }
                            }

                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder alert = new AlertDialog.Builder(Html52898.this);
                        alert.setMessage(rationale);
                        alert.setPositiveButton(android.R.string.yes, listener);
                        alert.setNegativeButton(android.R.string.no, listener);
                        alert.setOnCancelListener(cancelListener);
                        alert.create().show();
                    } else {
                        // No rationale is needed, so the system permission dialog is shown
                        // directly and its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html52898.this, locationPermissions, REQUEST_GEOLOCATION);
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied without being retained.
                callback.invoke(origin, false, false);
            }
        }

    }
}
