package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import java.lang.reflect.Method;

public class Html52893 extends AndromoActivity {
    WebView webView;

    // Loading status
    private boolean pageLoading = false;

    private boolean useExternalHandler = false;
    private boolean zoomEnabled = true;

    private boolean geolocationEnabled = false;
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Remember pending geolocation callback
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Page navigation
    private String currentUrl;
    private static AdHelper helper = new AdHelper();

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() { return "HTML Archive"; }

    @Override protected final String getActivityTitle() { return getString(R.string.Html52893_activity_title); }

    /**
     * The interstitial decision is delegated to a single shared helper, using the placement key
     * "none".
     */
    @Override protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    @Override public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    int menuState = -1;

    private int pendingMenuState = -1;

    // Menu items
    MenuItem refreshItem;

    /**
     * Utility invoke a WebView method, ignoring any errors
     * @param methodName Name of the method to invoke
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Class<WebView> webViewClass = WebView.class;
                // getMethod finds only public methods that take no arguments. If the method is
                // absent on this platform, the call silently does nothing. Exceptions thrown
                // inside the method are also swallowed.
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore errors
            } catch (IllegalAccessException e) {
                // Ignore errors
            } catch (InvocationTargetException e) {
                // Ignore errors
            }
        }
    }

    /**
     * A custom web chrome client
     */
    private final class HtmlChromeClient extends WebChromeClient {

        /**
         * Respond to a onExceededDatabaseQuota event
         * @param url The URL
         * @param databaseIdentifier The local storage sandbox ID
         * @param currentQuota The current quota
         * @param estimatedSize The estimated size of the new database
         * @param totalUsedQuota The total size of the database
         * @param quotaUpdater The quota updater
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Double the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // When geolocation is off, every origin is denied at once and the callback is not
            // retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse permissions must already be granted before the origin is
            // allowed without prompting. Retain is false, so the WebView asks again on a later
            // request.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html52893.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(
                    Html52893.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Already has location permissions, respond here
                callback.invoke(origin, true, false);
                return;
            }

            // Save for later...
            pendingGeoCallback = callback;
            // Only one request can be pending. A second prompt before the result arrives
            // overwrites the first, and that first callback is never answered.
            pendingGeoOrigin = origin;

            if (ActivityCompat.shouldShowRequestPermissionRationale(Html52893.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html52893.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show dialog explaining why we need permission and then ask
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining answers the WebView but leaves the pending fields set.
                            // They are cleared only in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No...
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt for permissions
                                ActivityCompat.requestPermissions(Html52893.this, locationPermissions, 1);
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Html52893.this);
                Dialog dialog = builder.setMessage(message)
                        .setPositiveButton(android.R.string.yes, onClickListener)
                        .setNegativeButton(android.R.string.no, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as a denial, so the WebView is not
                                // left waiting for an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        })
                        .create();
                dialog.show();
            } else {
                // Just prompt for permissions
                ActivityCompat.requestPermissions(
                        Html52893.this, locationPermissions, 1);
            }
        }
    }

    private final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * A page has started loading
         * @param view The webview
         * @param url The url
         * @param favicon The icon
         */
        @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Record the url
            if (!url.equals("about:blank")) {
                // about:blank is never stored as currentUrl. The connection-error page loads
                // about:blank, and Retry and Refresh must still reload the real page rather than
                // the blank one.
                currentUrl = url;
            }

            // Update the refresh menu item
            pageLoading = true;
            refreshMenuItem();
        }

        /**
         * Intercept a resource load
         * @param view The webview
         * @param url The url for the resource
         * @return The bytestream for the resource
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Resource has been loaded
         * @param view The webview
         * @param url The url of the resource
         */
        @Override public final void onLoadResource(WebView view, String url) {
            // Nothing to do at present
        }

        /**
         * Page has finished loading
         * @param view The webview
         * @param url The url of the page
         */
        @Override public final void onPageFinished(WebView view, String url) {
            // Update the refresh menu item
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Save the cookie
            CookieSyncManager.getInstance().sync();

            // As we've been using about:blank to clear HTML, be sure to clear the
            // history
            if (url.equals("about:blank")) {
                // about:blank is used to wipe the content after an error, so history is cleared
                // here. Otherwise Back would step onto the blank page, and canGoBack would stay
                // true.
                view.clearHistory();
            }
        }

        /**
         * An error has occurred loading the page
         * @param view The webview
         * @param errorCode The error code (HTTP for HTTP errors)
         * @param description Additional error information
         * @param failingUrl The URL that has failed to load
         */
        @Override public final void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * Error when loading resource (e.g. local file not found)
         * @param view Web view
         * @param request The original request
         * @param error The resource error
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override public final void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Intercepts attempts to load a new resource, either blocking them or rerouting them to
         * the OS.
         *
         * @param view The webview
         * @param url The new URL
         * @return True to stop the URL from loading, false otherwise
         */
        @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If there is no URL, ignore them
            if (url == null || url.equals("")) {
                // An empty or null URL is swallowed by returning true. lastUrl then holds that
                // empty or null value.
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Intercepts attempts to load a new resource, either blocking them or rerouting them to
         * the OS.
         *
         * @param view The webview
         * @param request The new request  details
         * @return True to stop the URL from loading, false otherwise
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override public final boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // The checks run in order. Native URIs come first, then the fixed schemes. sms/smsto
            // are intercepted here only when useExternalHandler is false. With the external
            // handler on, they fall to the generic branch below.
            if (UriUtils.isInternalUri(uri)) {
                // Try to open the native app
                if (!IntentUtils.openInternalUri(Html52893.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(
                            R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                // lastUrl keeps the native URI, so the about:blank branch can re-dispatch it.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Open the dialer
                tryStartActivity(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open SMS composition dialog
                startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Open e-mail composition dialog
                tryStartActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Open maps app
                tryStartActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Open Google Play app
                tryStartActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Open YouTube app
                tryStartActivity(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else {
                if (useExternalHandler) {
                    // Find the best activity to handle the different schemes
                    Uri existingUri = uri;
                    Uri newUri = null;
                    String newUriString = null;
                    try {
                        // Let the WebView load it itself
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = uriString;
                            return false;
                        }

                        // Handle HTTP URLs etc
                        newUri = IntentFactory.toExternalUri(existingUri);
                        newUriString = newUri.toString();

                        // Try to open the URL in an external app
                        try {
                            IntentUtils.openUrl(view.getContext(), newUriString);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the URL
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        lastUrl = newUriString;
                        return true;
                    } catch (Exception e) {
                        // Fall through and report the failure
                    }

                    // WebView-loadable URIs only reach this point if an exception escaped. They
                    // then get a toast and are blocked, not loaded.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
                                ), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = newUriString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                } else {
                    // With useExternalHandler false, every URI not matched above falls through and
                    // returns false. The WebView then loads it itself, and lastUrl records it.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        // Let the WebView load it
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        // Test the previous URL is an intent... if it is, continue to use it
                        // otherwise just go back to it
                        Uri lastResourceUri = Uri.parse(lastUrl);
                        boolean isNative = false;
                        if (lastResourceUri != null) {
                            String lastResourceScheme = lastResourceUri.getScheme();
                            // This scheme list must stay in step with the branches at the top of
                            // handleUrl. A scheme missing here would make about:blank reload the
                            // external URL inside the WebView instead of re-dispatching it.
                            isNative = "andromo".equals(lastResourceScheme)
                                    || "tel".equals(lastResourceScheme)
                                    || "mailto".equals(lastResourceScheme)
                                    || "geo".equals(lastResourceScheme)
                                    || "market".equals(lastResourceScheme)
                                    || "vnd.youtube".equals(lastResourceScheme)
                                    || "sms".equals(lastResourceScheme)
                                    || "smsto".equals(lastResourceScheme);
                        }
                        if (isNative) {
                            // The recursive call cannot loop back here, because lastResourceUri
                            // always has one of the schemes above and never about:blank.
                            handleUrl(view, lastResourceUri);
                            return true;
                        }

                        // Go back to the previous URL
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
            }

            // Returning false lets the WebView perform the navigation. lastUrl is updated so a
            // later about:blank can return to this URL.
            lastUrl = uriString;
            return false;
        }

        /**
         * Start an activity, given only a URL
         * @param activityAction The Intent action
         * @param uri The uri of the data
         * @param errorId The string resource of a message to show on failure
         * @return True whether we could start the activity, false otherwise
         */
        private boolean tryStartActivity(String activityAction, Uri uri, int errorId) {
            // Remember the URL
            lastUrl = uri.toString();

            // Start the activity
            try {
                // The catch covers any failure to start, not only a missing handler. A zero
                // errorId suppresses the toast.
                Intent intent = new Intent(activityAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // No app to handle the URL
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        /**
         * Start an app which handles the Intent for a URI, or show an error
         * if no such app exists
         * @param uri The URI to handle
         * @param scheme Optional scheme to use to invoke the new activity
         * @return True if an app could be started, false otherwise
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            // Remember the URL
            lastUrl = uri.toString();

            // Start the activity
            try {
                // An exception thrown while building the intent is reported with the same "no app
                // found" toast as a missing handler.
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html52893.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // No app to handle the URL
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        private void showConnectionError(WebView view, final String url) {
            // Errors for sub-resources or other URLs are ignored. Only a failure of the page
            // recorded in onPageStarted blanks the view and shows the retry dialog.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Only show the network error for the current page

                // If there's existing content, clear it
                view.loadUrl("about:blank");

                AlertDialog.Builder alert
                        = new AlertDialog.Builder(Html52893.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }
    }

    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52893_activity_title);

        // Set up cookie storage
        CookieSyncManager.createInstance(this);

        // Set up webview
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client must be set before any page loads, or geolocation and quota events
        // would go to the default client.
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            // Geolocation stays at the WebView default unless the flag is set. Prompts are still
            // denied in HtmlChromeClient whenever geolocationEnabled is false.
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());

        // Allow JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Allow JavaScript to open windows
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Accept local database requests
        webView.getSettings().setDatabaseEnabled(true);

        // Set local storage sandbox
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable local storage
        webView.getSettings().setDomStorageEnabled(true);
        
        // Fix mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mode is set only on Lollipop and later, where the API exists. Compatibility mode
            // lets some insecure subresources load on secure pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Allow plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Hand downloads to an app that can view them, or open the URL otherwise
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                // The download is first offered to an app that can view the MIME type. Only when
                // no app matches is the plain URL opened.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    // This fallback is not itself guarded, so an exception here propagates from
                    // the download callback.
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load URL or cached content or navigation request
        String page = "";
        
        // Get the page to load
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, and both null and "" fall through to the state restore
            // or the default content.
            page = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }

        // Saved state wins over an explicit navigation page. So a recreated activity started with
        // that extra restores its history instead of reloading the page.
        if (savedInstanceState == null && page != null && !page.equals("")) {
            // Load the local page from assets
            String urlPrefix = "file:///android_asset/Html52893";
            // The page value is appended directly to the prefix. It must therefore begin with
            // whatever separator the asset path needs, for example "/index.html".
            String urlToLoad = urlPrefix + page;
            webView.loadUrl(urlToLoad);
        } else if (savedInstanceState != null) {
            // Restore WebView viewport
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html52893_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Is a page currently loading?
        if (pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles back button
        // if there's some history and the user clicked the back button, go back
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // otherwise let the system handle the back button
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh reloads the last real page URL rather than calling reload. After an
                    // error, the WebView is on about:blank, and reload would just reload the blank
                    // page.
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

    @Override protected void onPause() {
        super.onPause();

        // WebView specific pause handling
        invokeWebViewMethod("onPause");

        // Save the cookie
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A result for code 1 with no pending callback is passed on to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    // An empty grantResults array means the request was cancelled, and it is
                    // treated as denied. Access is granted only if every requested permission was
                    // granted.
                    if (grantResults.length > 0) {
                        // If request is cancelled, the result arrays are empty.
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                    // Clear pending location permission request
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();

        // WebView specific resume handling
        invokeWebViewMethod("onResume");

        // Enable cookie storage
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * This saved state is restored in onCreate, in place of any navigation page extra.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save WebView viewport
        webView.saveState(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }
}
