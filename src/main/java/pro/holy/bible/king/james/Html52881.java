/*
 * Hosts a WebView that shows the HTML pages bundled under the Html52881 asset folder, configures
 * it, and decides per link whether the WebView loads it or another app opens it through an intent.
 * onCreate picks the first page from saved state, a navigation extra or a string resource.
 * PageClient and ChromeClient share state with the activity: reloadUrl and loading come from page
 * callbacks and drive the refresh menu and the retry dialog. pendingGeoCallback and
 * pendingGeoOrigin carry a WebView geolocation prompt across a runtime permission request with
 * request code 1 until onRequestPermissionsResult answers it.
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

/**
 * Activity whose page history lives in the WebView. onSaveInstanceState and onCreate save and
 * restore it, so a recreated activity keeps its back stack.
 */
public class Html52881 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1. A prompt is allowed
     * only when every returned result is granted.
     */
    private static String[] permissionList = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Last URL whose load started, skipping about:blank. Refresh reloads it, and the error dialog
     * appears only for a failure on this exact URL.
     */
    private String reloadUrl;

    WebView webView;
    MenuItem refreshItem;
    int savedIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, handleUrl hands non-web links, SMS ones included, to other apps through the
     * external-handler branch instead of opening them directly.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. This lets onCreateOptionsMenu show the
     * in-progress state if the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler. While false,
     * every origin's request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a permission request or rationale dialog for a geolocation prompt is
     * outstanding. onRequestPermissionsResult answers it and resets both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static AdHelper andromoHelper = new AdHelper();

    // Calls a WebView lifecycle method by name, ignoring it where unavailable
    private void invokeWebViewMethod(String methodName) {
        // A null webView is skipped, so calls before onCreate finishes are harmless.
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods. InvocationTargetException wraps
                // anything the WebView method itself throws, and that is swallowed as well.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Returns true if the decoded path of the URL contains a parent directory segment
    private static boolean hasParentSegment(String url) {
        // getPath returns the decoded path, so an encoded dot pair such as %2E%2E is also seen as
        // "..".
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // Splits on both slash and backslash. For example, "/android_asset/Html52881/a/../b.html"
        // yields the segments "", "android_asset", "Html52881", "a", "..", "b.html" and returns
        // true.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
    	return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Html52881_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        int adSetting = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
    }

    /**
     * Expands the refresh item's action view. onPageFinished collapses it, so an expanded item
     * marks a load in progress. It is a no-op before the menu exists.
     */
    protected void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        // Reached only when onKeyDown did not consume Back, that is, when the WebView has no
        // history.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52881_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which otherwise throw IllegalStateException.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        ChromeClient chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        PageClient pageClient = new PageClient();
        webView.setWebViewClient(pageClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go in the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and per-WebView third-party cookies exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content and third party cookies
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugin state is set only on API 8 and above, where the setter
        // exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom functionality
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are always hidden. When zoomEnabled is true, pinch zoom still
        // works through the built-in controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. The URL and MIME type go to a viewing app,
        // falling back to opening the URL if no app matches.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Try open in browser
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Restore active page or load new page
        String requestedPage = "";
        final Intent mainIntent = getIntent();
        if (mainIntent != null) {
            requestedPage = mainIntent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        // An empty extra, a missing extra, or a path containing ".." skips this branch. Without
        // saved state, a rejected "/../x.html" falls through to the default page.
        if (savedInstanceState == null && requestedPage != null && !requestedPage.equals("")
                && !hasParentSegment("file:///android_asset/Html52881" + requestedPage)) {
            String url = "file:///android_asset/Html52881" + requestedPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved state wins over a navigation extra, so a recreated activity keeps its history.
            webView.restoreState(savedInstanceState);
        } else {
            // Default first page, taken from a string resource.
            webView.loadUrl(getString(R.string.Html52881_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adSetting = AdConfig.AdSettingsDefaults.adType;
    	AdManager.load();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load already started before the menu was created, the refresh item is expanded
        // immediately so it matches the loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Consumes Back to step through WebView history instead of closing the activity.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // reloadUrl is preferred because, after showNoInternetDialog swaps in about:blank,
                // reload() would reload the blank page, while reloadUrl still holds the failed
                // URL.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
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

        // Pauses the WebView, then stops cookie syncing. onResume restarts both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requests made in ChromeClient. Results are ignored unless a
        // prompt is still pending.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            // An empty result array, as when the request is interrupted, denies. For example,
            // [GRANTED, DENIED] also gives false.
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            // The third argument false means the answer is not retained, so the WebView asks again
            // next time. The fields are cleared so a later result cannot reuse the callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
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
        // Writes the WebView's back/forward list into the bundle that onCreate restores.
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
     * Handles storage quota and geolocation prompts for pages in the WebView.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the requested estimate. For example, an estimatedSize of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be held to allow immediately. Otherwise the prompt
                // is parked in the pending fields until the user or the system answers.
                if (ContextCompat.checkSelfPermission(Html52881.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html52881.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system suggests a rationale, a Yes/No dialog explains first. Yes
                    // issues the real request, while No or cancel denies the prompt directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html52881.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html52881.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html52881.this, permissionList, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html52881.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.yes, listener);
                        builder.setNegativeButton(android.R.string.no, listener);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // With no rationale to show, permissions are requested directly, and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html52881.this, permissionList, 1);
                    }
                }
            } else {
                // Geolocation disabled means every origin is refused without touching runtime
                // permissions.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes navigations through handleUrl and reacts to page start, finish and error callbacks.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL handled or handed off. When an about:blank navigation arrives, it is re-handled
         * or reloaded instead of showing the blank page.
         */
        String lastUrl = "";

        private void showNoInternetDialog(WebView webView, String url) {
            // Only a failure on the page whose load last started shows the dialog. Errors for any
            // other URL, such as page resources, are ignored.
            if (reloadUrl != null && reloadUrl.equals(url)) {
                // Replaces the browser error page. onPageStarted leaves reloadUrl untouched for
                // about:blank, so Retry still targets the failed page.
                webView.loadUrl("about:blank");

                // Show dialog to retry in no internet
                final WebView webView_ = webView;
                AlertDialog.Builder builder = new AlertDialog.Builder(Html52881.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads reloadUrl when Retry is clicked, not when the dialog was built.
                        if (reloadUrl != null) {
                            webView_.loadUrl(reloadUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
                });
                builder.create().show();
            }
        }

        /**
         * Records lastUrl before trying, so an about:blank fallback can re-handle the link. Any
         * exception shows a toast and returns false.
         */
        private boolean openUriWithApp(Uri uri, String defaultApp) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, defaultApp);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternalUri(uri)) {
                // Handle in external app
                if (!IntentUtils.openInternalUri(Html52881.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so a later about:blank re-handles the same
                // URI.
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // Assume phone-number - start dialer application
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);

            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriWithApp(IntentFactory.buildUri(uri, 5432), scheme);

            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);

            } else if (useExternalHandler) {
                // Pass other links to the browser
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    // Web links are left to the WebView, so it loads them itself (false).
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // Non-web links are converted and opened in another app. A missing app only
                    // toasts, and the method still returns true so the WebView does not load the
                    // link.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;

                } catch (Exception e) {
                }

                // Reached only if something in the try block threw. The toast names the converted
                // URI when conversion got that far, otherwise the original URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri interceptedUri = Uri.parse(lastUrl);
                String interceptedScheme = null;
                boolean handleIntercepted = false;
                if (interceptedUri != null) {
                    interceptedScheme = interceptedUri.getScheme();
                    handleIntercepted = "andromo".equals(interceptedScheme) || "tel".equals(interceptedScheme) || "mailto".equals(interceptedScheme) || "geo".equals(interceptedScheme) || "market".equals(interceptedScheme) || "vnd.youtube".equals(interceptedScheme) || "sms".equals(interceptedScheme) || "smsto".equals(interceptedScheme);
                }
                if (handleIntercepted) {
                    // Handle the intercepted URL again
                    handleUrl(view, interceptedUri);
                } else {
                    // Otherwise, reload the last URL we were on
                    view.loadUrl(lastUrl);
                }
                return true;

            } else {
                lastUrl = url;
                return false;
            }

            // Shared exit for the branches that launched an intent: true keeps the WebView from
            // loading the URI.
            return true;
        }

        /**
         * Records the intent data as lastUrl, then starts the activity. Any exception shows
         * errorMessageId as a toast unless it is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri data, int errorMessageId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank leaves only the blank entry, so canGoBack is false
            // and Back leaves the activity.
            if (url.equals("about:blank")) {
                // Clear history
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never saved, so refresh and Retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                // Save reload URL
                reloadUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass the failing URL to showNoInternetDialog. The request-based
            // one may also report resource URLs, which the reloadUrl check filters out.
            showNoInternetDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showNoInternetDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload passing the request's Uri directly.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed with true, so the WebView loads nothing for them.
            if ((url != null) && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }
    }

}
